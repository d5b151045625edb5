package com.fenlarex.android.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenlarex.android.androidpaper.AndroidPaperActivity;
import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.fenlarex.android.view.carousel.Carousel;

/**
 * Stands in the reader's pager for a run of pages the reader may not open: a page holding a
 * carousel of the run's page thumbnails, selected at the page it was made for.
 */
public class PreviewLeafViewPagerItem extends Fragment {

    public static final String BUNDLE_ARG_ISSUE = "BUNDLE_ISSUE";
    public static final String BUNDLE_ARG_PAGE = "BUNDLE_PAGE";

    private static final int THUMBNAIL_WIDTH_DP = 120;
    private static final int THUMBNAIL_HEIGHT_DP = 160;

    public Carousel mCarousel;
    private PageSpec mPageSpec;

    /**
     * @param pageSpec the page to select, in the run of pages to preview
     * @param position the pager position the preview stands at (the preview needs only the page)
     */
    public static PreviewLeafViewPagerItem newInstance(PageSpec pageSpec, int position) {
        final PreviewLeafViewPagerItem item = new PreviewLeafViewPagerItem();
        final Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_ARG_ISSUE, pageSpec.getIssue());
        bundle.putInt(BUNDLE_ARG_PAGE, pageSpec.getPage());
        item.setArguments(bundle);
        return item;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Issue issue = getArguments().getParcelable(BUNDLE_ARG_ISSUE);
        mPageSpec = new PageSpec(getArguments().getInt(BUNDLE_ARG_PAGE, 1), issue);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mCarousel = new Carousel(getActivity());

        // the run is the restricted pages on either side of the page
        Issue issue = mPageSpec.getIssue();
        int first = mPageSpec.getPage();
        while (first > 1 && !issue.isFullAccessGrantedForPage(first - 1)) {
            first--;
        }
        int last = mPageSpec.getPage();
        while (last < issue.getNumPages() && !issue.isFullAccessGrantedForPage(last + 1)) {
            last++;
        }

        ContentManager cm = ContentManagerFactory.getContentManager();
        Credentials c = cm.getCredentials();
        LocalStore localStore = cm.getLocalStore();
        int width = (int) AndroidPaperApplication.convertDpToPixel(THUMBNAIL_WIDTH_DP);
        int height = (int) AndroidPaperApplication.convertDpToPixel(THUMBNAIL_HEIGHT_DP);
        for (int page = first; page <= last; page++) {
            ImageView thumbnail = mCarousel.addPage(page, width, height);
            // without credentials the thumbnail stays empty, as the issue list's covers do
            if (c != null) {
                ImageSpec spec = new ImageSpec(new PageSpec(page, issue), ImageSpec.SIZE_THUMB, 0, 1, "");
                String uri;
                if (localStore != null && cm.isKeyAvailableLocally(spec, getActivity())) {
                    uri = "localstore:" + localStore.fullPathForFilename(localStore.filenameForKey(spec));
                } else {
                    uri = spec.getURLForSite(c, cm.getConnectionManager(getActivity()));
                }
                AndroidPaperApplication.getPicassoInstance().load(uri).into(thumbnail);
            }
        }
        mCarousel.setSelection(mPageSpec.getPage());
        // the strip lies across the page; the rest is the pager's, and a tap there shows the bars
        FrameLayout page = new FrameLayout(getActivity());
        page.addView(mCarousel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        page.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ((AndroidPaperActivity) getActivity()).mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
        return page;
    }
}
