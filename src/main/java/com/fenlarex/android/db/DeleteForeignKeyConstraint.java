package com.fenlarex.android.db;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * Emulates a foreign key constraint upon deleting a record: the delete is
 * refused while records in the referencing table still point to the record.
 */
public class DeleteForeignKeyConstraint extends AbstractForeignKeyConstraint
{

	public DeleteForeignKeyConstraint(Class<? extends ActiveRecord> referencingRecordClass, Field referencingField){
		super(referencingRecordClass, referencingField);
	}

	@Override
	public void applyConstraint( ActiveRecord foreignRecord, SQLiteDatabase db ) throws DatabaseException
	{
		// To emulate foreign key constraints we must ensure that if
		// records in other tables are referenced, they cannot be deleted
		
		ActiveRecord referencingRecord = DatabaseUtils.newInstance(referencingRecordClass);
		
		final int numRelatedRecords = referencingRecord.countWhere( db, referencingColumn + " = " + foreignRecord.getId() );
		
		if( numRelatedRecords > 0 ){
			// Indicate the type of constraint violation
			throw new DatabaseException("Foreign key constraint violation: Record with _id='" + foreignRecord.getId() + "' in table "
					+ foreignRecord.getTableName() + " is referenced in " + numRelatedRecords + " records in table " + referencingRecord.getTableName(), DatabaseException.DatabaseExceptionType.EMULATED_FOREIGN_KEY_CONSTRAINT_VIOLATION);
		}
	}
}
