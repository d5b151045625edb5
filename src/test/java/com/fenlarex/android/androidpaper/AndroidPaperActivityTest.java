package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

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
import com.fenlarex.android.view.PageFlipAdapter;
import com.fenlarex.android.view.PageImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AndroidPaperActivityTest {

    @Test
    public void opensTheSavedPageAndShowsItsImage() {
        // Marking the process as new before the reader opens lets the first assertion show that
        // opening the reader clears the mark.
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
        // Links are mapped to drawn rectangles only once the image is drawn, so the test waits for
        // the map to fill before using it.
        assertTrue(AppHost.waitFor(() -> !cover.getMapLinksByDrawnRect().isEmpty()));

        View button = reader.findViewById(R.id.reader_links_button);
        // The button is hidden first so the tap must bring it back. The tap goes straight to a
        // GestureListener on the cover rather than through touch dispatch.
        reader.hideFAB();
        new GestureListener(cover).onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        AppHost.waitFor(cover::isShowingLinks);
        assertTrue(cover.isShowingLinks());
        // Advancing the looper clock 7.5 s lets the button's delayed hiding run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
        assertEquals(View.GONE, button.getVisibility());

        // The keys are rectangles in drawn coordinates; following a link through the reader's
        // links handler is what turns the pager.
        for (Map.Entry<Rect, Link> entry : cover.getMapLinksByDrawnRect().entrySet()) {
            entry.getValue().follow(reader.getLinksHandler());   // the cover's one link, P:4
        }
        assertTrue(AppHost.waitFor(() -> currentPage(reader) == 4));
    }

    @Test
    public void bookmarkMadeInTheReaderIsListedAndReopensItsPage() {
        AndroidPaperActivity reader = openReader(3);
        // The bookmark is taken on page 3 before moving to 5, so reopening it shows up as a change
        // back to 3.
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

        // The two activities are built separately, so the bookmarks screen's result intent is
        // handed to the reader with receiveResult. As asserted, the reader acts on it even with
        // RESULT_CANCELED.
        grid.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bookmarks).getResultCode());
        shadowOf(reader).receiveResult(open, Activity.RESULT_CANCELED, shadowOf(bookmarks).getResultIntent());
        assertTrue(AppHost.waitFor(() -> currentPage(reader) == 3));
    }

    @Test
    public void aZoomOutlastsTheBarsComingBack() {
        AndroidPaperActivity reader = openReader(3);
        PageImageView page = shownPage(reader, 3);
        // handleTouch hides the bars as a drag would, and idling 500 ms lets the posted hiding
        // run.
        reader.handleTouch();   // a drag hides the bars
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // fitted is the image matrix's x scale before any zoom; scale reads it.
        float fitted = scale(page);
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart at the centre make a double tap, which must raise the scale.
        tap(page, page.getWidth() / 2, page.getHeight() / 2, t);
        tap(page, page.getWidth() / 2, page.getHeight() / 2, t + 150);
        float zoomed = scale(page);
        assertTrue(zoomed > fitted);

        // a single tap brings them back
        tap(page, page.getWidth() / 2, page.getHeight() / 2, t + 1000);
        // The third tap comes 850 ms after the second, too late to join a double tap, so it counts
        // as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(reader.getSupportActionBar().isShowing());
        // The zoom must survive the relayout when the action bar comes back; 0.001 only absorbs
        // float rounding.
        assertEquals(zoomed, scale(page), 0.001f);
    }

    @Test
    public void aSwipeOnTheClosedPagesPreviewBesideItsStripTurnsThePage() {
        // The reader opens on the issue with site id 52402 at page 3, then moves to 4, whose
        // registered fragment is the preview.
        savePage(52402, 3);
        AndroidPaperActivity reader = Robolectric.buildActivity(AndroidPaperActivity.class).setup().get();
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_pager);
        reader.hideActionBar();
        reader.navigateToPage(4, false);
        Fragment preview = ((LeafViewPagerAdapter) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem());
        // Waiting for the preview's view makes sure it is laid out before touches are sent to the
        // pager.
        assertTrue(AppHost.waitFor(() -> preview.getView() != null));

        // a tap above the strip brings back the bars; a swipe there turns back to page 3
        int y = pager.getHeight() / 8;
        tap(pager, pager.getWidth() / 2, y, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(reader.getSupportActionBar().isShowing());
        long t = SystemClock.uptimeMillis();
        // Eleven events 20 ms apart: DOWN at x = 20, then x grows by a fifteenth of the width each
        // step. For a 720 px pager that is 20, 68, … up to 500 at the UP, a rightward swipe of two
        // thirds of the width, which turns back a page.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 20 + pager.getWidth() * i / 15, y, 0));
        }
        assertTrue(AppHost.waitFor(() -> currentPage(reader) == 3));
    }

    @Test
    public void aSearchInTheReaderListsTheIssuesHitsAndOpensOne() {
        AndroidPaperActivity reader = openReader(3);
        assertTrue(shadowOf(reader).getOptionsMenu().findItem(R.id.action_search).getActionView() instanceof SearchView);
        // what the search view sends (Robolectric's SearchManager has no searchable info to give it)
        reader.startActivity(new Intent(Intent.ACTION_SEARCH).setClass(reader, SearchActivity.class)
                .putExtra(SearchManager.QUERY, "cornet"));
        Intent search = shadowOf(reader).getNextStartedActivity();
        // RecordingSearchActivity keeps the intent it starts in its started field, which the
        // reader then receives as a new intent.
        SearchActivityTest.RecordingSearchActivity results =
                Robolectric.buildActivity(SearchActivityTest.RecordingSearchActivity.class, search).setup().get();
        ListView list = results.findViewById(R.id.search_listview_id);
        // the header and March's two hits, not April's
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
        // Position 2 is the second hit: the issue with site id 52401 at page 4.
        SearchActivity.SearchListItem hit = (SearchActivity.SearchListItem) list.getAdapter().getItem(2);
        assertEquals(52401, hit.getIssue().getSiteId());
        assertEquals(4, hit.getPage());

        list.performItemClick(null, 2, 0);
        // The reader is already open, so the hit reaches it through onNewIntent, as when it is
        // brought to the front.
        reader.onNewIntent(results.started);
        assertTrue(AppHost.waitFor(() -> currentPage(reader) == 4));
    }

    @Test
    public void anInstitutionsAccessShowsItsNameAndMessage() {
        savePage(52402, 3);
        AppHost.setDeviceAddress("198.51.100.7");
        AndroidPaperActivity reader = Robolectric.buildActivity(AndroidPaperActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Northgate Music Library", dialog.getTitle().toString());
        assertEquals("Welcome, Northgate Music Library reader.\nAll issues are open to you while you are in the library.",
                dialog.getMessage().toString());
        // and April's closed pages open, each a page of its own
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_pager);
        // Six items match the six pages of the issue with site id 52402, one item for each page.
        assertTrue(AppHost.waitFor(() -> pager.getAdapter().getCount() == 6));
    }

    @Test
    public void anIssueWithItsFirstPagesClosedPreviewsPageOneFirst() {
        // The adapter uses the reader's fragment manager but is never attached to a pager, so only
        // its item arguments are checked.
        LeafViewPagerAdapter adapter = new LeafViewPagerAdapter(openReader(1).getSupportFragmentManager());
        // Only pages 3 to 4 are open, yet item 0 must carry page 1.
        adapter.setIssue(new Issue(52402, "April 2024", 6, new Title(1201, 1, "Gramophone Monthly", false, 0), 2, new Date(),
                0, 0, Arrays.asList(new Issue.PageRange(3, 4)), 100, null, new Date(), 0, 0, null));   // 1-2 closed
        assertEquals(1, adapter.getItem(0).getArguments().getInt(LeafViewPagerItem.BUNDLE_ARG_PAGE));
    }

    @Test
    public void anotherIssuesClosedLastPagesOpenFromALaterPage() {
        savePage(52402, 5);
        // The issue is read back before openReader saves a page of the other issue, which replaces
        // the stored PageSpec.
        Issue april = SettingsFile.getInstance(AndroidPaperApplication.getPaperContext()).getPageSpec().getIssue();
        AndroidPaperActivity reader = openReader(6);
        assertTrue(AppHost.waitFor(() -> currentPage(reader) == 6));
        // as a search hit on April's page 5 opens
        reader.onNewIntent(new Intent().putExtra("AndroidPaperActivity.issue", april).putExtra("AndroidPaperActivity.page", 5));
        // A request for page 5 of that issue must end on page 4, as the assertion expects.
        assertTrue(AppHost.waitFor(() -> currentPage(reader) == 4));
    }

    @Test
    public void anIssueGrownByTwoPagesIsSeenAsChanged() {
        ViewPager pager = (ViewPager) openReader(3).findViewById(R.id.reader_pager);
        // The same site id and title as the open issue but with eight pages, so
        // checkIssueSizeChanged, comparing it with the adapter's issue, must report a change.
        Issue grown = new Issue(52401, "March 2024", 8, new Title(1201, 1, "Gramophone Monthly", false, 0), 2,
                new Date(), 0, 0, null, 100, null, new Date(), 0, 0, null);
        assertTrue(((LeafViewPagerAdapter) pager.getAdapter()).checkIssueSizeChanged(grown));
    }

    @Test
    public void aPagesLinksAreMappedAgainAtTheNewImagesScale() {
        PageImageView cover = shownPage(openReader(1), 1);
        assertTrue(AppHost.waitFor(() -> !cover.getMapLinksByDrawnRect().isEmpty()));
        // A 300 by 400 bitmap is smaller than the loaded image; makeActive with an empty term
        // remaps the links at the new scale.
        cover.setImageBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));   // a smaller image
        cover.makeActive("");
        assertTrue(AppHost.waitFor(() -> cover.getMapLinksByDrawnRect().keySet().stream().anyMatch(r -> r.right < 300)));
        // A single entry shows the old mapping was replaced, not added to.
        assertEquals(1, cover.getMapLinksByDrawnRect().size());
    }

    @Test
    public void aNewSearchTermDropsTheLastOnesHighlights() throws Exception {
        PageImageView cover = shownPage(openReader(1), 1);
        // The private map is read by reflection. The test holds that same instance, so it passes
        // only if the map is cleared in place rather than swapped for a new one.
        java.lang.reflect.Field field = PageImageView.class.getDeclaredField("mMapHighlightsByDrawnRect");
        field.setAccessible(true);
        Map<?, ?> highlights = (Map<?, ?>) field.get(cover);
        cover.makeActive("brass");
        assertTrue(AppHost.waitFor(() -> !highlights.isEmpty()));
        cover.makeActive("march");
        // No waiting is needed, so the clearing must happen within makeActive itself.
        assertTrue(highlights.isEmpty());
    }

    @Test
    public void aRecycledFlipFrameShowsTheOddLastPagesBackBlank() {
        // Opening the reader stores the PageSpec whose issue the flip pages are built from.
        openReader(1);
        Issue issue = SettingsFile.getInstance(AndroidPaperApplication.getPaperContext()).getPageSpec().getIssue();
        PageFlipAdapter adapter = new PageFlipAdapter(Arrays.asList(
                new PageSpec(1, issue), new PageSpec(2, issue), new PageSpec(3, issue)));
        FrameLayout frame = (FrameLayout) adapter.getView(0, null, null);
        // Child 1 of the frame is the back image; for position 0 it shows page 2.
        ImageView back = (ImageView) frame.getChildAt(1);
        assertTrue(AppHost.waitFor(() -> back.getDrawable() != null));   // page 2
        // The frame is reused for position 1, where page 3 has nothing behind it, so the back must
        // be cleared rather than keep page 2.
        adapter.getView(1, frame, null);   // page 3 and a blank back
        assertNull(back.getDrawable());
    }

    private static void tap(View view, int x, int y, long t) {
        // Down at t and up 50 ms later, at the same point, make a tap too short for a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static float scale(PageImageView page) {
        float[] values = new float[9];
        // MSCALE_X gives the zoom only while the matrix has no rotation or skew.
        page.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private static AndroidPaperActivity openReader(int page) {
        // savePage restarts AppHost, so each openReader begins as a new app process.
        savePage(52401, page);
        return Robolectric.buildActivity(AndroidPaperActivity.class).setup().get();
    }

    /** Saves a page of an issue of Gramophone Monthly as IssuesListActivity does. */
    private static void savePage(int siteId, int page) {
        Application app = AppHost.start();
        Issue[] issue = new Issue[1];
        ContentManagerFactory.getContentManager().requestContent(
                new IssueListKey(new Title(1201, 1, "Gramophone Monthly", false, 0)), new ContentConsumer() {
                    @SuppressWarnings("unchecked")
                    public void handleContent(Object content, ContentKey key) {
                        for (Issue i : (List<Issue>) content) {
                            if (i.getSiteId() == siteId) {
                                issue[0] = i;
                            }
                        }
                    }

                    public void contentUnavailableForKey(ContentKey key, boolean forbidden) {
                    }
                }, false, app);
        assertTrue(AppHost.waitFor(() -> issue[0] != null));
        SettingsFile.getInstance(app).setPageSpec(new PageSpec(page, issue[0]));
    }

    private static int currentPage(AndroidPaperActivity reader) {
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_pager);
        // getPage maps a pager position to the page number it shows.
        return ((LeafViewPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem());
    }

    /** Waits until the pager shows the given page and its image has loaded through Picasso. */
    private static PageImageView shownPage(AndroidPaperActivity reader, int page) {
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_pager);
        LeafViewPagerAdapter adapter = (LeafViewPagerAdapter) pager.getAdapter();
        PageImageView[] view = new PageImageView[1];
        // The lambda first needs the current item's fragment with a view and the requested page
        // argument, then its image drawn and its progress container GONE; view carries the found
        // view out of the lambda.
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
