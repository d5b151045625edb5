package com.fenlarex.android.db;

/**
 * Represents the extent to which the SQLite version installed
 * on the device supports foreign key constraints.
 * 
 * If foreign key constraints are not fully supported, the "delete constraints"
 * mechanism is used in application code instead.
 */
public enum ForeignKeySupport {
	/**
	 * Indicates that foreign key constraints are not supported.
	 */
	NOT_SUPPORTED, 
	/**
	 * Indicates that foreign key declarations are allowed within tables, however
	 * the constraint is not enforced by the SQLite implementation.
	 */
	DECLARATIONS, 
	
	/**
	 * Indicates that foreign key declarations are allowed within tables and
	 * the constraint has been turned on. This is the strongest level of
	 * support available.
	 */
	FULL};
