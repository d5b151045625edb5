package com.fenlarex.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p/>
 * An ActiveRecord is database table/object mapper.
 */
@SuppressWarnings("unchecked")
public abstract class ActiveRecord {

    private static final String TAG = "ActiveRecord";

    // keys into the compiled statement cache
    protected static final int COMPILED_STATEMENT_INSERT = 0;
    protected static final int COMPILED_STATEMENT_UPDATE = 1;
    protected static final int COMPILED_STATEMENT_DELETE = 2;

    /**
     * The primary key of the row this record maps to; null when the record is not in the database.
     */
    @DbColumn(primaryKey = true)
    public Long _id;
    /**
     * use to determine fields that are one to many relationships cursor
     */
    private static HashMap<String, List<Field>> oneToManyCursorFields = new HashMap<String, List<Field>>();
    /**
     * cache of precompiled statements
     */
    protected static Map<Integer, Map<String, SQLiteStatement>> mCompiledStatementsCache = new HashMap<Integer, Map<String, SQLiteStatement>>();
    /**
     * cache field that are one to many relationship fields
     */
    private List<Field> myOneToManyCursorFields;
    /**
     * define if the record instance is lazily loaded
     */
    private boolean lazy = false;
    /**
     * setup the value writes for this record's fields to set values from cursor
     */
    private Map<String, FieldValueWriter> myValueWriters;
    /**
     * contains a map of column names to column definitions
     */
    private Map<String, ColumnDefinition> myColumnDefinitions;

    /**
     * setup required fields - field writers, and one-to-many relationship fields
     */
    public ActiveRecord() {
        final String className = getClass().getName();

        // set-up our CursorFieldWriter to set values on the class SqlField's from cursor
        if (myValueWriters == null) {
            myValueWriters = getFieldValueWriters();
        }

        // find all OneToManyCursor Fields if needed
        this.myOneToManyCursorFields = oneToManyCursorFields.get(className);
        if (null == myOneToManyCursorFields) {
            myOneToManyCursorFields = DatabaseUtils.getOneToManyCursorFields(this);
            oneToManyCursorFields.put(className, myOneToManyCursorFields);
        }
    }

    /**
     * @return the table name for this record @see {@link DatabaseUtils#getTableName(Class)} for precedence rule details
     */
    public final String getTableName() {
        return DatabaseUtils.getTableName(getClass());
    }

    /**
     * @return the _id of this record
     */
    public Long getId() {
        return _id;
    }

    /**
     * @return true if this instance is lazily loaded
     */
    public boolean isLazy() {
        return lazy;
    }

    /**
     * @param lazy value to mark this ActiveRecord as lazy
     */
    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    /**
     * Insert or update this instance as a row in the database depending on if {@code _id} is null or not (insert when null, update when not).
     *
     * @param db the database to save this instance in
     * @return the _id of the record, or -1 if the insert failed
     * @throws DatabaseException thrown if there is a problem inserting this object into the database
     */
    public Long save(SQLiteDatabase db) throws DatabaseException {
        final SQLiteStatement prepared;
        int index = 1; // bind indexes in a prepared statement start at 1

        if (null == _id) {
            prepared = getCompiledStatement(db, COMPILED_STATEMENT_INSERT);
        } else {
            prepared = getCompiledStatement(db, COMPILED_STATEMENT_UPDATE);
        }
        // clear anything that is bound to this prepared statement
        prepared.clearBindings();
        List<ColumnDefinition> cols = DatabaseHelper.getColumnDefinitions(this);
        for (int i = 0; i < cols.size(); i++, index++) {
            cols.get(i).insertInstanceValueIntoPreparedStatement(this, prepared, index);
        }

        if (null == _id) {
            _id = prepared.executeInsert(); // will return _id or -1 if the insert failed
        } else {
            // bind the id to the last item in the parameterized statement list
            prepared.bindLong(index, _id);
            prepared.execute();
        }

        return _id;
    }

    /**
     * Do an update OR save of the current record depending on if an existing record was found
     * with matching column values specified.  If no record is found, a row will be inserted, if one
     * record is found it will be updated, if more than one is found a DatabaseException will be thrown.
     *
     * @param db               an open writable database
     * @param columnsToCompare the name of the columns to search/compare
     * @return the _id of this record
     * @throws DatabaseException if there is a problem updating or saving this instance to the db
     */
    public Long updateOrSave(SQLiteDatabase db, String... columnsToCompare) throws DatabaseException, NoSuchFieldException {
        if (null == _id) {
            List<? extends ActiveRecord> rows = selectAllOnColumns(db, columnsToCompare);
            if (rows.size() > 1) {
                throw new DatabaseException("More than one record was found attempting to update based on an instance");
            } else if (rows.size() == 1) {
                _id = rows.get(0).getId(); // instance we should update was found
            }
        }
        return this.save(db);
    }

