/*
 * Shows one page of an issue inside a pager as a fragment. newInstance stores the page's issue and
 * number in the argument bundle, and onCreate rebuilds a PageSpec from them. onCreateView inflates
 * the page layout and hands that PageSpec, plus the hosting activity's current search term, to a
 * PageImageView so it starts loading. While resumed, the fragment listens for local "show_links"
 * broadcasts and forwards the flag to the same view. The host activity must be an
 * AndroidPaperActivity, since it is cast to one.
 */
package com.fenlarex.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.fenlarex.android.androidpaper.AndroidPaperActivity;
import com.fenlarex.android.gramophone.R;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.PageSpec;

public class LeafViewPagerItem extends Fragment {

    /**
     * Argument bundle keys written by newInstance and read back in onCreate.
     */
    public static final String BUNDLE_ARG_ISSUE = "BUNDLE_ISSUE";
    public static final String BUNDLE_ARG_PAGE = "BUNDLE_PAGE";

    private PageSpec mPageSpec;
    private PageImageView mPageImageView;
    private String mSearchTerm = "";

    /**
     * Passes the issue and page through arguments rather than fields, so they survive the
     * framework recreating the fragment through the empty constructor.
     */
    public static LeafViewPagerItem newInstance(PageSpec pageSpec) {
        final LeafViewPagerItem leafViewPagerItem = new LeafViewPagerItem();
        final Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_ARG_ISSUE, pageSpec.getIssue());
        bundle.putInt(BUNDLE_ARG_PAGE, pageSpec.getPage());
        leafViewPagerItem.setArguments(bundle);
        return leafViewPagerItem;
    }

    /**
     * Empty public constructor the framework needs to re-create the fragment after a configuration
     * change or process restore.
     */
    public LeafViewPagerItem() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Issue issue = getArguments().getParcelable(BUNDLE_ARG_ISSUE);
        // The page number defaults to 1 when the argument is absent.
        final int page = getArguments().getInt(BUNDLE_ARG_PAGE, 1);
        mPageSpec = new PageSpec(page, issue);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so broadcasts reach the view only while the
        // fragment is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Matches only the "show_links" action; the receiver reads a boolean extra of the same
        // name.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("show_links"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final  Bundle savedInstanceState) {
        final RelativeLayout pageHost = (RelativeLayout)inflater.inflate(R.layout.page_view_item, container, false);
        ButterKnife.inject(this, pageHost);

        mPageImageView = (PageImageView)pageHost.findViewById(R.id.page_image_view);
        // prepare must run before makeActive, because makeActive requests content for the PageSpec
        // that prepare stores.
        mPageImageView.prepare((AndroidPaperActivity)getActivity(), mPageSpec);
        mPageImageView.makeActive(((AndroidPaperActivity)getActivity()).getSearchTerm());
        return pageHost;
    }

    /**
     * Registration happens in onResume, after onCreateView, so mPageImageView is already set when
     * a broadcast arrives; a missing extra counts as false and hides the links.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean showLinks = intent.getBooleanExtra("show_links", false);
            mPageImageView.showLinks(showLinks);
        }
    };

    
}
