package com.fenlarex.android.db;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for use with the database code.
 */
public final class DatabaseUtils
{

	private static final String TAG = "DatabaseUtils";


	/**
	 * @param arClass
	 *            A class which extends ActiveRecord, possibly through classes
	 *            annotated with {@link DbAugmentedTable}.
	 * @return the name of the table to which the class maps. Derived from the name
	 *         of the class.
	 */
	public static String getTableName( Class<?> arClass )
	{
		if( arClass == null )
		{
			throw new RuntimeException( "Class must not be null" );
		}

		// Walk up past classes carrying the annotation; the first class
		// without it gives the table name.
		while( arClass.getAnnotation( DbAugmentedTable.class ) != null )
		{
			arClass = arClass.getSuperclass();
		}

		String[] name = arClass.getName().split( "\\." );

		String className = name[name.length - 1];

		if( className.indexOf( "$" ) != -1 )
		{
			// Handle cases where ActiveRecord classes are nested within other
			// classes
			String[] outerAndInnerClass = className.split( "\\$" );
			className = outerAndInnerClass[outerAndInnerClass.length - 1];
		}

		return className;
	}

	public static String getColumnNameFromField( Field field )
	{
		return field.getName();
	}

	public static List<Field> getColumnFields( ActiveRecord ar )
	{
		return DatabaseUtils.getColumnFields( ar.getClass() );
	}

	public static List<Field> getColumnFields( Class<?> classToIntrospect )
	{
		ArrayList<Field> columnFields = new ArrayList<Field>();

		Field[] publicFields = classToIntrospect.getFields();

		for( Field field : publicFields )
		{
			DbColumn colAnnotation = field.getAnnotation( DbColumn.class );
			if( colAnnotation != null )
				columnFields.add( field );
		}

		return columnFields;
	}

	public static List<Field> getOneToManyCursorFields( ActiveRecord instance )
	{
		ArrayList<Field> fields = new ArrayList<Field>();

		Field[] publicFields = instance.getClass().getFields();

		for( Field field : publicFields )
		{
			if( OneToManyCursor.class.equals( field.getType() ) )
			{
				fields.add( field );
			}
		}

		return fields;
	}

	/**
	 * Checks if the {@link DbColumn} annotation is present, and if so does it have
	 * lazy loading enabled? If so lazy loading will defer the loading of the
	 * field's value until it is actually accessed.
	 * 
	 * @param field
	 * @return true if it should be lazily loaded, false if it should be eagerly loaded
	 */
	public static boolean shouldBeLazyLoaded(Field field)
	{
		DbColumn colAnnotation = field.getAnnotation( DbColumn.class );

		if(colAnnotation != null){
			 return colAnnotation.lazy();
		}else{
			return false;
		}
	}
	
	static Field getFieldQuietly(ActiveRecord ar, String fieldName) throws RuntimeException
	{
		Field field;
		
		try
		{
			field = ar.getClass().getField( fieldName );
		}
		catch( NoSuchFieldException e )
		{
			throw new RuntimeException(e);
		}
		return field;
	}
	
	public static <T> T getObject(ActiveRecord ar, String fieldName) throws IllegalAccessException, RuntimeException{
		Field field = DatabaseUtils.getFieldQuietly(ar, fieldName);
		return (T)field.get( ar );
	}
	
	
	/**
	 * Creates a new instance of the given ActiveRecord class
	 * using its empty constructor.
	 * 
	 * @param arClass
	 * @return a new instance of the class
	 * @throws DatabaseException if the instance cannot be created
	 */
	public static ActiveRecord newInstance(Class<? extends ActiveRecord> arClass) throws DatabaseException{
		try
		{
			return arClass.newInstance();
		}
		catch( Throwable e )
		{
			throw new DatabaseException(e);
		}
	}
	
	
	public static List<Field> getForeignKeyFields( Class<?> classToIntrospect )
	{
		ArrayList<Field> columnFields = new ArrayList<Field>();

		Field[] publicFields = classToIntrospect.getFields();

		for( Field field : publicFields )
		{
			DbColumn colAnnotation = field.getAnnotation( DbColumn.class );
			if( colAnnotation != null && DataType.getTypeForJavaType( field.getType().getName() ) == DataType.FOREIGN_KEY )
				columnFields.add( field );
		}

		return columnFields;
	}
}