    /**
     * Reload this instance from the row with the same _id in the database.
     *
     * @param db the SQLiteDatabase to refresh this instance from
     * @return true is a row was found with the same _id found in the db; false if a row was not found
     * @throws DatabaseException if there is an issue trying to query the db for an instance of this class
     *
     * @throws java.lang.NoSuchFieldException
     *          if the underlying SQL query returned fields that could not be found (matched) with the instance of this instance
     *          class we are refreshing
     */
    public boolean refresh(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
        lazy = false;
        Cursor c = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE _id=? LIMIT 1", new String[]{_id.toString()});
        boolean foundRow = c.moveToNext();
        try {
            if (foundRow) {
                populateFromCursor(db, c);
            }
        } finally {
            c.close();
        }
        return foundRow;
    }

    /**
     * Refresh this instances lazy loaded fields from the db database if and only if this instance is actually lazy.
     *
     * @param db the SQLiteDatabase to refresh this instance from
     * @return true of this instance was marked lazy and we found/refreshed this instance from the db; false if
     *         this instance was not marked lazy or we could not find this instance in the db
     * @throws DatabaseException if there is an issue trying to query the db for an instance of this class
     *
     * @throws java.lang.NoSuchFieldException
     *          if the underlying SQL query returned fields that could not be found (matched) with the instance of this instance
     *          class we are refreshing
     */
    public boolean refreshIfLazy(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
        if (lazy) {
            return refresh(db);
        } else {
            return false;
        }
    }

