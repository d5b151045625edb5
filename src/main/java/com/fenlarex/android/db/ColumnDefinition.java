/*
 * Describes one database column built from a DbColumn-annotated field, and moves that field's
 * value between an ActiveRecord and SQLite in several forms. initialize reads the annotation and
 * field once. The field's Java type picks a DataType, and that type drives the switch in each
 * value method: binding into a prepared statement, filling ContentValues, or appending an equality
 * condition to a WHERE clause. The same definition also writes its column fragment and any foreign
 * key constraint for CreateTableSqlBuilder. Values are read by Java field name through
 * DatabaseUtils.getObject.
 */
package com.fenlarex.android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Represents a database column and provides methods for returning
 * the column definition.
 *
 */
class ColumnDefinition implements Comparable<ColumnDefinition> {
	private static final String TAG = "ColumnDefinition";
	
    /**
     * Taken from the annotation; CreateTableSqlBuilder accepts at most one such column per table
     * and writes it first.
     */
    boolean isPrimaryKey = false;
    /**
     * Column name used in SQL and as the ContentValues key; it can differ from fieldName, which is
     * the Java field name used to read the value.
     */
    String name;
    String fieldName;
    Field field;
    DataType type;
    FieldValueWriter writer;
    /**
     * Set only when type is FOREIGN_KEY; a non-null value is what makes
     * appendForeignKeyConstraintFragment write a constraint.
     */
    String foreignTableName;
    /**
     * When both cascade flags are set, only cascadeDelete takes effect in the constraint.
     */
    boolean cascadeDelete = false;
    boolean cascadeSetNull = false;

    /**
     * Default constructor.
     */
    ColumnDefinition() {}

    /**
     * Creates a new ColumnDefinition instance.
     */
    public ColumnDefinition(DbColumn annotation, Field field) {
        initialize(annotation, field);
    }

    /**
     * Creates a new ColumnDefinition instance.
     * @param field The field to create the column definition from.
     */
    ColumnDefinition(Field field) {
        // Reads the annotation itself so a caller with only the Field can build a definition; a
        // field without it is rejected rather than treated as a plain column.
        DbColumn annotation = field.getAnnotation(DbColumn.class);
        if(annotation == null) {
            throw new IllegalArgumentException("The specified field must have a DbColumn annotation.");
        }
        initialize(annotation, field);
    }

    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    private void initialize(final DbColumn annotation, final Field field) {
        this.field = field;
        this.fieldName = field.getName();
        this.name = DatabaseUtils.getColumnNameFromField(field);
        // Matching is by fully qualified class name, so any type with no DataType entry, such as a
        // primitive int or an ActiveRecord subclass, maps to FOREIGN_KEY.
        this.type = DataType.getTypeForJavaType(field.getType().getName());
        if(type == DataType.FOREIGN_KEY) {
        	this.foreignTableName = getForeignKeyTableName(field);
        }
        this.isPrimaryKey = annotation.primaryKey();
        cascadeDelete = annotation.cascadeDelete();
        cascadeSetNull = annotation.cascadeSetNull();
    }

    private String getForeignKeyTableName(final Field field) {
    	final Class clazz = field.getType();

    	// Any failure to resolve the referenced type's table name is rethrown with the field name,
    	// so the offending field can be identified.
    	try {
        	return DatabaseUtils.getTableName(clazz);
    	} catch(Exception e) {
    		throw new IllegalArgumentException("Failed to get table name for foreign key field: " + field.getName(), e);
    	}
    }

    /**
     * Returns true when clazz is ActiveRecord or a subtype; otherwise it recurses up the
     * superclass chain, stopping when getSuperclass returns null.
     */
    boolean isActiveRecord(final Class clazz) {
    	boolean result = ActiveRecord.class.isAssignableFrom(clazz);

    	if(!result) {
    		final Class superClass = clazz.getSuperclass();
    		if(superClass != null) {
    			result = isActiveRecord(superClass);
    		}
    	}

    	return result;
    }

