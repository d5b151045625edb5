/*
 * Drives the bookmarks screen under Robolectric. It opens the screen from the issues screen's menu
 * and opens a page stack in the reader or a search stack in a popup. It also selects by long press
 * to rename and delete, refreshes after outside changes, and checks what storage keeps for a
 * bookmarked page. Most tests seed storage with bookmarkAPageAndASearch, which makes two stacks,
 * and reach the screen through openFromTheMenu, which waits for the issues list first. The helper
 * from getDBHelperInstance is closed after every test.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlarex.android.AppHost;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.Bookmark.BookmarkManager;
import com.fenlarex.android.androidpaper.Bookmark.BookmarkStack;
import com.fenlarex.android.androidpaper.db.Bookmark;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SearchResult;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.impl.LocalStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BookmarksListActivityTest {

    /**
     * Fixed April issue used by the tests; GregorianCalendar months count from zero, so 3 is
     * April.
     */
    private static Issue april() {
        Title title = new Title(1201, 300, "Gramophone Monthly", false, 0);
        java.util.Date date = new GregorianCalendar(2024, 3, 1).getTime();
        return new Issue(52402, "April 2024", 6, title, 2, date, 0, 0, null, 100, null, date, 0, 0, null);
    }

    /** A page bookmark, then a search stack of two pages, a little later. */
    private static void bookmarkAPageAndASearch() throws InterruptedException {
        Issue issue = april();
        BookmarkManager manager = new BookmarkManager();
        // addBookmark reports whether the bookmark was stored; page 5 alone becomes the page
        // stack.
        assertTrue(manager.addBookmark(issue, 5));
        // The pause gives the search bookmarks a later time stamp than the page bookmark.
        Thread.sleep(5);
        // Page 5 appears again in the search, so the same page is both a page bookmark and part of
        // the search stack, yet the screen must still show exactly two stacks.
        manager.bookmarkSearch("Gramophone Monthly\n (cornet)", Arrays.asList(
                new SearchActivity.SearchListItem(new SearchResult(new PageSpec(5, issue), "5", "cornet")),
                new SearchActivity.SearchListItem(new SearchResult(new PageSpec(6, issue), "6", "cornet"))));
    }

    private static BookmarksListActivity openFromTheMenu(Application app) {
        Intent intent = new Intent(app, IssuesListActivity.class).putExtra(IssuesListActivity.KEY_TITLE, (Parcelable) null);
        IssuesListActivity issues = Robolectric.buildActivity(IssuesListActivity.class, intent).setup().get();
        // Its list loaded first, so no request of this test is left for the next.
        GridView grid = issues.findViewById(R.id.issues_view_id);
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() > 0));
        // The menu item must start an activity; its recorded intent builds the bookmarks screen,
        // so the test follows the real menu path instead of making the intent itself.
        shadowOf(issues).clickMenuItem(R.id.action_bookmark_manager);
        Intent bookmarks = shadowOf(issues).getNextStartedActivity();
        return Robolectric.buildActivity(BookmarksListActivity.class, bookmarks).setup().get();
    }

    @After
    public void closeDatabase() {
        // Closing the helper after each test keeps one test's open database from carrying into the
        // next.
        AndroidPaperApplication.getDBHelperInstance().close();
    }

    /**
     * Native graphics mode gives real text measurement, which the line-count check at the end
     * relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stacksOpenTheirPageOrTheirPopupList() throws Exception {
        Application app = AppHost.start();
        bookmarkAPageAndASearch();
        BookmarksListActivity activity = openFromTheMenu(app);
        GridView grid = activity.findViewById(R.id.bookmarks_view_id);
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 2));

        // Position 0 is the page stack: it starts the reader flagged as opened from a bookmark and
        // saves the bookmarked page as the current page in the settings.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndroidPaperActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getBooleanExtra(BookmarksListActivity.IS_BOOKMARK, false));
        PageSpec saved = SettingsFile.getInstance(app).getPageSpec();
        assertEquals(52402, saved.getIssue().getSiteId());
        assertEquals(5, saved.getPage());

        // Position 1, the search stack, opens a popup instead of the reader.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        AppHost.waitFor(() -> true);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView popupList = popup.getContentView().findViewById(R.id.bookmarks_view_id);
        assertEquals(2, popupList.getAdapter().getItemCount());
        // Wide enough for its titles: "Page 5", the issue and the magazine, a line each.
        TextView title = popupList.getChildAt(0).findViewById(R.id.row_title);
        // At most three lines means the popup is wide enough that no part of the title wraps.
        assertTrue(title.getLineCount() <= 3);
    }

    @Test
    public void aLongPressSelectsForRenamingAndDeleting() throws Exception {
        Application app = AppHost.start();
        bookmarkAPageAndASearch();
        BookmarksListActivity activity = openFromTheMenu(app);
        GridView grid = activity.findViewById(R.id.bookmarks_view_id);
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 2));

        View first = grid.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Touch point is the centre of the first cell.
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the clock past the tap timeout plus the long-press timeout, with 100 ms to
        // spare, turns the held ACTION_DOWN into a long press without any ACTION_UP.
        ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100,
                TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, first.findViewById(R.id.bookmark_selected).getVisibility());

        // The action mode the long press started, whose menu the contextual action bar shows.
        java.lang.reflect.Field modeField = AbsListView.class.getDeclaredField("mChoiceActionMode");
        // The field is private to AbsListView and has no getter, so it is opened by reflection; a
        // renamed field would make this throw.
        modeField.setAccessible(true);
        ActionMode mode = (ActionMode) modeField.get(grid);
        // Edit acts on the single selected stack and asks for the new name in a dialog.
        mode.getMenu().performIdentifierAction(R.id.action_edit, 0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.edit_text)).setText("Favourite");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The new title must come back from storage, not only from the screen.
        assertEquals("Favourite", new BookmarkManager().getAllBookmarks().get(0).title_text);

        // After select all, the title counts stacks, so it says 2 although three bookmarks are
        // stored.
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("2 selected", mode.getTitle().toString());
        // Discard asks for confirmation first; only the positive button deletes.
        mode.getMenu().performIdentifierAction(R.id.action_discard, 0);
        AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_bookmark_delete), shadowOf(discard).getMessage().toString());
        discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting both stacks removes all three bookmarks, search results included, and the
        // screen falls back to its empty-list text.
        assertTrue(new BookmarkManager().getAllBookmarks().isEmpty());
        TextView empty = activity.findViewById(R.id.empty_list);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.no_bookmarks), empty.getText().toString());
    }

    @Test
    public void aRefreshShowsBookmarksChangedElsewhere() throws Exception {
        Application app = AppHost.start();
        bookmarkAPageAndASearch();
        BookmarksListActivity activity = openFromTheMenu(app);
        GridView grid = activity.findViewById(R.id.bookmarks_view_id);
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 2));

        // The page bookmark goes and another comes, as from the reader: still two stacks.
        BookmarkManager manager = new BookmarkManager();
        // Only the page bookmark is removed behind the screen's back; the search stack stays.
        for (Bookmark bookmark : manager.getAllBookmarks()) {
            if (!bookmark.is_search) {
                assertTrue(manager.deleteBookmark(bookmark));
            }
        }
        assertTrue(manager.addBookmark(april(), 7));
        // The refresh is asked for directly, and idling the main looper lets the grid pick up the
        // changed storage.
        activity.requestRefresh(null);
        ShadowLooper.idleMainLooper();
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is a BookmarkStack; its title joins page, issue name and magazine
            // on separate lines.
            titles.add(((BookmarkStack) grid.getAdapter().getItem(i)).title);
        }
        assertEquals(2, titles.size());
        // The expected title is built from the page_text string so it holds in any locale; on
        // failure the message lists every title found.
        assertTrue(titles.toString(), titles.contains(app.getString(R.string.page_text) + " 7\nApril 2024\nGramophone Monthly"));
    }

    @Test
    public void aBookmarkedPageStoresNoRefusalOfItsFullImage() throws Exception {
        AppHost.mountStorage();
        Application app = AppHost.start();
        Issue issue = april();
        assertTrue(new BookmarkManager().addBookmark(issue, 4));
        // signed out, April's page 4 is past its open pages: the server refuses its full image
        PageSpec page = new PageSpec(4, issue);
        LocalStore store = AndroidPaperApplication.getLocalStore();
        // Waits until the page and its first image spec are stored locally and a 403 answer for
        // that page's image request has been recorded.
        assertTrue(AppHost.waitFor(() -> store.isKeyAvailableLocally(page) && store.isKeyAvailableLocally(new ImageSpec(page, 1, 0, 1, ""))
                && AppHost.answered().stream().anyMatch(a -> a.startsWith("403 ") && a.contains("getImage.52402.3.4."))));
        // The pause lets the refusal be handled before checking that it left nothing behind.
        Thread.sleep(500); // the refusal handled
        // The spec the server refused must have no local entry.
        assertFalse(store.isKeyAvailableLocally(new ImageSpec(page, 3, 0, 1, "")));
        // Removing the local issue keeps its stored files out of later tests.
        ContentManagerFactory.getContentManager().removeLocalIssue(issue, app);
    }
}