    /**
     * Delete the row in the database using the database column id field.
     *
     * @param db the SQLiteDatabase to delete the instance record from
     * @return true if the row was delete; false other wise
     * @throws DatabaseException if there is an issue deleting this object from the database
     */
    public boolean delete(SQLiteDatabase db) throws DatabaseException {
        boolean isDeleted = false;
        db.beginTransaction();
        try {
            if (getId() == null) {
                throw new DatabaseException("Record does not have an _id, meaning it is not in the database.");
            }

            //handle cascade deletes.
            List<Constraint> constraints = DatabaseHelper.getDeleteConstraints(this);
            if (constraints != null) {
                for (Constraint constraint : constraints) {
                    constraint.applyConstraint(this, db);
                }
            }

            int deleted;
            try {
                SQLiteStatement compiledStatement = getCompiledStatement(db, COMPILED_STATEMENT_DELETE);
                compiledStatement.bindLong(1, this._id);
                deleted = compiledStatement.executeUpdateDelete();
            } catch (Exception e) {
                throw new DatabaseException(e, DatabaseException.DatabaseExceptionType.NATIVE_FOREIGN_KEY_CONSTRAINT_VIOLATION);
            }

            isDeleted = deleted > 0;
            if (isDeleted) {
                this._id = null;
                if (deleted > 1) {
                    Log.w(TAG, "Expected one row in table '" + getTableName() + "' to be deleted, but was " + deleted);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return isDeleted;
    }

    /**
     * Convenience method for selecting a record from the database by it's prime key value.
     *
     * @param db         the database to select the record from
     * @param rowPrimeId the row id to retrieve
     * @return an active record instance that represents the row or null if there is no row for the given id
     * @throws DatabaseException thrown in the event there was an issue querying the database for one instance of an object
     *
     * @throws java.lang.NoSuchFieldException
     *          if the underlying SQL query returned fields that could not be found (matched) with the instance of this instance
     *          class we are querying the row for
     */
    public <T extends ActiveRecord> T byId(SQLiteDatabase db, Long rowPrimeId) throws DatabaseException, NoSuchFieldException {
        List<T> activeRecords = (List<T>) selectWhere(db, "_id = " + rowPrimeId.toString());
        return activeRecords.size() > 0 ? activeRecords.get(0) : null;
    }

    /**
     * A convenience method for selecting a single row from the database as an instance of this class using the
     * WHERE clause built from this instance by a {@link WhereSqlBuilder}, returning the first row selected.
     *
     * @param db the database to query the row from
     * @return an active record instance of this class that represents the row that was returned
     *         from the sqlite database, or null if there was no row that matched
     * @throws DatabaseException        thrown in the event there was an issue querying the database for one instance of an object
     *
     * @throws java.lang.NoSuchFieldException
     *          if the underlying SQL query returned fields that could not be found (matched) with the instance of this instance
     *          class we are querying the row for
     */
    public <T extends ActiveRecord> T selectOne(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
        WhereSqlBuilder builder = new WhereSqlBuilder(this);
        List<T> activeRecords = (List<T>) query(db, null, builder.getSql(), null, null, null, null, "1");
        return activeRecords.size() > 0 ? activeRecords.get(0) : null;
    }

    /**
     * A convenience method for selecting all the rows matching the WHERE clause built from this instance
     * by a {@link WhereSqlBuilder}.
     *
     * @param db the database we want to select all instances of this class from
     * @return a populated list of all the instances
     * @throws DatabaseException        was there a problem querying the DB
     *
     * @throws java.lang.NoSuchFieldException
     *          if the underlying SQL query returned fields that could not be found (matched) with the instance of this instance
     *          class we are querying the rows for
     */
    public <T extends ActiveRecord> List<T> selectAll(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
        WhereSqlBuilder builder = new WhereSqlBuilder(this);
        return selectWhere(db, builder.getSql());
    }

    public <T extends ActiveRecord> List<T> selectAllOnColumns(SQLiteDatabase db, String... columns) throws DatabaseException, NoSuchFieldException {
        WhereSqlBuilder builder = new WhereSqlBuilder(this, columns);
        return selectWhere(db, builder.getSql());

    }

    /**
     * A convenience method for selecting all rows in the table of this class that match the given WHERE clause.
     *
     * @param db          the database to to query the rows from
     * @param whereClause the WHERE clause, without the WHERE keyword
     * @return a List of all rows selected as an instance of this class
     * @throws DatabaseException thrown in the event there was a problem querying the database
     *
     * @throws java.lang.NoSuchFieldException
     *          if the underlying SQL query returned fields that could not be found (matched) with the instance of this instance
     *          class we are querying the rows for
     */
    public <T extends ActiveRecord> List<T> selectWhere(SQLiteDatabase db, String whereClause) throws DatabaseException, NoSuchFieldException {
        return query(db, null, whereClause, null, null, null, null);
    }

    /**
     * See {@link android.database.sqlite.SQLiteDatabase#query(String, String[], String, String[], String, String, String)}
     *
     * @throws DatabaseException        thrown in the event there was an issue querying the database for one instance of an object
     *
     * @throws java.lang.NoSuchFieldException
     *          if the underlying SQL query returned fields that could not be found (matched) with the instance of this instance
     *          class we are querying the rows for
     */
    public <T extends ActiveRecord> List<T> query(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) throws DatabaseException, NoSuchFieldException {
        return query(db, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    @SuppressWarnings("unchecked")
    public <T extends ActiveRecord> List<T> query(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) throws DatabaseException, NoSuchFieldException {
        Cursor c = db.query(getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        ArrayList<T> activeRecords = new ArrayList<T>();
        try {
            while (c.moveToNext()) {
                ActiveRecord activeRecord = getClass().newInstance();
                activeRecord.populateFromCursor(db, c);
                activeRecords.add((T) activeRecord);
            }
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            if (!c.isClosed()) c.close();
        }
        return activeRecords;
    }

    /**
     * Helper method for getting the count of rows matching a where clause.
     *
     * @param db          the database to select the count of rows from
     * @param whereClause the where clause
     * @return the count return or 0 if no rows found
     */
    public int countWhere(SQLiteDatabase db, String whereClause) {
        String countStmt = "SELECT COUNT(_id) FROM " + getTableName() + " WHERE " + whereClause;
        Cursor c = db.rawQuery(countStmt, null/*not parameterized*/);
        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close(); // clean
        return count;
    }

    /**
     * Helper method to count all rows in th current table.
     *
     * @param db the database to count the rows in
     * @return the count of all rows in the table
     */
    public int countAll(SQLiteDatabase db) {
        String countStmt = "SELECT COUNT(_id) FROM " + getTableName();
        Cursor c = db.rawQuery(countStmt, null/*not parameterized*/);
        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close(); // clean
        return count;
    }

    /**
     * Set the underlying Java field to NULL.  Used to handle set-null on delete of a
     * referenced record: the referencing records are loaded, the field is nulled and
     * the records are saved back to the database.
     *
     * @param fieldName the case sensitive name of the field to null
     * @throws DatabaseException this wraps the exceptions that can be thrown using reflection.
     */
    public void setColumnToNull(String fieldName) throws DatabaseException {
        Field f;
        try {
            f = DatabaseUtils.getFieldQuietly(this, fieldName);
            f.set(this, null);
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Populate this instance from the current row of the cursor, using all of its columns,
     * and set up the one to many relationship cursors.
     *
     * @param db the database the cursor was read from
     * @param c  the cursor positioned on the row to read
     * @throws java.lang.NoSuchFieldException
     *                                     when records are attempting to be mapped, but a matching java field is not defined
     */
    public void populateFromCursor(SQLiteDatabase db, Cursor c) throws DatabaseException, NoSuchFieldException {
        populateFromCursorOnColumns(db, c, c.getColumnNames());
        handleOneToManyRelationships(db);
        lazy = false;
    }

    /**
     * Populate only the specified columns of this instance from the cursor.
     *
     * @param db
     * @param c    - live cursor
     * @param keys - columns you want to populate in the field
     * @throws NoSuchFieldException        - when field is not properly defined
     * @throws DatabaseException           - can be many things such as illegal access
     */
    public void populateFromCursorOnColumns(SQLiteDatabase db, Cursor c, String... keys) throws DatabaseException, NoSuchFieldException {
        // values were set; we are a lazy instance
        lazy = true;
        loadColumnDefinitions();
        for (String key : keys) {
            ColumnDefinition columnDef = myColumnDefinitions.get(key);
            if (columnDef == null) {
                throw new NoSuchFieldException("No column definition for column " + key + " of " + getTableName());
            }

            if (columnDef.writer == null) {
                columnDef.writer = myValueWriters.get(key);
            }

            if (columnDef.writer == null) {
                columnDef.writer = getFieldValueWriter(columnDef.field);
                myValueWriters.put(key, columnDef.writer);
            }

            if (columnDef.writer != null) {
                columnDef.writer.write(this, columnDef.field, key, c, db);
            }
        }
    }

    /**
     * This will set this instances {@link #myColumnDefinitions} field to the column definitions returned from
     * {@link DatabaseHelper#getColumnDefinitionsMap(com.fenlarex.android.db.ActiveRecord)}, plus the _id column.
     * Calling this method won't do anything if the {@link #myColumnDefinitions} field is NOT null.
     *
     * @throws NoSuchFieldException if fail to access the '_id' field
     */
    public void loadColumnDefinitions() throws NoSuchFieldException {
        if (myColumnDefinitions == null) {
            myColumnDefinitions = DatabaseHelper.getColumnDefinitionsMap(this);
            ColumnDefinition _idCol = new ColumnDefinition(this.getClass().getField("_id"));
            myColumnDefinitions.put("_id", _idCol);
        }
    }

    /**
     * Override this method if you want to hard code the CursorFieldWriter for certian columns that you do not want to be
     * inferred based on the java field type.  This will be called once for each record and that map will be used.
     */
    public Map<String, FieldValueWriter> getFieldValueWriters() {
        return new HashMap<String, FieldValueWriter>();
    }

    /**
     * Picks the FieldValueWriter to use based on the type of the Java field; returns null for
     * unsupported types.  Subclasses may override to do additional column parsing.
     */
    public FieldValueWriter getFieldValueWriter(Field f) {
        FieldValueWriter writer = null;
        DataType type = DataType.getTypeForJavaType(f.getType().getName());
        switch (type) {
            case STRING:
                writer = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord instance, Field f, String key, int cursorPos, Cursor c, SQLiteDatabase db) throws Exception {
                        String value = c.getString(cursorPos);
                        f.set(instance, value);
                    }
                };
                break;
            case INTEGER:
                writer = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord instance, Field f, String key, int cursorPos, Cursor c, SQLiteDatabase db) throws Exception {
                        int value = c.getInt(cursorPos);
                        f.set(instance, value);
                    }
                };
                break;
            case DOUBLE:
                writer = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord instance, Field f, String key, int cursorPos, Cursor c, SQLiteDatabase db) throws Exception {
                        double value = c.getDouble(cursorPos);
                        f.set(instance, value);
                    }
                };
                break;
            case FLOAT:
                writer = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord instance, Field f, String key, int cursorPos, Cursor c, SQLiteDatabase db) throws Exception {
                        float value = c.getFloat(cursorPos);
                        f.set(instance, value);
                    }
                };
                break;
            case DATE:
                writer = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord instance, Field f, String key, int cursorPos, Cursor c, SQLiteDatabase db) throws Exception {
                        long value = c.getLong(cursorPos);
                        f.set(instance, new Date(value));
                    }
                };
                break;
            case LONG:
                writer = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord instance, Field f, String key, int cursorPos, Cursor c, SQLiteDatabase db) throws Exception {
                        long value = c.getLong(cursorPos);
                        f.set(instance, value);
                    }
                };
                break;
            case SHORT:
                writer = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord instance, Field f, String key, int cursorPos, Cursor c, SQLiteDatabase db) throws Exception {
                        short value = c.getShort(cursorPos);
                        f.set(instance, value);
                    }
                };
                break;
            case BOOLEAN:
                writer = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord instance, Field f, String key, int cursorPos, Cursor c, SQLiteDatabase db) throws Exception {
                        int intValue = c.getInt(cursorPos);
                        if (intValue == 1) {
                            f.set(instance, Boolean.TRUE);
                        } else {
                            f.set(instance, Boolean.FALSE);
                        }
                    }
                };
                break;
            case FOREIGN_KEY:
                writer = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord instance, Field f, String key, int cursorPos, Cursor csr, SQLiteDatabase db) throws Exception {
                        Long id = csr.getLong(cursorPos);
                        ActiveRecord value = (ActiveRecord) f.getType().newInstance();
                        value._id = id;
                        if (DatabaseUtils.shouldBeLazyLoaded(f)) {
                            value.lazy = true;
                        } else {
                            value.refresh(db);
                        }
                        f.set(instance, value);
                    }
                };
                break;
        }
        return writer;
    }

    /**
     * Loop through the fields necessary to handle one to many relationships as cursors and load
     * them via the DB provided.
     */
    public void handleOneToManyRelationships(SQLiteDatabase db) throws DatabaseException {
        for (Field f : myOneToManyCursorFields) {
            OneToManyCursor c = new OneToManyCursor(db, f, this);
            try {
                f.set(this, c);
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Failed to set up OneToManyCursor for field: " + f.getName(), e);
            }
        }
    }

    public ContentValues buildContentValues() throws DatabaseException {
        ContentValues values = new ContentValues();
        List<ColumnDefinition> cols = DatabaseHelper.getColumnDefinitions(this);
        for (ColumnDefinition col : cols) {
            col.insertInstanceValueIntoContentValues(this, values);
        }
        return values;
    }

    /**
     * Create the table for this record.
     *
     * @param db a writable database
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(new CreateTableSqlBuilder(this).getSql());
    }

    public SQLiteStatement getCompiledStatement(SQLiteDatabase db, int statementKey) {
        String tableName = getTableName();
        if (mCompiledStatementsCache.get(statementKey) == null) {
            mCompiledStatementsCache.put(statementKey, new HashMap<String, SQLiteStatement>());
        }
        SQLiteStatement statement = mCompiledStatementsCache.get(statementKey).get(tableName);
        if (statement == null) {
            List<ColumnDefinition> colDefinitions = DatabaseHelper.getColumnDefinitions(this);
            Iterator<ColumnDefinition> it = colDefinitions.iterator();
            switch (statementKey) {
                case COMPILED_STATEMENT_INSERT:
                    StringBuilder columns = new StringBuilder();
                    StringBuilder binds = new StringBuilder();
                    while (it.hasNext()) {
                        ColumnDefinition col = it.next();
                        columns.append(col.getName());
                        binds.append('?');
                        if (it.hasNext()) {
                            columns.append(',');
                            binds.append(',');
                        }
                    }
                    statement = db.compileStatement("INSERT INTO " + tableName + " (" + columns + ") VALUES (" + binds + ")");
                    break;
                case COMPILED_STATEMENT_UPDATE:
                    StringBuilder updateValuesSql = new StringBuilder();
                    while (it.hasNext()) {
                        ColumnDefinition col = it.next();
                        updateValuesSql.append(col.getName()).append("=?");
                        if (it.hasNext()) {
                            updateValuesSql.append(',');
                        }
                    }
                    statement = db.compileStatement("UPDATE " + tableName + " SET " + updateValuesSql + " WHERE _id=?");
                    break;
                case COMPILED_STATEMENT_DELETE:
                    statement = db.compileStatement("DELETE FROM " + tableName + " WHERE _id=?");
                    break;
            }
            if (statement != null) {
                mCompiledStatementsCache.get(statementKey).put(tableName, statement);
            }
        }
        return statement;
    }

    public static void closeAllPreparedStatements() {
        for (int k : mCompiledStatementsCache.keySet()) {
            for (SQLiteStatement statement : mCompiledStatementsCache.get(k).values()) {
                statement.close();
            }
        }
        mCompiledStatementsCache.clear();
    }

    /**
     * Handle an upgrade of the table for this active record.
     *
     * @param db         the database to perform the upgrade on
     * @param oldVersion the old version of the table before the upgrade
     * @param newVersion the new version of the table after the upgrade
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
