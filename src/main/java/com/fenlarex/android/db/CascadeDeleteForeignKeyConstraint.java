/*
 * Before a record is deleted, every row of the referencing class whose foreign key column holds
 * that record's _id is deleted too. Each row goes through ActiveRecord.delete, which applies its
 * own delete constraints first, so deletes follow chains of references downward.
 */
package com.fenlarex.android.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Implementation of a CascadeDelete foreign key constraint.
 *
 */
public  class CascadeDeleteForeignKeyConstraint extends AbstractForeignKeyConstraint {

    public CascadeDeleteForeignKeyConstraint(Class<? extends ActiveRecord> referencingRecordClass, Field referencingColumn) {
        super(referencingRecordClass, referencingColumn);
    }

    @Override
    public void applyConstraint(ActiveRecord instance, SQLiteDatabase db) throws DatabaseException {
        ActiveRecord referencingRecord = DatabaseUtils.newInstance(referencingRecordClass);
        try {
            // The clause is built by concatenation, for example "parent_id = 42".
            List<? extends ActiveRecord> deleteRecords = referencingRecord.selectWhere(db, this.referencingColumn + " = " + instance.getId());
            for (ActiveRecord record : deleteRecords) {
                record.delete(db);
            }
        } catch (NoSuchFieldException e) {
            Log.e(getClass().getName(), e.getMessage());
            // A mapping failure is rethrown as a DatabaseException so callers only need to handle
            // one checked type.
            throw new DatabaseException(e);
        }
    }
}