    public void insertInstanceValueIntoPreparedStatement(final ActiveRecord instance,
                                                         final SQLiteStatement stmnt,
                                                         final int idx)
        throws DatabaseException {

        try {
            // Each case reads the field as its boxed type and binds it at parameter index idx. A
            // null value returns at once, so nothing is bound at idx in that call.
            // ONE_TO_MANY_CURSOR has no case and binds nothing.
            switch(this.type) {
            case INTEGER:
                  Integer intValue = DatabaseUtils.getObject(instance, this.fieldName);
                  if(intValue == null) return;
                  DbHelper.bindInteger(stmnt, idx, intValue);
                  break;

            case DOUBLE:
                  Double dblvalue = DatabaseUtils.getObject(instance, this.fieldName);
                  if(dblvalue == null) return;
                  DbHelper.bindDouble(stmnt, idx, dblvalue);
                  break;

            case DATE:
                  Date dateValue = DatabaseUtils.getObject(instance, this.fieldName);
                  if(dateValue == null) return;
                  DbHelper.bindDate(stmnt, idx, dateValue);
                  break;

            case LONG:
                  Long longValue = DatabaseUtils.getObject(instance, this.fieldName);
                  if(longValue == null) return;
                  DbHelper.bindLong(stmnt,idx,longValue);
                  break;

            case SHORT:
                  Short shortValue = DatabaseUtils.getObject(instance, this.fieldName);
                  if(shortValue == null) return;
                  DbHelper.bindShort(stmnt,idx,shortValue);
                  break;

            case FLOAT:
                  Float floatValue = DatabaseUtils.getObject(instance, this.fieldName);
                  if(floatValue == null) return;
                  DbHelper.bindFloat(stmnt,idx,floatValue);
                  break;

            case STRING:
                  String stringValue = DatabaseUtils.getObject(instance, this.fieldName);
                  if(stringValue==null) return;
                  DbHelper.bindString(stmnt,idx,stringValue);
                  break;

            case BOOLEAN:
                  Boolean boolValue = DatabaseUtils.getObject(instance, this.fieldName);
                  if(boolValue==null) return;
                  DbHelper.bindBoolean(stmnt,idx,boolValue);
                  break;

            case FOREIGN_KEY:
                  ActiveRecord recordValue = DatabaseUtils.getObject(instance, this.fieldName);
                  if(recordValue==null) return;
                  DbHelper.bindActiveRecord(stmnt,idx,recordValue);
            }
        } catch (IllegalAccessException ex) {
            throw new DatabaseException("DbColumn fields must be publicly accessible.",ex);
        } catch (NullPointerException e) {
            // The NullPointerException is logged and swallowed, so the caller carries on with
            // whatever has already been bound.
            Log.i(TAG,"Value not found for field " + this.fieldName);
        }
    }

    public void insertInstanceValueIntoContentValues(final ActiveRecord instance, final ContentValues contentValues) throws DatabaseException {
        try {
            // Unlike the prepared statement path, null values are still put under the column name,
            // so the column is written as NULL rather than left out.
            switch (this.type) {
                case INTEGER:
                    Integer intValue = DatabaseUtils.getObject(instance, this.fieldName);
                    contentValues.put(this.name, intValue);
                    break;
                case DOUBLE:
                    Double dblValue = DatabaseUtils.getObject(instance, this.fieldName);
                    contentValues.put(this.name, dblValue);
                    break;
                case DATE:
                    Date dateValue = DatabaseUtils.getObject(instance, this.fieldName);
                    // Dates are stored as epoch milliseconds to match the INTEGER storage of
                    // DataType.DATE; a Date at 1500 ms becomes 1500L.
                    Long longDateValue = (dateValue != null ? dateValue.getTime() : null);
                    contentValues.put(this.name, longDateValue);
                    break;
                case LONG:
                    Long longValue = DatabaseUtils.getObject(instance, this.fieldName);
                    contentValues.put(this.name, longValue);
                    break;
                case SHORT:
                    Short shortValue = DatabaseUtils.getObject(instance, this.fieldName);
                    contentValues.put(this.name, shortValue);
                    break;
                case FLOAT:
                    Float floatValue = DatabaseUtils.getObject(instance, this.fieldName);
                    contentValues.put(this.name, floatValue);
                    break;
                case STRING:
                    String stringValue = DatabaseUtils.getObject(instance, this.fieldName);
                    contentValues.put(this.name, stringValue);
                    break;
                case BOOLEAN:
                    Boolean boolValue = DatabaseUtils.getObject(instance, this.fieldName);
                    contentValues.put(this.name, boolValue);
                    break;
                case FOREIGN_KEY:
                    ActiveRecord record = DatabaseUtils.getObject(instance, this.fieldName);
                    // Stores only the referenced record's id; a null reference writes NULL.
                    Long foreignKey = (record != null ? record.getId() : null);
                    contentValues.put(this.name, foreignKey);
                    break;
            }
        } catch (IllegalAccessException ex) {
            throw new DatabaseException("DbColumn fields must be publicly accessible.", ex);
        } catch (NullPointerException e) {
            Log.i(TAG, "Value not found for field " + this.fieldName);
        }
    }

