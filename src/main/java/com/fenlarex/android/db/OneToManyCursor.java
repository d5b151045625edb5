package com.fenlarex.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * This class abstracts interaction with foreign records without loading
 * all the foreign records into memory.
 * 
 * The database is queried lazily when any of the Cursor-like methods are
 * called, so it must be open at that time.
 */
public class OneToManyCursor<T extends ActiveRecord> {
	
	private SQLiteDatabase db;
	private Cursor cursor;
	/** Id of the record owning this collection **/
	private Long parentRecordId;
	private Class parentRecordClass;
	/** Class of records contained in this result set **/
	private Class activeRecordClass;
	
	Field assignedToField;
	
	/**
	 * Constructor called by framework only
	 * 
	 * @param db the database to query
	 * @param assignedTo the field to which the object will be assigned
	 * @param parent the parent ActiveRecord to which this foreign key collection
	 * relates
	 */
	OneToManyCursor(SQLiteDatabase db, Field assignedTo, ActiveRecord parent){
		this.db = db;
		this.parentRecordId = parent.getId();
		this.parentRecordClass = parent.getClass();
		
		this.assignedToField = assignedTo;
	}
	
	
	/**
	 * Makes sure an open cursor is available, querying the database if needed.
	 */
	private void ensureCursorIsInitialized() throws DatabaseException{
		if(activeRecordClass == null){
			ParameterizedType listType = (ParameterizedType)assignedToField.getGenericType();
			activeRecordClass = (Class<T>) listType.getActualTypeArguments()[0];
		}
		
		boolean success;
		
		if(cursor == null){
			// It has not been queried since instantiation
			success = query();
		}else{
			// It may have been initialized
			if(!cursor.isClosed()){
				success = true;
			}else{
				// It has been released since last query
				success = query();
			}
		}
		
		if(!success){
			throw new DatabaseException("Failed to query foreign records for " + activeRecordClass.getName());
		}
	}
	
	/**
	 * Runs the database query and stores the resulting Cursor.
	 * 
	 * @return true if an open cursor was obtained
	 */
	private boolean query() throws DatabaseException{
		String foreignTableName = DatabaseUtils.getTableName( activeRecordClass );
		
		try{
			List<ColumnDefinition> colDefs = new ArrayList<ColumnDefinition>();
			
			// Construct WHERE foreign_record_field_name = {{_id of parent record}}
			// for every field referencing the parent record's class
			for( Field f : DatabaseUtils.getColumnFields( activeRecordClass ) )
			{
				if(parentRecordClass.equals( f.getType() ))
				{
					colDefs.add(new ColumnDefinition( f ));
				}	
			}
			
			if(colDefs.size() > 0){
				StringBuilder whereClauseBuilder = new StringBuilder();
				
				int i = 0;
				
				for(ColumnDefinition colDef : colDefs){
					if(i++ > 0){
						whereClauseBuilder.append( " OR " );
					}
					whereClauseBuilder.append( colDef.getName() ).append( " = " ).append( parentRecordId );
				}
				
				Cursor c = db.query( foreignTableName, null, whereClauseBuilder.toString(), null, null, null, null );
				
				this.cursor = c;
				
				return c != null && !c.isClosed();
				
			}else{
				return false;
			}
		}catch(Exception e){
			throw new DatabaseException(e);
		}
	}
	
	public T getActiveRecord() throws DatabaseException{
		try{
			ActiveRecord ar = (ActiveRecord) activeRecordClass.newInstance();
			ar.populateFromCursor(db, cursor);
			
			return (T) ar;
		}catch(Exception e){
			throw new DatabaseException( e );
		}
	}
	

	public int getCount() throws DatabaseException
	{
		this.ensureCursorIsInitialized();
		return cursor.getCount();
	}


	public int getPosition() throws DatabaseException
	{
		this.ensureCursorIsInitialized();
		return cursor.getPosition();
	}


	public boolean move( int offset ) throws DatabaseException
	{
		this.ensureCursorIsInitialized();
		return cursor.move( offset );
	}


	public boolean moveToPosition( int position ) throws DatabaseException
	{
		this.ensureCursorIsInitialized();
		return cursor.moveToPosition( position );
	}


	public boolean moveToFirst() throws DatabaseException
	{
		this.ensureCursorIsInitialized();
		return cursor.moveToFirst();
	}


	public boolean moveToLast() throws DatabaseException
	{
		this.ensureCursorIsInitialized();
		return cursor.moveToLast();
	}


	public boolean moveToNext() throws DatabaseException
	{
		this.ensureCursorIsInitialized();
		return cursor.moveToNext();
	}


	public boolean moveToPrevious() throws DatabaseException
	{
		this.ensureCursorIsInitialized();
		return cursor.moveToPrevious();
	}


	public boolean isFirst() throws DatabaseException
	{
		this.ensureCursorIsInitialized();
		return cursor.isFirst();
	}


	public boolean isBeforeFirst() throws DatabaseException
	{
		this.ensureCursorIsInitialized();
		return cursor.isBeforeFirst();
	}


	public boolean isLast() throws DatabaseException
	{
		this.ensureCursorIsInitialized();
		return cursor.isLast();
	}


	public boolean isAfterLast() throws DatabaseException
	{
		this.ensureCursorIsInitialized();
		return cursor.isAfterLast();
	}


	public boolean isClosed() throws DatabaseException
	{
		this.ensureCursorIsInitialized();
		return cursor.isClosed();
	}
	

	/**
	 * Closes the underlying cursor if it is open.
	 */
	public void releaseResources(){
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
	}
}
