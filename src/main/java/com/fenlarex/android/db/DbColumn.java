package com.fenlarex.android.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotates a public field of an ActiveRecord subclass to indicate that it
 * should be persisted in its table as a column.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface DbColumn
{
	/**
	 * Indicates whether the column should be considered a part of the primary key
	 * of the table to which this class maps.
	 * 
	 * @return true if this field forms part of the primary key for the table.
	 *         Default is false
	 */
	boolean primaryKey() default false;

	/**
	 * @return true to indicate that when a record referenced by this field is
	 *         deleted, all records referencing that record are also deleted
	 *         (cascade delete). Default is false
	 */
	boolean cascadeDelete() default false;

	/**
	 * Indicates that when a record referenced by this field is deleted, all records
	 * referencing that record are also updated such that the foreign key is set to
	 * null (cascade set null).
	 * 
	 * Default is false.
	 */
	boolean cascadeSetNull() default false;

	/**
	 * Indicates whether the field's value should be lazily loaded, deferring
	 * loading until it is actually accessed.
	 * 
	 * Default is true.
	 */
	boolean lazy() default true;
}
