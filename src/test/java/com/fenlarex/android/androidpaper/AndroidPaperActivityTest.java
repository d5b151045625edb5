package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.fenlarex.android.AppHost;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.Bookmark.BookmarkStack;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.IssueListKey;
import com.fenlarex.android.services.contentmanager.Link;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.view.GestureListener;
import com.fenlarex.android.view.LeafViewPagerAdapter;
import com.fenlarex.android.view.LeafViewPagerItem;
import com.fenlarex.android.view.PageImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AndroidPaperActivityTest {

    @Test
    public void opensTheSavedPageAndShowsItsImage() {
        AndroidPaperApplication.setIsNewProcess(true);
        AndroidPaperActivity reader = openReader(3);
        assertFalse(AndroidPaperApplication.isNewProcess());
        assertNotNull(shownPage(reader, 3).getDrawable());
        assertEquals(3, currentPage(reader));
    }

    @Test
    public void linksButtonShowsTheLinksAndAPageLinkTurnsToItsPage() {
        AndroidPaperActivity reader = openReader(1);
        PageImageView cover = shownPage(reader, 1);
        assertTrue(AppHost.waitFor(() -> !cover.getMapLinksByDrawnRect().isEmpty()));

        View button = reader.findViewById(R.id.reader_links_button);
        reader.hideFAB();
        new GestureListener(cover).onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        AppHost.waitFor(cover::isShowingLinks);
        assertTrue(cover.isShowingLinks());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
        assertEquals(View.GONE, button.getVisibility());

        for (Map.Entry<Rect, Link> entry : cover.getMapLinksByDrawnRect().entrySet()) {
            entry.getValue().follow(reader.getLinksHandler());   // the cover's one link, P:4
        }
        assertTrue(AppHost.waitFor(() -> currentPage(reader) == 4));
    }

    @Test
    public void bookmarkMadeInTheReaderIsListedAndReopensItsPage() {
        AndroidPaperActivity reader = openReader(3);
        shadowOf(reader).clickMenuItem(R.id.action_add_bookmark);
        reader.navigateToPage(5, false);
        AppHost.waitFor(() -> currentPage(reader) == 5);

        shadowOf(reader).clickMenuItem(R.id.action_bookmark_manager);
        Intent open = shadowOf(reader).getNextStartedActivity();
        BookmarksListActivity bookmarks =
                Robolectric.buildActivity(BookmarksListActivity.class, open).setup().get();
        GridView grid = (GridView) bookmarks.findViewById(R.id.bookmarks_view_id);
        assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 1));
        BookmarkStack stack = (BookmarkStack) grid.getAdapter().getItem(0);
        assertEquals("Page 3\nMarch 2024\nGramophone Monthly", stack.title);

        grid.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bookmarks).getResultCode());
        shadowOf(reader).receiveResult(open, Activity.RESULT_CANCELED, shadowOf(bookmarks).getResultIntent());
        assertTrue(AppHost.waitFor(() -> currentPage(reader) == 3));
    }

    /** Saves a page of issue 52401 as IssuesListActivity does, and starts the reader. */
    private static AndroidPaperActivity openReader(int page) {
        Application app = AppHost.start();
        Issue[] issue = new Issue[1];
        ContentManagerFactory.getContentManager().requestContent(
                new IssueListKey(new Title(1201, 1, "Gramophone Monthly", false, 0)), new ContentConsumer() {
                    @SuppressWarnings("unchecked")
                    public void handleContent(Object content, ContentKey key) {
                        for (Issue i : (List<Issue>) content) {
                            if (i.getSiteId() == 52401) {
                                issue[0] = i;
                            }
                        }
                    }

                    public void contentUnavailableForKey(ContentKey key, boolean retry) {
                    }
                }, false, app);
        assertTrue(AppHost.waitFor(() -> issue[0] != null));
        SettingsFile.getInstance(app).setPageSpec(new PageSpec(page, issue[0]));
        return Robolectric.buildActivity(AndroidPaperActivity.class).setup().get();
    }

    private static int currentPage(AndroidPaperActivity reader) {
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_pager);
        return ((LeafViewPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem());
    }

    /** Waits until the pager shows the given page and its image has loaded through Picasso. */
    private static PageImageView shownPage(AndroidPaperActivity reader, int page) {
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_pager);
        LeafViewPagerAdapter adapter = (LeafViewPagerAdapter) pager.getAdapter();
        PageImageView[] view = new PageImageView[1];
        assertTrue(AppHost.waitFor(() -> {
            Fragment item = adapter.getRegisteredFragment(pager.getCurrentItem());
            if (item == null || item.getView() == null
                    || item.getArguments().getInt(LeafViewPagerItem.BUNDLE_ARG_PAGE) != page) {
                return false;
            }
            view[0] = (PageImageView) item.getView().findViewById(R.id.page_image_view);
            return view[0].getDrawable() != null && ((View) view[0].getParent()).findViewById(
                    R.id.progress_container).getVisibility() == View.GONE;
        }));
        return view[0];
    }
}
