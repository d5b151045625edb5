package com.fenlarex.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

/**
 * Adapter layer to map records to view UI elements, using a cursor.
 *
 * @param <T> the type of active record represented by the cursor rows
 */
public abstract class ActiveRecordAdapter<T extends ActiveRecord> extends CursorAdapter {

    private static final String TAG = "ActiveRecordAdapter";

    /**
     * Holds the type that is represented in the cursor.
     */
    private final Class type;

    /**
     * Holds a reference to the database to pass to active records
     */
    private final SQLiteDatabase db;

    /**
     * Create a new active record adapter, given the type of what it adapts, the cursor, context,
     * and the autorequery flag.
     *
     * @param type    the type of data that is represented by the rows in the cursor
     * @param db      the database to pull records from
     * @param context the context to create views in
     * @param c       the cursor to read data from
     * @param auto    the flag to auto requery the cursor
     */
    public ActiveRecordAdapter(Class<T> type, SQLiteDatabase db, Context context, Cursor c, boolean auto) {
        super(context, c, auto);
        this.type = type;
        this.db = db;
    }

    /**
     * @see CursorAdapter#newView(Context, Cursor, ViewGroup)
     */
    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        T t = activeRecordFromCursor(cursor);
        View view = createViewToBind(context, cursor, parent);
        if (view == null) {
            view = createViewToBind(context, parent);
        }
        bindView(view, context, t, db);
        return view;
    }

    /**
     * @see CursorAdapter#bindView(View, Context, Cursor)
     */
    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        T t = activeRecordFromCursor(cursor);
        bindView(view, context, t, db);
    }

    /**
     * Convenience method to return an active record from a cursor.
     *
     * @param cursor the cursor to lookup the properties that populate the active record
     * @return the populated active record
     */
    public T activeRecordFromCursor(Cursor cursor) {
        T t = null;
        try {
            t = (T) type.newInstance();
            t.populateFromCursor(db, cursor);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create a new instance of an active record of type " + type.getName(), e);
            throw new RuntimeException(e);
        }
        return t;
    }

    public T getActiveRecord(int index) {
        return activeRecordFromCursor((Cursor) super.getItem(index));
    }

    /**
     * Creates the view to bind for the record.
     *
     * @param context the context in which to create views
     * @param cursor  the cursor to read values from
     * @param parent  the parent view group
     * @return a view to bind, not including the data that populates it
     */
    protected View createViewToBind(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    /**
     * Creates the view to bind for the record.
     *
     * @param context the context in which to create views
     * @param parent  the parent view group
     * @return a view to bind, not including the data that populates it
     */
    protected View createViewToBind(Context context, ViewGroup parent) {
        return null;
    }

    /**
     * Binds a new view to the content represented by the active record.
     *
     * @param view    the view to bind data to
     * @param context the context to create views in
     * @param record  the active record to read value from
     * @param db      the database the record was read from
     */
    protected abstract void bindView(View view, Context context, T record, SQLiteDatabase db);

}
