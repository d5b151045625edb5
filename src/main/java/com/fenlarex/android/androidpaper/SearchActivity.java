/*
 * Runs a text search from an ACTION_SEARCH intent and lists the hits. The search covers either a
 * whole title, optionally limited by a date range, or only the issue of the page spec the
 * application holds. handleIntent copies the intent extras into fields, and doSearch sends a
 * SearchSpec to the content manager and shows a progress dialog. The content manager then calls
 * handleContent with the results, which fills mResults and binds SearchAdapter. mResults, mTitle,
 * mIssue and mQuery are shared with the click handlers: tapping a row opens that page in the
 * reader, and tapping the header bookmarks every result.
 */
package com.fenlarex.android.androidpaper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.Utils;
import com.fenlarex.android.androidpaper.Bookmark.BookmarkManager;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SearchResult;
import com.fenlarex.android.services.contentmanager.SearchSpec;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SearchActivity extends ServicesActivity implements ContentConsumer  {
	
	/**
	 * Built by handleContent with one item per result, in the order received; it stays null until
	 * then, and both the row click listener and the bookmark header read it.
	 */
	private List<SearchListItem> mResults;
	/**
	 * True searches all issues of mTitle; false searches only the issue of the application's
	 * current page spec.
	 */
	private boolean mTitleSearch;
	private Title mTitle;
	private Issue mIssue;
	private Date mDateFrom;
	private Date mDateTo;
	private String mQuery;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
	
	/**
	 * Created by doSearch and dismissed in handleContent, in contentUnavailableForKey or in
	 * onDestroy.
	 */
	private ProgressDialog mProgressDialog;
	/** The bookmark header of the results shown; a later search's results replace it. */
	private View mHeader;
	
	/**
	 * Intent extra keys read by handleIntent; the date extras are applied only to title searches,
	 * and only when both are present.
	 */
	public static final String KEY_TITLE = "SearchActivity.title";
	public static final String KEY_TITLESEARCH = "SearchActivity.titlesearch";
	public static final String KEY_ISSUE = "SearchActivity.issue";
	public static final String KEY_DATE_FROM = "SearchActivity.date_from";
	public static final String KEY_DATE_TO = "SearchActivity.date_to";
	
	/** List view to show search results */
	private ListView mListView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.search);
        
    	ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.search_activity_title);
        
        // Runs the search for the launching intent; a later search sent to this same instance
        // arrives through onNewIntent instead.
        handleIntent(getIntent());
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
			// Up in the action bar simply finishes this screen and returns to whatever is below
			// it.
			case android.R.id.home:
				this.finish();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		// Reached only from the home case, which marks the selection as consumed.
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Repeats the whole search with the new extras, overwriting the fields set by the previous
		// intent.
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
        // Any other action leaves the fields as they were and starts no search.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			/* get parameters from the search dialog or the widget */
			mTitle = (Title) intent.getParcelableExtra(KEY_TITLE);
			mTitleSearch = intent.getBooleanExtra(KEY_TITLESEARCH, false);
			mQuery = intent.getStringExtra(SearchManager.QUERY);
			mDateFrom = (Date)intent.getSerializableExtra(KEY_DATE_FROM);
			mDateTo = (Date)intent.getSerializableExtra(KEY_DATE_TO);
			// The query extra is required, because trim is called on it unconditionally; trimming
			// also lets the clear command match with surrounding spaces.
			mQuery = mQuery.trim();
			
			doSearch();
        }
	}

	private void doSearch() {

		/* special query that clears the synced issues */
		if (mQuery.equals("cmdclear")) {
			try {
				// A missing external storage is ignored, and the toast and finish happen either
				// way.
				mLocalStore.removeAll(this);
			} catch (NoExternalStorageException e) {
			}
			Toast.makeText(this, "Removing synced issues", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		
		// When offline, no request is sent and the activity closes, so the list and its listener
		// below are never set up.
		if(!Utils.isOnline(this)){
			Toast.makeText(this, getString(R.string.error_no_internet_connection), Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}

		ContentManager contentManager = ContentManagerFactory.getContentManager();
		SearchSpec searchSpec;
		
		if(mTitleSearch){

			// Passing no issue makes the spec cover every issue of mTitle.
			searchSpec = new SearchSpec(mQuery, mTitle, null);

			/* set date range only for ulimate search (title search) */
			if (mDateFrom != null && mDateTo != null) {
				searchSpec.setDateFrom(mDateFrom);
				searchSpec.setDateTo(mDateTo);
			}
			
			// This activity is both the context and the ContentConsumer that receives
			// handleContent or contentUnavailableForKey.
			contentManager.requestContent(searchSpec, this, false, this);
		}else{
			// Takes the issue currently being read from the application's page spec and keeps it
			// in mIssue for the bookmark name.
			mIssue = AndroidPaperApplication.getPageSpec(this).getIssue();
			searchSpec = new SearchSpec(mQuery, mIssue.getTitle(), mIssue);
			contentManager.requestContent(searchSpec, this, false, this);
		}

		mProgressDialog = ProgressDialog.show(SearchActivity.this, "", getText(R.string.search_searching), true);

        mListView = (ListView) findViewById(R.id.search_listview_id);
        mListView.setTextFilterEnabled(true);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// List positions count the bookmark header that handleContent adds, so one header
            	// view is subtracted: position 1 maps to mResults index 0.
            	SearchListItem item = mResults.get(position - mListView.getHeaderViewsCount()); 
            	
            	// Saving the chosen page and issue in settings is what makes the reader open at
            	// that page; the query goes along as an extra.
            	SettingsFile.getInstance(getApplicationContext()).setPageSpec(new PageSpec(item.getPage(), item.getIssue()));
            	
            	Intent intent = new Intent(SearchActivity.this, AndroidPaperActivity.class);
            	intent.putExtra("AndroidPaperActivity.search", mQuery);
            	// REORDER_TO_FRONT brings an existing reader forward instead of stacking a new
            	// one, and the -1 request code asks for no result.
            	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			SearchActivity.this.startActivityIfNeeded(intent, -1);
            	
                SearchActivity.this.finish();
            }
        });
	}
	
	@Override
	public void contentUnavailableForKey(ContentKey key, boolean authenticationFailure) {
		mProgressDialog.dismiss();
		Context context = getApplicationContext();

		// An authentication failure shows only the forbidden message; any other failure always
		// shows the generic message, preceded by the no-connection message when offline.
		if (authenticationFailure){
			Toast.makeText(context, getString(R.string.error_forbidden), Toast.LENGTH_SHORT).show();
		} else {
			if(!Utils.isOnline(context)){
				Toast.makeText(context, getString(R.string.error_no_internet_connection), Toast.LENGTH_SHORT).show();
			}
			Toast.makeText(context, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleContent(Object content, ContentKey key) {

		mProgressDialog.dismiss();
		
		// The unchecked cast assumes that content for a SearchSpec is a list of SearchResult.
		List<SearchResult> results = (List<SearchResult>) content;
		mResults = new LinkedList<SearchListItem>();
		for(SearchResult searchResult: results)
		{
			mResults.add(new SearchListItem(searchResult));
		}
		
		/* show alert and exit if empty */
		if(mResults.size() == 0) {
			// The dialog cannot be cancelled, so its OK button is the only way out, and it always
			// finishes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.error_no_search_results))
			       .setCancelable(false)
			       .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   /* notify caller that there were no results */
			        	   SearchActivity.this.setResult(RESULT_CANCELED);
			               SearchActivity.this.finish();
			               dialog.cancel();
			           }
			       });
			builder.create().show();
		} else {
			final View header = View.inflate(this, R.layout.search_add_bookmarks, null);
			// The header is added before setAdapter, since before KitKat addHeaderView throws once
			// an adapter is set. A search sent again through onNewIntent drops the earlier header.
			mListView.removeHeaderView(mHeader);
			mHeader = header;
			mListView.addHeaderView(header);
			
			// The adapter shares mResults, so adapter positions equal list indices, while row
			// clicks must still skip the header.
			mListView.setAdapter(new SearchAdapter(this, R.layout.search_row, mResults));
			
			View.OnClickListener onClickListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					BookmarkManager bookmarkManager = new BookmarkManager();
					
					String name = "";
					
					if(mTitleSearch) {
						// For a title named Weekly and the query tax this gives "Weekly", a line
						// break, then " (tax)"; the issue form puts the issue name on a middle
						// line.
						name = mTitle.getName() + "\n (" + mQuery + ")";
					} else {
						name = mIssue.getTitle().getName() + "\n" + mIssue.getName() + "\n (" + mQuery + ")";
					}
					
					// Every current result is bookmarked under this one name.
					bookmarkManager.bookmarkSearch(name, mResults);

					Toast.makeText(getApplicationContext(), getString(R.string.search_bookmarks_added), Toast.LENGTH_SHORT).show();
					
					// Removing the header means the same search cannot be bookmarked twice from
					// this screen.
					mListView.removeHeaderView(header);
				}
			};

			header.setOnClickListener(onClickListener);
		}
	}
	
	/**
	 * Binds mResults to search_row views, reusing recycled row views through their ViewHolder
	 * tags.
	 */
	protected class SearchAdapter extends ArrayAdapter<SearchListItem> {

		private List<SearchListItem> items;

		public SearchAdapter(Context context, int textViewResourceId, List<SearchListItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder viewHolder;
			// A row is inflated and given a new holder only when no recycled view is passed in.
			if (v == null) {
				LayoutInflater vi = getLayoutInflater();
				v = vi.inflate(R.layout.search_row, null);
				viewHolder = new ViewHolder(v);
				v.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) v.getTag();
			}

			// position here is an adapter position, which the ListView has already adjusted for
			// the header.
			SearchListItem item = items.get(position);
			if (item != null) {
				Issue issue = item.getIssue();
				
				prepareCover(issue, item.getPage(), viewHolder.cover_1);

				if (viewHolder.title != null) {
					viewHolder.title.setText(item.getIssueTitle());         	
				}

				if(viewHolder.name != null){
					viewHolder.name.setText(item.getIssueName());         	
				}
				
				if(viewHolder.page != null){
					viewHolder.page.setText(Integer.toString(item.getPage()));         	
				}
				
				if(viewHolder.extract != null){
					// The extract is rendered as HTML after strong tags are changed to b, so the
					// highlighted terms appear bold.
					viewHolder.extract.setText(Html.fromHtml(filterExtract (item.getExtract())));
				}
			}
			v.setTag(viewHolder);
			return v;
		}

		/**
		 * Holds the row's child views, which ButterKnife.inject fills by their layout ids.
		 */
		class ViewHolder{

			@InjectView(R.id.row_cover_1) ImageView cover_1;
			@InjectView(R.id.search_issue_title) TextView title;
			@InjectView(R.id.search_issue_name) TextView name;
			@InjectView(R.id.search_page_number) TextView page;
			@InjectView(R.id.search_extract) TextView extract;

			public ViewHolder(View view) {
				ButterKnife.inject(this, view);
			}

		}

	}

	/**
	 * A null issue gets the bundled cover drawable. Otherwise a thumbnail of the given page is
	 * loaded, but only when credentials exist; it comes from the local store when the key is
	 * stored there and from the site URL when it is not.
	 */
	private void prepareCover(Issue issue, int page, ImageView coverView){
		
		if(issue != null){
			 // Without credentials the view is left unchanged.
			 if(mCredentials != null){
				 ImageSpec imageSpec = new ImageSpec(new PageSpec(page, issue), 1, 0, 1, "");
				 
				 String url;
				 
				 // A local lookup is tried only when a local store exists; the path is then given
				 // the localstore: prefix instead of a network URL.
				 boolean local = (mLocalStore != null && mContentManager.isKeyAvailableLocally(imageSpec, this));
				 
				 if (local) {
					 url = "localstore:" + mLocalStore.fullPathForFilename(mLocalStore.filenameForKey(imageSpec)); 
				 } else {
					 url = imageSpec.getURLForSite(mCredentials, mConnectionManager);
				 }
				 
				 getPicassoInstance().load(url).into(coverView);
			 }
		} else {
			getPicassoInstance().load(R.drawable.cover).into(coverView);
		}
	}

	/**
	 * Read-only wrapper around one SearchResult whose getters reach into its page spec;
	 * getIssueTitle, getIssueName and toString need a non-null issue.
	 */
	public static class SearchListItem {
		
		private final SearchResult mSearchResult;

		SearchListItem(SearchResult searchResult)
		{
			mSearchResult = searchResult;
		}	

		public Issue getIssue() {
			return mSearchResult.getPageSpec().getIssue();
		}

		public int getPage()
		{
			return mSearchResult.getPageSpec().getPage();
		}

		public String getExtract()
		{
			return mSearchResult.getExtract();
		}

		public String getIssueTitle()
		{
			return mSearchResult.getPageSpec().getIssue().getTitle().getName();
		}

		public String getIssueName()
		{
			return mSearchResult.getPageSpec().getIssue().getName();
		}

		@Override
		public String toString() {
			// Produces something like "Weekly/Issue 4/12" followed by the extract on a new line,
			// using the page label rather than the page number.
			return mSearchResult.getPageSpec().getIssue().getTitle().getName() + "/" + mSearchResult.getPageSpec().getIssue().getName() + "/" + mSearchResult.getPageLabel() + "\n" + mSearchResult.getExtract();
		}

	}

	/**
	 * Only the exact lowercase tags are replaced, and extract must not be null.
	 */
	public String filterExtract(String extract){
		extract = extract.replace("<strong>", "<b>");
		extract = extract.replace("</strong>", "</b>");
		return extract;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Dismisses the dialog if the activity is destroyed while a search is still running.
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
}
