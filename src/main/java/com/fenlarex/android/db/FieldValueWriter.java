package com.fenlarex.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * 
 * An abstract class which permits writing of a type specific class
 * of data to a field of another object.
 * 
 * For example, It may be necessary to write an ActiveRecord object
 * to a foreign key field of another ActiveRecord subclass. This requires
 * knowledge of both the ActiveRecord subclass and the field.
 * 
 * @param <T> the Java class of the object to which the field must be assigned
 */
public abstract class FieldValueWriter<T extends ActiveRecord>
{
	/**
	 * Looks up the named column in the cursor and, if its value is not null,
	 * passes it on to the abstract write method; a null value sets the field to null.
	 * 
	 * @param activeRecord the ActiveRecord with the field
	 * @param field the field to write to
	 * @param columnName the name of the cursor's column holding the value
	 * @param cursor the cursor which contains the value
	 * @param db the database, for any further look ups
	 * @throws DatabaseException if the write fails
	 */
	public void write(T activeRecord, Field field, String columnName, Cursor cursor, SQLiteDatabase db) throws DatabaseException
	{
		int columnIndex = cursor.getColumnIndex( columnName );
		
		try
		{
			if(cursor.isNull( columnIndex )){
				field.set( activeRecord, null );
				return;
			}
			
			write(activeRecord, field, columnName, columnIndex, cursor, db);
		}
		catch( Exception e )
		{
			throw new DatabaseException( e );
		}
	}
	
	public abstract void write(T activeRecord, Field field, String columnName, int columnIndex, Cursor cursor, SQLiteDatabase db) throws Exception;
}
