/*
 * Shows a grid of titles, each with up to three cover images. onResume and swipe-to-refresh ask
 * the content manager for the overview issue list, passing this activity as the ContentConsumer.
 * handleContent or contentUnavailableForKey then rebuilds mTitlesList and mTitlesMap and calls
 * displayOfflineTitles. That method merges in fully downloaded local issues, sorts the titles by
 * name and refreshes the adapter only when the title count or issue count changed. When exactly
 * one title remains, it opens that title's issues screen instead. The screen also forwards
 * straight to IssuesListActivity when in-app purchase is supported, or when a new process has a
 * saved page spec.
 */
package com.fenlarex.android.androidpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.OverviewIssueListKey;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;
import com.fenlarex.android.view.AnimatedGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TitlesListActivity extends ServicesActivity implements ContentConsumer {

	ActionBar mActionBar;
	private List<Title> mTitlesList;
	private AnimatedGridView mGridView;
	private TitleListAdapter mAdapter;
	
	private View mPageLoadStub = null;

	private SwipeRefreshLayout mSwipeContainer;
	AlertDialog mAlert;
	
	Map<Title, List<Issue>> mTitlesMap;
	/**
	 * -1 means no scroll position is waiting; onRestoreInstanceState sets it and
	 * displayOfflineTitles uses it once.
	 */
	private int mRestoreIndex = -1;
	
	/**
	 * mCurrentIssueCnt counts issues gathered in the current refresh; requestRefresh moves it into
	 * mPreviousIssueCnt and resets it, so a difference tells displayOfflineTitles to rebuild the
	 * grid.
	 */
	private int mCurrentIssueCnt = 0;
	private int mPreviousIssueCnt = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In purchase mode IssuesListActivity has already been started and this activity finished,
		// so no layout is set up.
		if (!checkIfIssuesActivityRequired()) {
			// On a fresh process with a saved issue, its title's issues screen is opened;
			// startIssueActivity finishes this activity, but the rest of onCreate still runs.
			if (AndroidPaperApplication.isNewProcess()) {
				SettingsFile settingsFile = SettingsFile.getInstance(this);
				PageSpec pageSpec = settingsFile.getPageSpec();
				if (pageSpec != null && pageSpec.getIssue() != null) {
					startIssueActivity(pageSpec.getIssue().getTitle());
				} else {
					AndroidPaperApplication.setIsNewProcess(false);
				}
			}
			setContentView(R.layout.titles_list);
			
			mActionBar = getSupportActionBar();
			mActionBar.setTitle(getString(R.string.exactly_by_exact_editions));
			
			mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
			mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Passing null skips turning the spinner on, because the swipe gesture already
					// shows it.
					requestRefresh(null);
				}
			});
			
			showLoadingMessage();
			mTitlesMap = new HashMap<Title, List<Issue>>();
			mTitlesList = new LinkedList<Title>();
			
			mGridView = (AnimatedGridView)findViewById(R.id.titles_view_id);
		    boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		    boolean isLandscapeMode = getResources().getBoolean(R.bool.isLandscape);
			// Tablets get 4 columns in landscape and 3 in portrait; phones get 3 and 2.
			mGridView.setNumColumns(isTablet ? (isLandscapeMode ? 4 : 3) : (isLandscapeMode ? 3 : 2));
			// The adapter starts empty; updateItems fills it later.
			mAdapter = new TitleListAdapter(this, R.layout.title_row,	new ArrayList<Title>());
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes mTitlesList, which is the same sorted list handed to the
					// adapter.
					startIssueActivity(mTitlesList.get(position));
				}
			});
			mGridView.setAdapter(mAdapter);
			
			View empty = findViewById(R.id.empty_list);
			empty.setVisibility(View.GONE);
			
			AndroidPaperApplication.checkFirstRun(this);
		}
	}
	
	public void requestRefresh(View view){
		if (view != null) {
			mSwipeContainer.setRefreshing(true);
		}
		OverviewIssueListKey key = new OverviewIssueListKey();
		// This activity is the ContentConsumer, so its handleContent and contentUnavailableForKey
		// receive the outcome.
		ContentManagerFactory.getContentManager().requestContent(key, this, false, this);
        // Keeps the last total for comparison and starts counting this refresh from zero.
        mPreviousIssueCnt = mCurrentIssueCnt;
        mCurrentIssueCnt = 0;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only successful results are passed on to this activity's own caller.
	    if (resultCode == RESULT_OK) {
	    	setResult(RESULT_OK, data);
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		hideLoadingMessage();
		if (mAlert != null)
			mAlert.dismiss();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		requestRefresh(null);
	}
	
	@Override
	public void handleContent(Object content, ContentKey key) {
		mTitlesList = new ArrayList<Title>();

		// The content for an OverviewIssueListKey is cast to a map from each title to its issues.
		mTitlesMap = (Map<Title, List<Issue>>)content;
		
		for(Title title : mTitlesMap.keySet()) {
			mTitlesList.add(title);
			// Example: two titles with 3 and 2 issues add 5 to the count.
			mCurrentIssueCnt += mTitlesMap.get(title).size();
		}
		
		displayOfflineTitles();
	}
	
	@Override
	public void contentUnavailableForKey(ContentKey key, boolean forbidden) {
		// On failure both collections start empty, so only fully downloaded local issues can
		// appear.
		mTitlesList = new ArrayList<Title>();
		mTitlesMap = new HashMap<Title, List<Issue>>();
		
		displayOfflineTitles();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.titles_list, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	private static final String SCROLL_POSITION_KEY = "SCROLL_POSITION_KEY";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the first visible grid position so it can be scrolled back to after recreation.
		outState.putInt(SCROLL_POSITION_KEY, mGridView.getFirstVisiblePosition());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Falls back to 0 when the key is absent.
		mRestoreIndex = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void startIssueActivity(Title title) {
		Intent intent = new Intent(getApplicationContext(), IssuesListActivity.class);
		intent.putExtra(IssuesListActivity.KEY_TITLE, title);
		
		startActivity(intent);
		
		// Finishing removes this screen, so Back from the issues screen does not return to it.
		finish();
	}
	
	private boolean checkIfIssuesActivityRequired() {
		if (Config.isSupportInAppPurchase(this)) {
			// A null title is put into the KEY_TITLE extra.
			startIssueActivity(null);
			finish();
			return true;
		}
		return false;
	}
	
	// Fields are bound by TitlesListActivity$ViewHolder$$ViewInjector
	static class ViewHolder {
		TextView title;
		ImageView cover_1;
		ImageView cover_2;
		ImageView cover_3;
		
		public ViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}
	
	public void displayOfflineTitles() {
		List<LocalIssue> allIssues = ContentManagerFactory.getContentManager().listLocalIssues();
		
		if (mTitlesList == null) {
			mTitlesList = new ArrayList<Title>();
		}
		
		if (mTitlesMap == null) {
			mTitlesMap = new HashMap<Title, List<Issue>>();
		}
		
		for (LocalIssue li : allIssues) {
			// Only fully downloaded issues count; for example, one with 10 of 12 pages is skipped.
			if (li.getNumPagesDownloaded() != li.getIssue().getNumPages())
				continue;
			Title title = li.getIssue().getTitle();
			if (!mTitlesList.contains(title))
				mTitlesList.add(title);
			// A title not yet in the map gets a new list; each issue not already listed raises
			// mCurrentIssueCnt, so a newly finished download triggers a grid update.
			List<Issue> issues = mTitlesMap.get(title);
			if (issues == null) { //title is new
				issues = new ArrayList<Issue>();
			}
			if (!issues.contains(li.getIssue())) {
				mCurrentIssueCnt++;
				issues.add(li.getIssue());
			}
			mTitlesMap.put(title, issues);
		}

		// With no titles at all, the empty-list view replaces the grid.
		if (mTitlesMap.size() == 0) {
			findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.empty_list).setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
		}

		Collections.sort(mTitlesList, Title.COMPARE_BY_NAME);

		// Example: the same 4 titles, but the issue count rose from 9 to 10, so the adapter is
		// still updated.
		if (mTitlesList.size() != mAdapter.getCount() || mPreviousIssueCnt != mCurrentIssueCnt)
		{
			mAdapter.updateItems(mTitlesList);
			mGridView.invalidateViews();
		}
		
		if(mRestoreIndex != -1){
			// Scrolls to one past the saved first visible position, then clears the index so later
			// refreshes do not scroll again.
			mGridView.smoothScrollToPosition(mRestoreIndex + 1);
			mRestoreIndex = -1;
		}
		
		hideLoadingMessage();
		mSwipeContainer.setRefreshing(false);

		// A single title skips the grid and opens its issues screen directly, finishing this one.
		if (mTitlesMap.size() == 1) {
				startIssueActivity(mTitlesList.get(0));
		}
	}
	
	private class TitleListAdapter extends ArrayAdapter<Title>{

		/**
		 * getView reads from mItems; updateItems replaces it with the caller's list.
		 */
		private List<Title> mItems;
		
		public TitleListAdapter(Context context, int resource, List<Title> objects) {
			super(context, resource, objects);
			mItems = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View finalConvertView;
			ViewHolder row = null;
			// A new row stores its holder in the view tag; a recycled view reuses that holder, or
			// gets a new one if it has no tag.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				finalConvertView = inflater.inflate(R.layout.title_row, parent, false);
				row = new ViewHolder(finalConvertView);
				finalConvertView.setTag(row);
			} else {
				row = (ViewHolder)convertView.getTag();
				if (row == null) {
					row = new ViewHolder(convertView);
					convertView.setTag(row);
				}
				finalConvertView = convertView;
			}
			
			final Title title = mItems.get(position);
			
			if (title != null) {
				row.title.setText(title.getName());
				List<ImageView> covers = new ArrayList<ImageView>();
				covers.add(row.cover_1);
				covers.add(row.cover_2);
				covers.add(row.cover_3);
				prepareCover(title, covers);
				Animation animation;
				// Rows at or below the first visible position slide up into place; rows above it
				// slide down.
				if(mGridView.getFirstVisiblePosition() <= position)
					animation = AnimationUtils.loadAnimation(TitlesListActivity.this, R.anim.slide_and_fade_up);
				else
					animation = AnimationUtils.loadAnimation(TitlesListActivity.this, R.anim.slide_and_fade_down);
					
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						// The row is made visible once its entry animation ends.
						finalConvertView.setVisibility(View.VISIBLE);
					}
				});
				finalConvertView.startAnimation(animation);
			}
			return finalConvertView;
		}
		
		public void updateItems(List<Title> items) {
			mItems = items;
			clear();
			addAll(mItems);
			notifyDataSetChanged();
		}
	}
	
	public void showLoadingMessage() {
		// The stub is inflated only once; the inflated view is kept in mPageLoadStub and reused on
		// later calls.
		if (mPageLoadStub == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
			if (stub != null) {
				mPageLoadStub = stub.inflate();
			}
		}
		if (mPageLoadStub != null)
			mPageLoadStub.setVisibility(View.VISIBLE);
	}
	
	public void hideLoadingMessage() {
		// INVISIBLE hides the loading view but keeps its layout space.
		if (mPageLoadStub != null)
			mPageLoadStub.setVisibility(View.INVISIBLE);
	}
		
	private void prepareCover(final Title title, List<ImageView> covers) {
		int i = 0;
		// Each slot tilts 10 degrees less than the one before: 360, 350, 340.
		int angle = 360;
		if (mTitlesMap != null) {
			List<Issue> issues = mTitlesMap.get(title);
			if (issues != null) {
				while (i < 3) {
					// With fewer than three issues the trailing slots get null; for example, 2
					// issues leave the third slot hidden.
					Issue issue = (i > (issues.size() - 1)) ? null : issues.get(i);
					// A slot without an issue, or whose cover cannot be loaded without
					// credentials, is hidden.
					if (issue == null || mCredentials == null) {
						covers.get(i).setVisibility(View.INVISIBLE);
					}
					else if (mCredentials != null) {
						PageSpec ps = new PageSpec(1, issue);
						// The cover is taken from an image spec built on page 1 of the issue.
						ImageSpec spec = new ImageSpec(ps, 1, 0, 1, "");
						boolean isLocal = mLocalStore != null && mContentManager.isKeyAvailableLocally(spec, this);
						// A cover already stored locally is loaded from its local-store path with
						// the "localstore:" prefix; otherwise it is loaded from a URL built from
						// the credentials.
						String pathOfCover = isLocal ? "localstore:" + mLocalStore.fullPathForFilename(mLocalStore.filenameForKey(spec)) : spec.getURLForSite(this.mCredentials, mConnectionManager);
						covers.get(i).setVisibility(View.VISIBLE);
						getPicassoInstance().load(pathOfCover).rotate(angle).into(covers.get(i));
					}
					++i;
					angle -= 10;
				}
				return;
			}
		}
	    // When the map is null or has no issues for this title, all three slots show the
	    // placeholder cover at the same three angles.
	    int fallbackAngle = 360;
	    for (i = 0; i < 3; ++i) {
	        getPicassoInstance().load(R.drawable.cover).rotate(fallbackAngle).into(covers.get(i));
	        fallbackAngle -= 10;
	    }
	}
}
