/*
 * Checks that swiping a row in a search bookmark's popup list deletes that bookmark from storage
 * and from the list. The test stores a two-result search as bookmarks and opens the bookmarks
 * screen. It clicks the first stack to open its popup RecyclerView, then drives a synthetic drag
 * through swipe. Afterwards it compares the stored bookmarks and the adapter count.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenlarex.android.AppHost;
import com.fenlarex.android.androidpaper.Bookmark.BookmarkManager;
import com.fenlarex.android.androidpaper.db.Bookmark;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SearchResult;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.view.AnimatedGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSwipeToDeleteTest {

    @Test
    public void swipingARowOfASearchsBookmarksDeletesThatBookmark() {
        AppHost.start();
        Title title = new Title(1201, 1, "Gramophone Monthly", false, 0);
        Issue issue = new Issue(52401, "March 2024", 6, title, 2, new Date(), 0, 0, null, 100,
                new LinkedList<Integer>(), new Date(), 0, 0, "http://127.0.0.1/zip/52401");
        // Both results come from one issue and one query, so they are stored as one search stack
        // whose popup lists the two pages.
        new BookmarkManager().bookmarkSearch("allegro", Arrays.asList(
                new SearchActivity.SearchListItem(new SearchResult(new PageSpec(2, issue), "2", "")),
                new SearchActivity.SearchListItem(new SearchResult(new PageSpec(5, issue), "5", ""))));

        BookmarksListActivity screen = Robolectric.buildActivity(BookmarksListActivity.class).setup().get();
        AnimatedGridView grid = screen.findViewById(R.id.bookmarks_view_id);
        // A click on position 0 with a null view opens the stack; the looper is idled so the popup
        // exists before it is looked up.
        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's content view holds its own list under the same id as the screen's grid.
        RecyclerView list = shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.bookmarks_view_id);
        assertEquals(2, list.getChildCount());

        View row = list.getChildAt(1);
        // The swiped row's title is kept so the survivor can be shown to be the other bookmark.
        String swiped = ((TextView) row.findViewById(R.id.row_title)).getText().toString();
        swipe(list, row);

        // Read fresh from storage, so the deletion must have reached the database and not only the
        // adapter.
        List<Bookmark> left = new BookmarkManager().getAllBookmarks();
        assertEquals(1, left.size());
        assertNotEquals(swiped, left.get(0).title_text);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Drags the row three quarters of its width to the right, then runs the slide-away to its end. */
    private static void swipe(RecyclerView list, View row) {
        // The drag runs along the row's vertical middle, starting one eighth of its width in.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() / 8f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Six moves of one eighth each, 20 ms apart: for a 400-pixel row x goes 50, 100 up to 350,
        // a 300-pixel drag, three quarters of the width.
        for (int step = 1; step <= 6; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE, x + step * row.getWidth() / 8f, y, 0));
        }
        // The release lands where the last move ended, 20 ms after the sixth move.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, x + 6 * row.getWidth() / 8f, y, 0));
        // One second of simulated time lets the slide-away animation finish and the removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
