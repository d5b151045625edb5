/*
 * Opens "exactly2.db" at schema version 3, with Bookmark as the record class.
 */
package com.fenlarex.android.androidpaper.db;

import android.content.Context;

import com.fenlarex.android.db.DatabaseHelper;

public class ExactlyDatabaseHelper extends DatabaseHelper {

    public ExactlyDatabaseHelper(Context c) {
        super(c, "exactly2.db", 3, Bookmark.class);
    }

}
