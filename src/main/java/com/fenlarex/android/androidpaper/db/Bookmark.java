/*
 * Defines the bookmark table through annotated columns and upgrades its schema. When a database
 * older than version 3 is opened, it adds four columns and fills the new title_text and time_stamp
 * columns for every existing row.
 */
package com.fenlarex.android.androidpaper.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.androidpaper.R;
import com.fenlarex.android.db.ActiveRecord;
import com.fenlarex.android.db.DbColumn;
import com.fenlarex.android.services.contentmanager.Issue;

public class Bookmark extends ActiveRecord{

    @DbColumn public String issue;
    @DbColumn public Integer page_number;
    @DbColumn public Integer title_site_id;
    @DbColumn public Integer issue_site_id;
    @DbColumn public String title;
    @DbColumn public String title_text;
    @DbColumn public Long time_stamp;
    @DbColumn public Boolean is_search;
    @DbColumn public String search_title;

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base upgrade runs first, so the version-specific column additions below happen after
        // it.
        super.onUpgrade(db, oldVersion, newVersion);

        // Version 3 matches the schema version passed in ExactlyDatabaseHelper, so this block runs
        // once for databases created before it.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE bookmark ADD COLUMN title_text TEXT");
            db.execSQL("ALTER TABLE bookmark ADD COLUMN time_stamp INTEGER");
            db.execSQL("ALTER TABLE bookmark ADD COLUMN is_search INTEGER DEFAULT '0'");
            db.execSQL("ALTER TABLE bookmark ADD COLUMN search_title TEXT");

            //migrate data across
            Cursor c = db.rawQuery("SELECT _id, page_number, title_text, issue from bookmark ORDER BY _id ASC", null);
            c.moveToFirst();
            if (c.moveToFirst()) {
                do {
                    int id = c.getInt(c.getColumnIndex("_id"));

                    // The issue column holds a persisted string that is turned back into an Issue
                    // to read its name and title.
                    Issue issue = Issue.fromPersistedString(c.getString(c.getColumnIndex("issue")));
                    int pageNumber = c.getInt(c.getColumnIndex("page_number"));
                    // For a row on page 12, title_text becomes the page label, a space, "12", a
                    // newline, the issue name, a newline and the title name, and time_stamp
                    // receives the row's _id.
                    db.execSQL("UPDATE bookmark SET title_text=?, time_stamp=? WHERE _id=?", new String[]{
                            AndroidPaperApplication.getPaperContext().getString(R.string.page_text) + ' ' + pageNumber + '\n' + issue.getName() + '\n' + issue.getTitle().getName(),
                            Integer.toString(id),
                            Integer.toString(id)
                    });
                } while (c.moveToNext());
            }
            // The cursor is closed only after every row has been updated.
            c.close();
        }
    }
}
