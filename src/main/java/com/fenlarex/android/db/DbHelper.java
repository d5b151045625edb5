/*
 * Converts between nullable Java values and SQLite storage: the bind methods fill a
 * SQLiteStatement parameter, and the FromCursor methods read a named column of the cursor's
 * current row. Every binder turns a null argument into bindNull and otherwise binds through the
 * long or double binding, so Booleans become 1 or 0, Dates become millisecond timestamps and
 * ActiveRecords become their _id. Each reader returns null when the column holds SQL NULL.
 */
package com.fenlarex.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

/**
 * A collection of helper methods to assist in the packaging of database
 * statements and converting results from Cursor-containing results back
 * to data types needed for application usage.
 */
public class DbHelper
{

	public static void bindString( SQLiteStatement statement, int fieldNum, String value )
	{
		if( value == null )
		{
			statement.bindNull( fieldNum );
		}
		else
		{
			statement.bindString( fieldNum, value );
		}
	}

	public static void bindLong( SQLiteStatement statement, int fieldNum, Long value )
	{
		if( value == null )
		{
			statement.bindNull( fieldNum );
		}
		else
		{
			statement.bindLong( fieldNum, value );
		}
	}

	public static void bindShort( SQLiteStatement statement, int fieldNum, Short value )
	{
		if( value == null )
		{
			statement.bindNull( fieldNum );
		}
		else
		{
			// The short widens to long, since the statement binds integers only as long.
			statement.bindLong( fieldNum, value );
		}
	}

	public static void bindFloat( SQLiteStatement statement, int fieldNum, Float value )
	{
		if( value == null )
		{
			statement.bindNull( fieldNum );
		}
		else
		{
			// The float widens to double for binding, so 0.1f is stored as 0.10000000149011612
			// rather than 0.1.
			statement.bindDouble( fieldNum, value );
		}
	}

	public static void bindDouble( SQLiteStatement statement, int fieldNum, Double value )
	{
		if( value == null )
		{
			statement.bindNull( fieldNum );
		}
		else
		{
			statement.bindDouble( fieldNum, value );
		}
	}

	public static void bindInteger( SQLiteStatement statement, int fieldNum, Integer value )
	{
		if( value == null )
		{
			statement.bindNull( fieldNum );
		}
		else
		{
			statement.bindLong( fieldNum, value );
		}
	}

	public static void bindBoolean( SQLiteStatement statement, int fieldNum, Boolean value )
	{
		if( value == null )
		{
			statement.bindNull( fieldNum );
		}
		else
		{
			// True binds 1 and false binds 0, the values booleanFromCursor expects.
			statement.bindLong( fieldNum, value ? 1L : 0L );
		}
	}

	public static void bindDate( SQLiteStatement statement, int fieldNum, Date date )
	{
		if( date == null )
		{
			statement.bindNull( fieldNum );
		}
		else
		{
			// Stored as milliseconds since the epoch, so one second after the epoch binds 1000;
			// dateFromCursor rebuilds the Date from that long.
			statement.bindLong( fieldNum, date.getTime() );
		}
	}

	public static void bindActiveRecord( SQLiteStatement statement, int fieldNum, ActiveRecord activeRecord )
	{
		// A record whose _id is null binds NULL, the same as a null record.
		if( activeRecord == null || activeRecord._id == null )
		{
			statement.bindNull( fieldNum );
		}
		else
		{
			statement.bindLong( fieldNum, activeRecord._id );
		}
	}

	///////////////////
	// TYPE CONVERSION
	///////////////////

	public static String stringFromCursor( Cursor cursor, String columnName )
	{
		String string = null;
		// columnName must name a column in the cursor's result, since the returned index is used
		// as is.
		final int index = cursor.getColumnIndex( columnName );
		if( !cursor.isNull( index ) )
		{
			string = cursor.getString( index );
		}

		return string;
	}

	public static Integer integerFromCursor( Cursor cursor, String columnName )
	{
		Integer integer = null;
		final int index = cursor.getColumnIndex( columnName );
		if( !cursor.isNull( index ) )
		{
			integer = cursor.getInt( index );
		}

		return integer;
	}

	public static Boolean booleanFromCursor( Cursor cursor, String columnName )
	{
		Boolean bool = null;
		final int index = cursor.getColumnIndex( columnName );
		if( !cursor.isNull( index ) )
		{
			// Only 1 reads as TRUE; any other non-null integer, such as 2, reads as FALSE.
			bool = cursor.getInt( index ) == 1 ? Boolean.TRUE : Boolean.FALSE;
		}

		return bool;
	}

	public static Long longFromCursor( Cursor cursor, String columnName )
	{
		Long longInt = null;
		final int index = cursor.getColumnIndex( columnName );
		if( !cursor.isNull( index ) )
		{
			longInt = cursor.getLong( index );
		}

		return longInt;
	}

	public static Date dateFromCursor( Cursor cursor, String columnName )
	{
		Date date = null;
		final int index = cursor.getColumnIndex( columnName );
		if( !cursor.isNull( index ) )
		{
			long longInt = cursor.getLong( index );
			date = new Date( longInt );
		}

		return date;
	}
}