    public void appendWhereClauseInstanceValueIntoBuilder(final ActiveRecord instance,
                                                          final StringBuilder sqlBuilder,
                                                          final boolean includeNull)
            throws DatabaseException {
        try {
            // Adds one condition per call, joined to earlier ones with AND. With includeNull
            // false, a null value adds nothing; with it true, the condition becomes "name IS
            // NULL".
            switch(this.type) {
                case INTEGER:
                case DOUBLE:
                case LONG:
                case SHORT:
                case FLOAT:
                    appendNonStringWhereClause(instance, sqlBuilder, includeNull);
                    break;
                case DATE:
                    Date dateValue = DatabaseUtils.getObject(instance, this.fieldName);
                    // Compared as epoch milliseconds, the same form
                    // insertInstanceValueIntoContentValues stores.
                    String dateValueString = (dateValue != null ? String.valueOf(dateValue.getTime()) : null);
                    appendNonStringWhereClause(sqlBuilder, includeNull, dateValueString);
                    break;

                case STRING:
                    appendStringWhereClause(instance, sqlBuilder, includeNull);
                    break;

                case BOOLEAN:
                    appendBooleanWhereClause(instance, sqlBuilder, includeNull);
                    break;

                case FOREIGN_KEY:
                    final ActiveRecord record = DatabaseUtils.getObject(instance, this.fieldName);
                    final Long recordId = (record != null ? record.getId() : null);
                    final String recordIdString = (recordId != null ? recordId.toString() : null);  
                    appendNonStringWhereClause(sqlBuilder, includeNull, recordIdString);                  
                    break;
            }
        } catch (IllegalAccessException ex) {
            throw new DatabaseException("DbColumn fields must be publicly accessible.", ex);
        } catch (NullPointerException e) {
            Log.i(TAG, "Value not found for field " + this.fieldName);
        }
    }

    void appendStringWhereClause(final ActiveRecord instance,
                                 final StringBuilder sqlBuilder,
                                 final boolean includeNull) throws IllegalAccessException {

        String val = DatabaseUtils.getObject(instance, this.fieldName);
        if(val != null) {
            // Escapes and quotes the text through the Android platform DatabaseUtils, written
            // fully qualified because this package has its own DatabaseUtils. The value O'Neil
            // becomes 'O''Neil' in the SQL.
            String safeVal = android.database.DatabaseUtils.sqlEscapeString(val);

            appendAndStatementIfHasContent(sqlBuilder);
            sqlBuilder.append(this.name).append(" = ").append(safeVal);
        } else if (includeNull) {
            appendAndStatementIfHasContent(sqlBuilder);
            sqlBuilder.append(this.name).append(" IS NULL");
        }
    }

    void appendNonStringWhereClause(final ActiveRecord instance,
                                    final StringBuilder sqlBuilder,
                                    final boolean includeNull) throws IllegalAccessException {

        Object objectValue = DatabaseUtils.getObject(instance, this.fieldName);
        // Values are appended through toString without quoting; an Integer 42 on column age gives
        // "age = 42".
        final String stringValue = (objectValue != null ? objectValue.toString() : null);

        appendNonStringWhereClause(sqlBuilder, includeNull, stringValue);
    }

