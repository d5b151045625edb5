/*
 * Shows a title's issues as a grid of date-based stacks; tapping a stack opens the reader for a
 * single issue, or a nested copy of this activity for a narrower date range. Each refresh asks the
 * content manager for the issue list. When no title list is shown, it first asks for a title list
 * to pick a title. The callback merges in fully downloaded local issues, sorts them newest first,
 * groups them through StackerUtils, sorts the stacks and passes them to the adapter. mIssueList,
 * mIssueStacks and the date range are shared by these steps. On a fresh process, onCreate may
 * first reopen the last page read.
 */
package com.fenlarex.android.androidpaper;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.Utils;
import com.fenlarex.android.androidpaper.stackers.IssueStack;
import com.fenlarex.android.androidpaper.stackers.StackIssue;
import com.fenlarex.android.androidpaper.stackers.StackerUtils;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.IssueListKey;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.TitleListKey;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;
import com.fenlarex.android.view.AnimatedGridView;
import com.fenlarex.android.view.SyncButton;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IssuesListActivity extends ServicesActivity implements ContentConsumer {

	private IssueListAdapter mAdapter;
	private Issue mIssue;
	private List<Issue> mIssueList;
	/**
	 * The stacks the grid shows; stackIssues replaces this list outright, so the adapter only sees
	 * the new stacks after updateItems.
	 */
	private List<IssueStack> mIssueStacks;
	private AnimatedGridView mGridView;
	private IssueListReceiver mReceiver;
	private AlertDialog mAlert;
	private View mPageLoadStub;
	private ActionBar mActionBar;
	private Menu mMenu;
	private Date mDateFrom;
	private Date mDateTo;
	private SwipeRefreshLayout mSwipeContainer;
	/**
	 * Grid position saved across recreation; -1 means nothing to restore, and displayOfflineIssues
	 * sets it back to -1 after scrolling once.
	 */
	private int mRestoreIndex = -1;
	/**
	 * Issue count from before the last refresh cleared the list; displayOfflineIssues compares it
	 * with the new count to decide whether the adapter needs new items.
	 */
	private int mPreviousIssueCnt = 0;

	// Profile-requested state
	private boolean requestingTitle = false;
	/**
	 * Title whose issues are listed; comes from the intent extras, or from the title list when
	 * requestingTitle is set.
	 */
	private Title mTitle;

	public ContentManager mContentManager;

	private static final String SCROLL_POSITION_KEY = "SCROLL_POSITION_KEY";
	private static final String DATE_FROM_KEY = "DATE_FROM_KEY";
	private static final String DATE_TO_KEY = "DATE_TO_KEY";

	/**
	 * Extra key for the Title parcel; nested instances started from a stack tap receive the
	 * current title under it.
	 */
	public static final String KEY_TITLE = "IssueListActivity.title";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContentManager = ContentManagerFactory.getContentManager();

		// Without a title list, the title is taken from the requested title list.
		if (!Config.isShowTitleList(this)) {
			requestingTitle = true;
		}

		// If this is a new process and a PageSpec is saved, reopen that page
		// when online or when its issue is fully downloaded.
		if (AndroidPaperApplication.isNewProcess()) {
			SettingsFile settings = SettingsFile.getInstance(this);
			PageSpec lastPageSpec = settings.getPageSpec();

			if (lastPageSpec != null) {

				Issue lastIssue = lastPageSpec.getIssue();

				if (lastIssue != null) {

					boolean lastIssueFullyDownloaded = false;

					try {
						// Without external storage the issue simply counts as not fully
						// downloaded.
						LocalIssue localIssue = mContentManager.retrieveLocalIssue(lastIssue, false, this);
						// Only a complete issue qualifies, e.g. 24 of 24 pages downloaded; 23 of
						// 24 does not.
						lastIssueFullyDownloaded = localIssue != null && localIssue.getNumPagesDownloaded() == lastIssue.getNumPages();
					} catch (NoExternalStorageException e) {

					}

					// Setup continues after the reader starts, so this list stays beneath it. The
					// new-process flag is cleared only on the branches that do not start the
					// reader.
					if (Utils.isOnline(this) || lastIssueFullyDownloaded) {
						Intent intent = new Intent(getApplicationContext(), AndroidPaperActivity.class);
						startActivity(intent);
					} else {
						AndroidPaperApplication.setIsNewProcess(false);
					}

				} else {
					AndroidPaperApplication.setIsNewProcess(false);
				}

			} else {
				AndroidPaperApplication.setIsNewProcess(false);
			}
		}

		setContentView(R.layout.issues_list);

		Bundle bundle = getIntent().getExtras();

		if (bundle == null && Config.isShowTitleList(this)) {
			// return to settings before attempting to open issue
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			finish();
			return;
		} else {
			// Without extras, as at the top-level launch, the title and both dates stay null.
			mTitle = (Title) getIntent().getParcelableExtra(KEY_TITLE);

			// Both dates are absent for the top-level list, which leaves them null so stackIssues
			// applies its default range.
			mDateFrom = (Date) getIntent().getSerializableExtra(DATE_FROM_KEY);
			mDateTo = (Date) getIntent().getSerializableExtra(DATE_TO_KEY);

			showLoadingMessage();
		}

		mActionBar = getSupportActionBar();

		if (Config.isShowTitleList(this)) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}

		// If there's a title, show it.
		if (Config.isShowTitleList(this)) {
			// With a title list shown, mTitle must have arrived in the extras; otherwise the
			// action bar title is set later in handleContent.
			mActionBar.setTitle(mTitle.getName());
		}

		mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// Setup refresh listener which triggers new data loading
		mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Null skips the explicit setRefreshing call, since the swipe gesture already
				// shows the spinner.
				requestRefresh(null);
			}
		});


		mIssueList = new LinkedList<Issue>();
		mIssueStacks = new ArrayList<IssueStack>();

		mGridView = (AnimatedGridView) findViewById(R.id.issues_view_id);

		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		boolean isLandscape = getResources().getBoolean(R.bool.isLandscape);

		// Four or three columns on tablets and three or two on phones, the larger count in
		// landscape.
		mGridView.setNumColumns(isTablet ? (isLandscape ? 4 : 3) : (isLandscape ? 3 : 2));

		mAdapter = new IssueListAdapter(this, R.layout.issue_row, mIssueStacks);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mIssueStacks directly, so this list must hold the same
				// stacks the adapter shows.
				final IssueStack stack = mIssueStacks.get(position);

				// Type 0 is a single issue; other types open a nested list for their date range
				if (stack.type == IssueStack.TYPE_ROOT_STACK) {
					mIssue = stack.issues.get(0).issue;

					// Offline, an issue opens only if the content manager reports it as stored;
					// otherwise a toast is shown and nothing starts.
					if (!Utils.isOnline(getApplicationContext()) &&
							!mContentManager.isStoringIssue(IssuesListActivity.this, mIssue)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.unsynced_issue_but_offline_message),
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = new Intent(getApplicationContext(), AndroidPaperActivity.class);
					SettingsFile settings = SettingsFile.getInstance(getApplicationContext());
					// The reader finds its issue through the saved PageSpec, starting at page 1,
					// not through extras; onCreate reads this same setting on a new process.
					settings.setPageSpec(new PageSpec(1, mIssue));
					startActivity(intent);
					setResult(RESULT_OK);
				} else {
					Intent intent = new Intent(getApplicationContext(), IssuesListActivity.class);

					// The nested instance lists only this stack's dateFrom to dateTo range, and
					// carries the current title.
					intent.putExtra(DATE_FROM_KEY, stack.dateFrom);
					intent.putExtra(DATE_TO_KEY, stack.dateTo);
					intent.putExtra(KEY_TITLE, mTitle);

					startActivity(intent);

				}
			}
		});

		mGridView.setAdapter(mAdapter);
		findViewById(R.id.empty_list).setVisibility(View.GONE);

	}

	/**
	 * Adapter over the issue stacks; each row shows a label, a sync button and up to three stacked
	 * covers, and slides in with an animation.
	 */
	private class IssueListAdapter extends ArrayAdapter<IssueStack> {
		private List<IssueStack> mItems;

		public IssueListAdapter(Context context, int textViewResourceId, List<IssueStack> items) {
			super(context, textViewResourceId, items);
			mItems = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final IssueStack stack = mItems.get(position);
			ViewHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.issue_row, parent, false);

				holder = new ViewHolder(convertView);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (stack != null) {

				// Hidden by default; only single-issue stacks (type 0) show the sync button.
				holder.sync.setVisibility(View.INVISIBLE);

				String text = null;

				// 0 = day, 1 = month, 2 = year, 3 = decade, 4 = century
				switch (stack.type) {
					case IssueStack.TYPE_ROOT_STACK:
						holder.sync.setVisibility(View.VISIBLE);
						text = stack.issues.get(0).issue.getName();
						holder.sync.setImageResource(R.drawable.ic_action_sync_off);
						break;
					case IssueStack.TYPE_MONTH_STACK:
						StackIssue i = stack.issues.get(0);
						// i.month is used as a zero-based index into the month names, so 0 gives
						// January.
						text = new DateFormatSymbols().getMonths()[i.month] + " " + i.year;
						break;
					case IssueStack.TYPE_YEAR_STACK:
						text = Integer.toString(stack.issues.get(0).year);
						break;
					case IssueStack.TYPE_DECADE_STACK:
						i = stack.issues.get(0);

						// The label is the sum of century and decade followed by 's.
						text = Integer.toString(i.century + i.decade) + "'s";
						break;
					case IssueStack.TYPE_CENTURY_STACK:
						text = Integer.toString(stack.issues.get(0).century);
						break;
					default:
						text = "Issue";
						break;
				}

				holder.issue.setText(text);
				// prepare runs for every row with the stack's first issue, even when the button
				// stays hidden.
				holder.sync.prepare(IssuesListActivity.this, stack.issues.get(0).issue);

				List<ImageView> coverList = new ArrayList<ImageView>();

				coverList.add(holder.cover_1);
				coverList.add(holder.cover_2);
				coverList.add(holder.cover_3);

				prepareCover(stack, coverList);
				holder.sync.refreshDrawableState();

				// The row stays invisible until its animation ends. It slides up when at or below
				// the first visible position, and down otherwise, as when scrolling back up.
				convertView.setVisibility(View.INVISIBLE);
				Animation anim;

				if (mGridView.getFirstVisiblePosition() <= position) {
					anim = AnimationUtils.loadAnimation(IssuesListActivity.this, R.anim.slide_and_fade_up);
				} else {
					anim = AnimationUtils.loadAnimation(IssuesListActivity.this, R.anim.slide_and_fade_down);
				}

				final View finalConvertView = convertView;
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						finalConvertView.setVisibility(View.VISIBLE);
					}
				});

				finalConvertView.startAnimation(anim);
			}
			return convertView;
		}

		/**
		 * getView reads mItems while the count comes from the adapter's own list, which clear and
		 * addAll refill with the same stacks, so the two stay in step.
		 */
		public void updateItems(List<IssueStack> items) {
			mItems = items;

			clear();
			addAll(mItems);

			notifyDataSetChanged();
		}
	}


	/**
	 * Row views bound by ButterKnife from the issue_row layout.
	 */
	static class ViewHolder {
		TextView issue;
		SyncButton sync;
		ImageView cover_1;
		ImageView cover_2;
		ImageView cover_3;

		public ViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}


	/**
	 * Redraws the grid on each SYNC_UPDATE broadcast so the sync buttons can show the new state.
	 */
	public class IssueListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (mGridView != null) {
				mGridView.refreshDrawableState();
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mMenu != null) {
			// Returning to the list closes any search view left open.
			mMenu.findItem(R.id.action_search).collapseActionView();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("SYNC_UPDATE");

		mReceiver = new IssueListReceiver();
		// Registered here and unregistered in onPause, so sync updates only arrive while the
		// activity is in the foreground.
		registerReceiver(mReceiver, filter);

		AndroidPaperApplication.hideKeyboard(this);

		if (mGridView != null) {
			mGridView.refreshDrawableState();
		}
		// Every resume reloads the list, including the first one after onCreate.
		requestRefresh(null);
	}

	@Override
	public void onPause() {
		super.onPause();

		AndroidPaperApplication.hideKeyboard(this);
		hideLoadingMessage();

		if (mAlert != null) {
			mAlert.dismiss();
		}

		try {
			unregisterReceiver(mReceiver);
		}
		catch (IllegalArgumentException e) {
			// If there was an IllegalArgumentException thrown, then this activity did not previously have a mReceiver.
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored by onRestoreInstanceState and applied after the next load in
		// displayOfflineIssues.
		outState.putInt(SCROLL_POSITION_KEY, mGridView.getFirstVisiblePosition());
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A missing key gives 0, which still counts as a position to restore.
		mRestoreIndex = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
	}

	@Override
	public void startActivity(Intent intent) {
		// Search intents from the search view pass through here and gain the current title and
		// date range, so the search is limited to them.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			intent.putExtra(SearchActivity.KEY_TITLESEARCH, true);
			intent.putExtra(SearchActivity.KEY_TITLE, mTitle);
			intent.putExtra(SearchActivity.KEY_DATE_FROM, mDateFrom);
			intent.putExtra(SearchActivity.KEY_DATE_TO, mDateTo);
		}

		super.startActivity(intent);
	}

	/**
	 * Handle menu creation and the various action items.
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.issues_list, menu);

		// Setup the search manager
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(false);
		searchView.requestFocus();

		mMenu = menu;

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_search:
				SearchView searchView = (SearchView) item.getActionView();
				searchView.setIconified(false);
				return true;
			case android.R.id.home:
				// Up closes this instance, which returns to the parent list or settings beneath
				// it.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The view argument only controls whether the spinner is turned on; the old count is kept
	 * before clearing so the reload can tell whether anything changed.
	 */
	public void requestRefresh(View view) {
		if (view != null) {
			mSwipeContainer.setRefreshing(true);
		}
		mPreviousIssueCnt = mIssueList.size();
		mIssueList.clear();

		findViewById(R.id.empty_list).setVisibility(View.GONE);
		findIssues();
	}

	private void findIssues() {
		if (requestingTitle) {
			// In title mode this asks for the title list; handleContent then issues the real
			// issue-list request.
			mContentManager.requestContent(new TitleListKey(), this, false, this);
		} else {
			mContentManager.requestContent(new IssueListKey(mTitle), this, false, this);
		}
	}

	@Override
	public void handleContent(Object content, ContentKey key) {
		if (requestingTitle) {
			// The content is expected as a list of profiles, each mapping "titles" to a list of
			// titles.
			List<Map<String, List<Title>>> profileList = (List<Map<String, List<Title>>>) content;

			for (Map<String, List<Title>> profile : profileList) {
				List<Title> titleList = profile.get("titles");
				for (Title title : titleList) {
					if (title != null) {
						mTitle = title;
						// The break only leaves the inner loop, so mTitle ends as the first
						// non-null title of the last profile that has one.
						break;
					}
				}
			}

			if (mTitle != null) {
				// The second request comes back through handleContent with requestingTitle now
				// false, and takes the issue-list branch.
				mContentManager.requestContent(new IssueListKey(mTitle), this, false, this);
				requestingTitle = false;
				mActionBar.setTitle(mTitle.getName());
			}
		} else {
			mIssueList = (List<Issue>) content;
			displayOfflineIssues();
		}

		mSwipeContainer.setRefreshing(false);

	}

	@Override
	public void contentUnavailableForKey(ContentKey key, boolean forbidden) {
		hideLoadingMessage();
		displayOfflineIssues();
	}

	private void displayOfflineIssues() {
		// With nothing stored locally, no connection and an activity below, the list closes.
		// Processing still continues afterwards.
		if (mContentManager.listLocalIssues().isEmpty() && !Utils.isOnline(getBaseContext()) && !isTaskRoot()) {
			finish();
		}

		if (mIssueList == null || mIssueList.size() == 0) {
			mIssueList = new LinkedList<Issue>();
		}

		for (LocalIssue localIssue : mContentManager.listLocalIssues()) {

			// Issues with no pages downloaded are skipped before anything else is checked.
			if (localIssue.getNumPagesDownloaded() == 0) {
				continue;
			}

			if (Config.isShowTitleList(getApplicationContext())) {
				// With a title list shown, only local issues of the current title are merged;
				// otherwise every local issue is.
				if (localIssue.getIssue().getTitle().equals(mTitle)) {
					Issue offlineIssue = localIssue.getIssue();

					// Only fully downloaded issues not already in the list are added, with
					// duplicates judged by Issue.equals.
					if (!mIssueList.contains(offlineIssue) &&
							(localIssue.getNumPagesDownloaded() == offlineIssue.getNumPages())) {
						mIssueList.add(offlineIssue);
					}
				}
			} else {
				Issue offlineIssue = localIssue.getIssue();

				if (!mIssueList.contains(offlineIssue) &&
						(localIssue.getNumPagesDownloaded() == offlineIssue.getNumPages())) {
					mIssueList.add(offlineIssue);
				}
			}
		}

		offlineIssueSort(mIssueList);

		stackIssues();

		if (mIssueStacks.size() > 0) {
			// The adapter is refreshed only on a change, e.g. 10 issues before and 12 now triggers
			// an update even when the stack count is the same.
			if (mIssueStacks.size() != mAdapter.getCount() ||
					mIssueList.size() != mPreviousIssueCnt) {
				mAdapter.updateItems(mIssueStacks);

				mGridView.invalidateViews();
			}
		}

		if (mIssueStacks.size() == 0) {
			findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		} else {
			findViewById(R.id.empty_list).setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
		}

		if (mRestoreIndex != -1) {
			// Scrolls one past the saved first visible position.
			mGridView.smoothScrollToPosition(mRestoreIndex + 1);
			mRestoreIndex = -1;
		}

		mSwipeContainer.setRefreshing(false);

		hideLoadingMessage();
	}

	public void stackIssues() {
		List<StackIssue> stackIssues = new ArrayList<StackIssue>();

		for (Issue i : mIssueList) {
			stackIssues.add(new StackIssue(i));
		}

		// The defaults run backwards from now to 1 January 1500. They are stored in the fields, so
		// later refreshes and searches reuse them.
		if (mDateFrom == null && mDateTo == null) {
			mDateFrom = new Date();

			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.YEAR, 1500);
			cal.set(Calendar.HOUR, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);

			mDateTo = cal.getTime();
		}

		// The list is rebuilt from scratch, so mIssueStacks must be passed to the adapter
		// afterwards.
		mIssueStacks = StackerUtils.stackIssues(stackIssues, mDateFrom, mDateTo);
		issueStackSort(mIssueStacks);
	}

	private void offlineIssueSort(List<Issue> issues) {
		Collections.sort(issues, new Comparator<Issue>() {
			public int compare(final Issue i1, final Issue i2) {
				Date d1 = i1.getPublicationDate();
				Date d2 = i2.getPublicationDate();

				// Newest publication date first; ties go by ascending supplement index, then
				// ascending site id. For example, two issues of the same day with supplements 0
				// and 1 list supplement 0 first.
				int result = d2.compareTo(d1);

				if (result == 0) {
					result = i1.getSupplementIndex() - i2.getSupplementIndex();
				}

				if (result == 0) {
					result = i1.getSiteId() - i2.getSiteId();
				}
				return result;
			}

		});
	}

	private void issueStackSort(List<IssueStack> stacks) {
		Collections.sort(stacks, new Comparator<IssueStack>() {
			public int compare(final IssueStack st1, final IssueStack st2) {
				Date d1 = st1.dateFrom;
				Date d2 = st2.dateFrom;

				// A null date on the second stack counts as equal, so such stacks keep their
				// relative order.
				if (d2 == null) {
					return 0;
				}

				return d2.compareTo(d1);
			}

		});
	}

	/**
	 * Cover slots are filled from the end of the stack: cover_1 gets the last issue, cover_2 the
	 * second last and cover_3 the third last. Rotations run 360, 350 and 340 degrees. With two
	 * issues, cover_3 is hidden.
	 */
	private void prepareCover(IssueStack stack, List<ImageView> coverList) {
		int rotation = 360;
		final String localStorePrefix = "localstore:";

		List<StackIssue> issues = stack != null ? stack.issues : null;

		if (issues != null) {

			for (ImageView cover : coverList) {

				Issue issue = ((issues.size() - 1) < coverList.indexOf(cover)) ? null :
						issues.get(issues.size() - 1 - coverList.indexOf(cover)).issue;

				String url;
				if (issue != null) {
					// Without credentials the cover cannot be loaded and is hidden, so a reused row
					// shows no cover of another stack.
					if (mCredentials != null) {
						boolean available = false;
						PageSpec pageSpec = new PageSpec(1, issue);
						// The image is taken from page 1 of the issue.
						ImageSpec imageSpec = new ImageSpec(pageSpec, 1, 0, 1, "");

						if (mLocalStore != null) {
							available = mContentManager.isKeyAvailableLocally(imageSpec, this);
						}

						if (available) {
							// A locally stored image is loaded from its local-store path with the
							// localStorePrefix; otherwise the site URL is built from the
							// credentials.
							url = localStorePrefix + mLocalStore.fullPathForFilename(mLocalStore.filenameForKey(imageSpec));
						} else {
							url = imageSpec.getURLForSite(mCredentials, mConnectionManager);
						}

						cover.setVisibility(View.VISIBLE);
						getPicassoInstance().load(url).rotate(rotation).into(cover);
					} else {
						cover.setVisibility(View.INVISIBLE);
					}
				} else {

					cover.setVisibility(View.INVISIBLE);

				}

				rotation -= 10;
			}
		} else {
			// A null stack shows the placeholder cover in all three slots, with the same
			// rotations.
			for (ImageView cover : coverList) {

				getPicassoInstance().load(R.drawable.cover).rotate(rotation).into(cover);

				rotation -= 10;
			}
		}
	}

	public void showLoadingMessage() {
		if (mPageLoadStub == null) {
			// The stub is inflated only once; later calls reuse the inflated view held in
			// mPageLoadStub.
			ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
			if (stub != null) {
				mPageLoadStub = stub.inflate();
			}
		}

		if (mPageLoadStub != null) {
			mPageLoadStub.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hide a loading wheel that has been displayed with showLoadingMessage().
	 */
	public void hideLoadingMessage() {
		if (mPageLoadStub != null) {
			mPageLoadStub.setVisibility(View.INVISIBLE);
		}
	}

}
