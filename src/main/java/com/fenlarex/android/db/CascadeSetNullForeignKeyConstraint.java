/*
 * Keeps referencing rows when the referenced record is deleted. It selects every row of the
 * referencing class whose foreign key column equals the deleted record's _id, clears that field in
 * memory and saves the row back.
 */
package com.fenlarex.android.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

public class CascadeSetNullForeignKeyConstraint extends AbstractForeignKeyConstraint {

    public CascadeSetNullForeignKeyConstraint(Class<? extends ActiveRecord> referencingRecordClass, Field referencingColumn) {
        super(referencingRecordClass, referencingColumn);
    }

    @Override
    public void applyConstraint(ActiveRecord instance, SQLiteDatabase db) throws DatabaseException {
        ActiveRecord referencingRecord = DatabaseUtils.newInstance(referencingRecordClass);
        try {
            List<? extends ActiveRecord> updateRecords = referencingRecord.selectWhere(db, this.referencingColumn + " = " + instance.getId());
            for(ActiveRecord record : updateRecords) {
                // The column name is passed as the field name, so the lookup only finds the field
                // when the two names match.
                record.setColumnToNull(this.referencingColumn);
                // The loaded record carries an _id, so save takes the UPDATE path.
                record.save(db); // we have null'd out the column and need to save it to DB
            }
        } catch (NoSuchFieldException e) {
            Log.e(getClass().getName(), e.getMessage());
            throw new DatabaseException(e);
        }
    }

}
