/*
 * Tests the search screen, reached from the issues screen. It covers the results list, opening the
 * reader at a hit, bookmarking every hit, the no-result and failure paths, and a second query on
 * the same screen. searchFromIssues starts the issues screen and captures the search intent it
 * sends, which each test uses to build the search screen. RecordingSearchActivity keeps the intent
 * passed to startActivityIfNeeded so the reader launch can be checked. The database helper is
 * closed after every test.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlarex.android.AppHost;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.Bookmark.BookmarkManager;
import com.fenlarex.android.androidpaper.db.Bookmark;
import com.fenlarex.android.services.contentmanager.PageSpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** Keeps the intent the screen hands to startActivityIfNeeded, which Robolectric does not record. */
    public static class RecordingSearchActivity extends SearchActivity {
        /**
         * Last intent given to startActivityIfNeeded; null until a result is opened.
         */
        Intent started;

        @Override
        public boolean startActivityIfNeeded(Intent intent, int requestCode) {
            started = intent;
            // Reports the launch as done without starting anything.
            return true;
        }
    }

    @After
    public void closeDatabase() {
        AndroidPaperApplication.getDBHelperInstance().close();
    }

    /** Starts the issues screen and returns the search intent it sends for the query, as Android delivers it. */
    private static Intent searchFromIssues(Application app, String query) {
        Intent intent = new Intent(app, IssuesListActivity.class)
                .putExtra(IssuesListActivity.KEY_TITLE, (Parcelable) null);
        IssuesListActivity issues = Robolectric.buildActivity(IssuesListActivity.class, intent).setup().get();
        GridView grid = issues.findViewById(R.id.issues_view_id);
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() > 0));
        // The recorded intent, not this one, is returned, so it is exactly what the issues
        // screen's startActivity sent.
        issues.startActivity(new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class)
                .putExtra(SearchManager.QUERY, query));
        return shadowOf(issues).getNextStartedActivity();
    }

    @Test
    public void listsResultsOpensTheReaderAtTheTermAndBookmarksThemAll() {
        Application app = AppHost.start();
        Intent search = searchFromIssues(app, "cornet");
        RecordingSearchActivity activity = Robolectric.buildActivity(RecordingSearchActivity.class, search).setup().get();
        ListView list = activity.findViewById(R.id.search_listview_id);
        // The header and the magazine's three hits, newest issue first.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4
                && list.getChildCount() > 1));
        // Child 1 is the first hit, under the header at child 0: April, the newest issue.
        View row = list.getChildAt(1);
        assertEquals("Gramophone Monthly", ((TextView) row.findViewById(R.id.search_issue_title)).getText().toString());
        assertEquals("April 2024", ((TextView) row.findViewById(R.id.search_issue_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.search_extract)).getText().toString().toLowerCase().contains("cornet"));
        // The page shown in the row is kept to compare with the page the reader is sent to.
        String page = ((TextView) row.findViewById(R.id.search_page_number)).getText().toString();
        // Picasso batches its deliveries on a delay, so the clock moves on while waiting for the cover.
        assertTrue(AppHost.waitFor(() -> {
            // Each poll advances the main looper 300 ms so delayed image deliveries can land.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return ((ImageView) row.findViewById(R.id.row_cover_1)).getDrawable() != null;
        }));

        // The header bookmarks every result as one search stack, and goes.
        list.getChildAt(0).performClick();
        // Clicking the header removes it, so list positions now start at the first result.
        assertEquals(0, list.getHeaderViewsCount());
        List<Bookmark> bookmarks = new BookmarkManager().getAllBookmarks();
        assertEquals(3, bookmarks.size());
        // The first and third hits carry the same time stamp, saved together by the header.
        assertEquals(bookmarks.get(0).time_stamp, bookmarks.get(2).time_stamp);
        assertTrue(bookmarks.get(0).is_search);

        // With the header gone, the first row is the first result.
        list.performItemClick(null, 0, 0);
        // Set by the overridden startActivityIfNeeded.
        Intent reader = activity.started;
        assertEquals(AndroidPaperActivity.class.getName(), reader.getComponent().getClassName());
        // The reader gets the query under this extra key.
        assertEquals("cornet", reader.getStringExtra("AndroidPaperActivity.search"));
        PageSpec saved = SettingsFile.getInstance(app).getPageSpec();
        assertEquals(52402, saved.getIssue().getSiteId());
        // The row's page text must match the saved page number.
        assertEquals(page, Integer.toString(saved.getPage()));
    }

    @Test
    public void noResultSaysSo() {
        Application app = AppHost.start();
        Intent search = searchFromIssues(app, "theremin");
        // The screen is only built; just the dialogs it shows are checked.
        Robolectric.buildActivity(SearchActivity.class, search).setup();
        // The progress dialog is an AlertDialog too: wait for the one after it.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        // The latest alert is now the no-results message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_no_search_results), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aFailedSearchTakesItsSpinnerDown() {
        Application app = AppHost.start();
        Intent search = searchFromIssues(app, "cornet");
        // The server cannot be reached (the next start points the setting back at the stand-in).
        System.setProperty("cortado.server", "http://127.0.0.1:1");
        Robolectric.buildActivity(SearchActivity.class, search).setup();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The progress dialog is already up once the screen is set up, before the request fails.
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(AppHost.waitFor(() -> app.getString(R.string.error_generic).equals(ShadowToast.getTextOfLatestToast())));
        // The toast alone is not enough: the progress dialog must also be dismissed.
        assertFalse(progress.isShowing());
    }

    @Test
    public void aSecondSearchToTheSameScreenKeepsOneHeader() {
        Application app = AppHost.start();
        Intent search = searchFromIssues(app, "cornet");
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, search).setup();
        ListView list = controller.get().findViewById(R.id.search_listview_id);
        // Four items: the header plus three hits.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
        ListAdapter first = list.getAdapter();
        // newIntent delivers a new query to the same activity instead of building a new one.
        controller.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "organ"));
        // A new adapter shows the second search has finished.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != first));
        // Still one header after the second results, not one per search.
        assertEquals(1, list.getHeaderViewsCount());
    }
}