    /**
     * Shared by every non-string case. value must already be SQL-ready text, because it is
     * appended as is.
     */
    private void appendNonStringWhereClause(final StringBuilder sqlBuilder,
                                            final boolean includeNull,
                                            final String value) {

        if(value != null) {
            appendAndStatementIfHasContent(sqlBuilder);
            sqlBuilder.append(this.name).append(" = ").append(value);
        } else if(includeNull) {
            appendAndStatementIfHasContent(sqlBuilder);
            sqlBuilder.append(this.name).append(" IS NULL");
        }
    }

    void appendBooleanWhereClause(final ActiveRecord instance,
                                  final StringBuilder sqlBuilder,
                                  final boolean includeNull) throws IllegalAccessException {

        Boolean objectValue = DatabaseUtils.getObject(instance, this.fieldName);

        String value = null;
        if(objectValue != null) {
            // Boolean columns are stored as INTEGER, so the field holding Boolean.TRUE gives "1"
            // and any other non-null value gives "0".
            value = objectValue == Boolean.TRUE ? "1" : "0";
        }

        appendNonStringWhereClause(sqlBuilder, includeNull, value);
    }

    void appendAndStatementIfHasContent(final StringBuilder sqlBuilder) {
        // Any existing content counts as an earlier condition, so sqlBuilder should hold only
        // conditions built by these methods. Starting from an empty builder, the first condition
        // gets no AND.
        if(sqlBuilder.length() > 0) {
            sqlBuilder.append(" AND ");
        }
    }

    /**
     * Writes the name, SQLite type and primary key marker; name _id with type LONG as primary key
     * gives "_id INTEGER PRIMARY KEY". With a null name or type nothing is written, but the
     * builder is still returned for chaining.
     */
    public StringBuilder appendCreateStatementFragment(StringBuilder builder) {
        String colName = this.getName();
        DataType colType = this.getType();
        if(colName != null && colType !=null) {
            builder.append(colName).append(" ").append(colType.sqliteType());
            if(this.isPrimaryKey) {
            	builder.append(" PRIMARY KEY");
            }
        }
        return builder;
    }

    public StringBuilder appendForeignKeyConstraintFragment(StringBuilder builder) {
    	// No constraint is written unless DatabaseHelper reports foreign key support; the column
    	// then stays a plain INTEGER.
    	if(DatabaseHelper.supportsForeignKeyConstraints()) {
	    	if(this.foreignTableName != null && this.name != null) {
	    		// The leading comma lets this follow the column list, and the reference is always
	    		// to the foreign table's _id column, as in ", FOREIGN KEY(owner) REFERENCES
	    		// person(_id) ON DELETE CASCADE".
	    		builder.append(", FOREIGN KEY(")
	    			   .append(this.getName())
	    			   .append(") REFERENCES ")
	    			   .append(this.foreignTableName)
	    			   .append("(_id)");
	    		
	    		if(cascadeDelete) {
	    			builder.append(" ON DELETE CASCADE");
	    		} else if(cascadeSetNull) {
	    			builder.append(" ON DELETE SET NULL");
	    		}
	    	}
    	}
    	return builder;
    }

    public String getName() {
        return this.name;
    }

    public DataType getType() {
        return this.type;
    }

    @Override
    public int compareTo(ColumnDefinition that) {
        // Orders definitions by column name, which is how CreateTableSqlBuilder sorts its non-key
        // columns; both names must be non-null.
        return this.getName().compareTo(that.getName());
    }


    void setName(String name) {
        this.name = name;
    }

    void setType(DataType type) {
        this.type = type;
    }

    void setForeignTableName(String foreignTableName) {
        this.foreignTableName = foreignTableName;
    }

    void setPrimaryKey(boolean primaryKey) {
        isPrimaryKey = primaryKey;
    }
}
