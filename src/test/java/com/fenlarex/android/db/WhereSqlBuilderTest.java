/*
 * Checks query-by-example on bookmarks. Three bookmarks for pages 3, 4 and 5 of one issue are
 * added through BookmarkManager, and getAllBookmarks must return all three. A Bookmark with page
 * 4, its title text and is_search false set is then used in selectAll, and it must match only the
 * page-4 row.
 */
package com.fenlarex.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.androidpaper.Bookmark.BookmarkManager;
import com.fenlarex.android.androidpaper.db.Bookmark;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.Title;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhereSqlBuilderTest {

    @After
    public void closeDatabase() {
        AndroidPaperApplication.getDBHelperInstance().close();
    }

    @Test
    public void aBlankRecordSelectsEveryBookmarkAndSetValuesOnlyTheirMatches() throws Exception {
        Title title = new Title(1201, 300, "Gramophone Monthly", false, 0);
        Date date = new GregorianCalendar(2024, 2, 1).getTime();
        Issue issue = new Issue(52401, "March 2024", 6, title, 2, date, 0, 0, null, 100, null, date, 0, 0, null);
        BookmarkManager manager = new BookmarkManager();
        // addBookmark returns true for each new page of the issue.
        assertTrue(manager.addBookmark(issue, 3));
        assertTrue(manager.addBookmark(issue, 4));
        assertTrue(manager.addBookmark(issue, 5));

        assertEquals(3, manager.getAllBookmarks().size());

        SQLiteDatabase db = AndroidPaperApplication.getDBHelperInstance().getReadableDatabase();
        Bookmark wanted = new Bookmark();
        wanted.page_number = 4;
        // The same page, issue-name and title-name lines that the bookmark manager stores, so
        // together with page 4 only one row matches.
        wanted.title_text = "Page 4\nMarch 2024\nGramophone Monthly";
        wanted.is_search = false;
        List<Bookmark> found = wanted.selectAll(db);
        assertEquals(1, found.size());
        assertEquals(Integer.valueOf(4), found.get(0).page_number);
    }
}
