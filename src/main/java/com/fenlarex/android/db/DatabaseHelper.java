package com.fenlarex.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLiteOpenHelper subclass with additional functionality for working with
 * ActiveRecord objects.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String TAG = DatabaseHelper.class.getName();

	/**
	 * List of ActiveRecord subclasses in the application which are persisted in
	 * the database.
	 */
	Class<? extends ActiveRecord>[] activeRecordClasses = null;


	/**
	 * Map of classes to the list of constraints which reference that class and
	 * must be invoked when a record of that class is deleted.
	 */
	private static Map<String, List<Constraint>> deleteConstraints = new HashMap<String, List<Constraint>>();

	/**
	 * Map of table name to the set of ColumnDefinitions for that table.
	 */
	private static Map<String, List<ColumnDefinition>> columnDefinitions = new HashMap<String, List<ColumnDefinition>>();

	/**
	 * Map of the column definitions by their field name, grouped by the table to
	 * which they belong.
	 */
	private static Map<String, HashMap<String, ColumnDefinition>> columnDefinitionsCache = new HashMap<String, HashMap<String, ColumnDefinition>>();


	public static int SQLiteMajorVersion = 3;
	public static int SQLiteMinorVersion = 4;
	public static int SQLiteBuildVersion = 0;
	/**
	 * Represents the extent to which the SQLite version installed
	 * on the device supports foreign key constraints.
	 * 
	 * If foreign key constraints are not fully supported, the "delete constraints"
	 * mechanism is used in application code instead.
	 */
	public static ForeignKeySupport foreignKeySupport = ForeignKeySupport.NOT_SUPPORTED;


	/**
	 * Constructor
	 * 
	 * @param context
	 * @param dbName
	 *            Name of the database file on the phone.
	 * @param dbVersion
	 *            Database version number. Should be manually incremented when
	 *            the structure of the database changes. Pay attention to the
	 *            behaviour of {@link #onUpgrade(SQLiteDatabase, int, int)},
	 *            which you should override.
	 * @param activeRecordClasses
	 *            List of ActiveRecord subclasses in the application which are
	 *            persisted in the database.
	 */
	public DatabaseHelper( Context context, String dbName, int dbVersion, Class<? extends ActiveRecord>... activeRecordClasses )
	{
		super( context, dbName, null, dbVersion );
		this.activeRecordClasses = activeRecordClasses;
	}

	private boolean onCreateCalled = false;

	@Override
	public final void onCreate( SQLiteDatabase db )
	{
		// Remember we have been called by the framework so we can ensure the below
		// init code happens in the onOpen() method, at a useful time...
		onCreateCalled = true;
	}


	/**
	 * Create all ActiveRecord tables by calling onCreate on a blank instance
	 * of each registered ActiveRecord class. Called from onOpen() after the
	 * framework has called onCreate().
	 * 
	 * @throws RuntimeException
	 *             if the onCreate of an ActiveRecord subclass fails
	 */
	void createActiveRecordTables( SQLiteDatabase db ) throws RuntimeException
	{
		if( activeRecordClasses == null )
		{
			// No ActiveRecord classes registered, nothing to create
			return;
		}

		// activeRecordClasses classes must have a public void onCreate(SQLiteDatabase)
		// method

		// call this for each table
		for( Class<? extends ActiveRecord> arClass : activeRecordClasses )
		{
			try
			{
				// First construct a blank instance of the class by calling the empty
				// constructor, required by ActiveRecord classes
				ActiveRecord instance = arClass.newInstance();
				instance.onCreate( db );
			}
			catch( Throwable t )
			{
				// re-throw any problems
				throw new RuntimeException( t );
			}
		}
	}


	/**
	 * Hook for subclasses, called after the ActiveRecord tables have been created.
	 */
	public void afterActiveRecordTablesCreated( SQLiteDatabase database )
	{
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{
		if( activeRecordClasses == null )
		{
			// No ActiveRecord classes registered, nothing to upgrade
			return;
		}

		// activeRecordClasses classes must have a public void onUpgrade(SQLiteDatabase, int, int)
		// method

		// call this for each table
		for( Class<? extends ActiveRecord> arClass : activeRecordClasses )
		{
			try
			{
				// Now construct a blank instance of the class and call the onUpgrade
				// method which may be overridden by application level ActiveRecord
				// subclasses.
				ActiveRecord instance = arClass.newInstance();
				instance.onUpgrade( db, oldVersion, newVersion );
			}
			catch( Throwable t )
			{
				// re-throw any problems
				throw new RuntimeException( t );
			}
		}

		afterActiveRecordTablesUpgraded( db, oldVersion, newVersion );
	}
	
	/**
	 * Hook for subclasses, called after the ActiveRecord tables have been upgraded.
	 */
	public void afterActiveRecordTablesUpgraded(SQLiteDatabase db, int oldVersion, int newVersion){
		
	}

	/**
	 * Builds the column definitions map. Called during initialisation.
	 */
	private void buildColumnDefinitionMap()
	{
		for( Class<? extends ActiveRecord> arClass : activeRecordClasses )
		{
			String tableName = DatabaseUtils.getTableName( arClass );

			List<ColumnDefinition> colDefinitionsForTable = columnDefinitions.get( tableName );

			if( colDefinitionsForTable == null )
			{
				for( Field f : DatabaseUtils.getColumnFields( arClass ) )
				{
					if( f.getName().equals( "_id" ) )
					{
						// Primary key field is not part of the column definitions
						continue;
					}

					addColumnDefinition( tableName, new ColumnDefinition( f ) );
				}
			}
		}
	}

	private void addColumnDefinition( String tableName, ColumnDefinition col )
	{
		List<ColumnDefinition> columnDefinitionsForTable = columnDefinitions.get( tableName );
		if( columnDefinitionsForTable == null )
		{
			columnDefinitionsForTable = new ArrayList<ColumnDefinition>();
			columnDefinitions.put( tableName, columnDefinitionsForTable );
		}

		columnDefinitionsForTable.add( col );
	}

	public static List<ColumnDefinition> getColumnDefinitions( ActiveRecord ar )
	{
		String tableName = DatabaseUtils.getTableName( ar.getClass() );
		return columnDefinitions.get( tableName );
	}

	public static List<ColumnDefinition> getColumnDefinitions( ActiveRecord ar, String... colNames )
	{
		String tableName = DatabaseUtils.getTableName( ar.getClass() );

		// for looking up which columns to use
		List<String> colNamesList = Arrays.asList( colNames );

		// A list of all columns definitions for this ActiveRecord class's table
		List<ColumnDefinition> tableDefinitions = columnDefinitions.get( tableName );

		// This will be filled with the subset we need for this method
		List<ColumnDefinition> selectedDefinitions = new ArrayList<ColumnDefinition>();

		// Copy all definitions whose names are specified in the list passed to this
		// method
		for( ColumnDefinition tableDefn : tableDefinitions )
		{
			if( colNamesList.contains( tableDefn.getName() ) )
			{
				selectedDefinitions.add( tableDefn );
			}
		}

		return selectedDefinitions;
	}

	/**
	 * Gets a map of column definitions for the given ActiveRecord class, keyed by
	 * column name.
	 * 
	 * @param ar
	 * @return
	 */
	public static HashMap<String, ColumnDefinition> getColumnDefinitionsMap( ActiveRecord ar )
	{
		String tableName = DatabaseUtils.getTableName( ar.getClass() );

		HashMap<String, ColumnDefinition> columnDefinitionsForThisTable = columnDefinitionsCache.get( tableName );
		if( columnDefinitionsForThisTable == null )
		{
			columnDefinitionsForThisTable = new HashMap<String, ColumnDefinition>();

			for( ColumnDefinition colDef : getColumnDefinitions( ar ) )
			{
				columnDefinitionsForThisTable.put( colDef.getName(), colDef );
			}

			columnDefinitionsCache.put( tableName, columnDefinitionsForThisTable );
		}

		return columnDefinitionsForThisTable;
	}


	/**
	 * Called during initialisation.
	 * 
	 * Builds a map of all classes which are referenced by foreign key fields.
	 */
	private void buildConstraintMaps( SQLiteDatabase db )
	{
		// Constraints are only emulated when SQLite does not enforce them itself
		if(foreignKeySupport != ForeignKeySupport.FULL)
		{
			buildDeleteConstraintMap(db);
		}
	}
	
	private void buildDeleteConstraintMap(SQLiteDatabase db){
		for( Class<? extends ActiveRecord> arClass : activeRecordClasses )
		{
			List<Field> foreignKeyFields = DatabaseUtils.getForeignKeyFields( arClass );

			for( Field f : foreignKeyFields )
			{
				String foreignKeyReference = f.getType().getName();
				DbColumn colAnnotation = f.getAnnotation( DbColumn.class );

				Constraint deleteConstraint;
				if( colAnnotation.cascadeDelete() )
				{
					deleteConstraint = new CascadeDeleteForeignKeyConstraint( arClass, f );
				}
				else if( colAnnotation.cascadeSetNull() )
				{
					deleteConstraint = new CascadeSetNullForeignKeyConstraint( arClass, f );
				}
				else
				{
					deleteConstraint = new DeleteForeignKeyConstraint( arClass, f );
				}

				addDeleteConstraint( foreignKeyReference, deleteConstraint );
			}
		}
	}

	private void addDeleteConstraint( String foreignClassName, Constraint constraint )
	{
		List<Constraint> constraintList = deleteConstraints.get( foreignClassName );
		if( constraintList == null )
		{
			constraintList = new ArrayList<Constraint>();
			deleteConstraints.put( foreignClassName, constraintList );
		}

		constraintList.add( constraint );
	}

	/**
	 * @param ar
	 *            The ActiveRecord whose type to find a list of deletion
	 *            constraints for.
	 * @return null if none exist
	 */
	public static List<Constraint> getDeleteConstraints( ActiveRecord ar )
	{
		return deleteConstraints.get( ar.getClass().getName() );
	}

	private void initialize( SQLiteDatabase db )
	{

		initialized = true;
		
		introspectDatabaseIfRequired( db );
		buildConstraintMaps( db );
		buildColumnDefinitionMap();
	}
	
	private boolean initialized = false;

	@Override
	public final void onOpen( SQLiteDatabase db )
	{
		if( onCreateCalled )
		{
			onCreateCalled = false;

			if(!initialized)
			{
				initialize( db );
			}
			
			// Create all ActiveRecord tables in the DB
			createActiveRecordTables( db );			
			
			afterActiveRecordTablesCreated( db );
		}
		else if(!initialized)
		{
			// First open of an existing database by this helper
			initialize( db );
		}

		// The following is done on EVERY database open.

		// Turn off synchronous writes
		db.execSQL( "PRAGMA synchronous=OFF" );
		
		if(!db.isReadOnly() && supportsForeignKeyConstraints()){
			// Turn on foreign key constraint support for the database
			// if the SQLite version installed supports
			// foreign key constraints.
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
	
	/**
	 * The method can be called to determine whether foreign key constraints
	 * are enforced by SQLite.
	 * 
	 * @return true if SQL level foreign key constraints can be 
	 * relied upon and application level constraint emulation is not required.
	 */
	public static boolean supportsForeignKeyConstraints(){
		return DatabaseHelper.foreignKeySupport == ForeignKeySupport.FULL;
	}
	
	/**
	 * 
	 * Set cached major, minor and build version numbers
	 * for the version of SQLite on the device.
	 * 
	 * Called during initialisation.
	 * 
	 * @param versions
	 */
	void setSQLiteVersions(int... versions){
		
		if(versions.length > 0){
			DatabaseHelper.SQLiteMajorVersion = versions[0];
		}	
		if(versions.length > 1){
			DatabaseHelper.SQLiteMinorVersion = versions[1];
		}else{
			DatabaseHelper.SQLiteMinorVersion = 0;
		}
		if(versions.length > 2){
			DatabaseHelper.SQLiteBuildVersion = versions[2];
		}else{
			DatabaseHelper.SQLiteBuildVersion = 0;
		}
		
		Log.i(TAG, "Set SQLite version to: " + DatabaseHelper.SQLiteMajorVersion + "." + DatabaseHelper.SQLiteMinorVersion + "." + DatabaseHelper.SQLiteBuildVersion);
	}
	
	/**
	 * Introspects the SQLite database and configures the
	 * DatabaseHelper members depending on the capabilities
	 * of the version of SQLite.
	 * 
	 * @param db
	 */
	protected void introspectDatabaseIfRequired(SQLiteDatabase db)
	{
		setSQLiteVersions(introspectSQLiteVersion(db));
		foreignKeySupport = introspectForeignKeySupport(db);
	}
	
	/**
	 * @param db
	 * @return an enum value indicating the level of support for foreign key
	 * constraints the SQLite implementation installed on the device has.
	 */
	ForeignKeySupport introspectForeignKeySupport(SQLiteDatabase db){
		
		ForeignKeySupport support = ForeignKeySupport.NOT_SUPPORTED;

		// Try to turn on foreign key enforcement, then read back whether it took effect
		db.execSQL("PRAGMA foreign_keys=ON;");

		Cursor cursor = db.rawQuery("PRAGMA foreign_keys", null);

		if(cursor.moveToFirst()){
			int value = cursor.getInt(0);
			if(value == 1)
			{
				support = ForeignKeySupport.FULL;
			}
			else
			{
				support = ForeignKeySupport.DECLARATIONS;
			}
		}
		
		Log.i(TAG, "SQLite installed supports foreign keys: " + support);

		if(!cursor.isClosed()){
			cursor.close(); 
		}

		return support;
	}
	
	/**
	 * Get the SQLite version from the database.
	 * 
	 * @return an int array of the numeric components of the 
	 * version number of the SQLite database.
	 * 
	 */
	int[] introspectSQLiteVersion(SQLiteDatabase db){
		Cursor sqliteVersionCursor = db.rawQuery( "select sqlite_version() AS sqlite_version", null );

		StringBuilder versionStringBuilder = new StringBuilder();

		while( sqliteVersionCursor.moveToNext() )
		{
			versionStringBuilder.append( sqliteVersionCursor.getString( 0 ) );
		}
		sqliteVersionCursor.close();
		
		return parseVersionNumbersFromVersionString(versionStringBuilder.toString());
	}
	
	/**
	 * Method for extracting the integer representations of
	 * components of the SQLite version.
	 * 
	 * @param versionString
	 * @return integer array representing SQLite version.
	 */
	int[] parseVersionNumbersFromVersionString(String versionString){
		
		int[] versionNumbers = new int[]{};
		
		if(versionString != null && versionString.length() > 0){
			String[] versions = versionString.split("\\.");
			
			versionNumbers = new int[versions.length];
			int i=0;
			
			for(String version:versions){
				versionNumbers[i++] = Integer.parseInt(version);
			}
		}
		
		return versionNumbers;
	}
	
	@Override
	public void close(){
		ActiveRecord.closeAllPreparedStatements();
		
		super.close();
	}
}
