/*
 * Checks that bookmarks written with version 2 of the bookmark table can still be read after the
 * app's database upgrade. The test writes a version-2 file by hand, with only the older columns,
 * then reads it back through BookmarkManager. The upgrade must supply the missing values. The
 * After hook closes the shared application helper, so the next test opens the database afresh.
 */
package com.fenlarex.android.androidpaper.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.androidpaper.Bookmark.BookmarkManager;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    @After
    public void closeDatabase() {
        // The helper is shared across the application; closing it keeps an open handle from
        // carrying into later tests.
        AndroidPaperApplication.getDBHelperInstance().close();
    }

    @Test
    public void bookmarksOfAVersion2DatabaseAreStillReadAfterTheUpgrade() {
        Application app = RuntimeEnvironment.getApplication();
        Title title = new Title(1201, 300, "Gramophone Monthly", false, 0);
        // GregorianCalendar months start at 0, so 2 is March, matching the issue name.
        Date date = new GregorianCalendar(2024, 2, 1).getTime();
        Issue issue = new Issue(52401, "March 2024", 6, title, 2, date, 0, 0, null, 100, null, date, 0, 0, null);

        // Version 2: the columns Bookmark.onUpgrade does not add.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("exactly2.db"), null);
        old.execSQL("CREATE TABLE bookmark (_id INTEGER PRIMARY KEY, issue TEXT, issue_site_id INTEGER,"
                + " page_number INTEGER, title TEXT, title_site_id INTEGER)");
        ContentValues row = new ContentValues();
        // The issue and title go in as encoded strings; getIssue later decodes the issue from this
        // column.
        row.put("issue", StringDecoder.stringFromIssue(issue));
        row.put("issue_site_id", 52401);
        row.put("page_number", 4);
        row.put("title", StringDecoder.stringFromTitle(title));
        row.put("title_site_id", 1201);
        old.insert("bookmark", null, row);
        // The user version of 2 marks the file as old, so opening it through the app's helper runs
        // the upgrade.
        old.setVersion(2);
        old.close();

        List<Bookmark> bookmarks = new BookmarkManager().getAllBookmarks();
        assertEquals(1, bookmarks.size());
        Bookmark bookmark = bookmarks.get(0);
        // Neither title text nor time stamp exists in version 2, so these values come from the
        // upgrade: the title text joins page number, issue name and title name on separate lines.
        assertEquals("Page 4\nMarch 2024\nGramophone Monthly", bookmark.title_text);
        assertNotNull(bookmark.time_stamp);
        assertFalse(bookmark.is_search);
        assertEquals(52401, new BookmarkManager().getIssue(bookmark).getSiteId());
    }
}
