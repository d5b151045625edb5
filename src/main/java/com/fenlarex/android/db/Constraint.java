package com.fenlarex.android.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Allows a constraint to be applied to an {@link ActiveRecord} destined for
 * a database table.
 *
 */
public interface Constraint {
	/**
	 * Applies the specified constraint to a {@link ActiveRecord}.
	 * @param instance The {@link ActiveRecord} to apply the constraint to.
	 * @param db The {@link SQLiteDatabase} database instance.
	 * @throws DatabaseException Thrown if the constraint could not be applied.
	 */
	public void applyConstraint(ActiveRecord instance, SQLiteDatabase db) throws DatabaseException;
}
