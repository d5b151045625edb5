/*
 * Stores and queries page bookmarks in SQLite through the Bookmark record class, keyed by issue
 * site id, title site id and page number. Each method gets a database from the application's
 * helper, a readable one for queries and a writable one for changes, and builds its WHERE clause
 * with values escaped through quote. Failures are printed as stack traces and reported by
 * returning false or null rather than thrown. Adding a bookmark, whether for one page or for each
 * search result, also asks the local store to keep that page once the row is saved. Search
 * bookmarks carry is_search and a search title, which deleteBookmark(Issue, int) uses to leave
 * them alone.
 */
package com.fenlarex.android.androidpaper.Bookmark;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.androidpaper.R;
import com.fenlarex.android.androidpaper.SearchActivity;
import com.fenlarex.android.androidpaper.db.Bookmark;
import com.fenlarex.android.db.DatabaseException;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.List;

public class BookmarkManager {
	@SuppressWarnings("unused")
	private static String TAG = BookmarkManager.class.getCanonicalName();
	
	

	/**
	 * Counts matching rows of either kind, search bookmarks included, since the clause does not
	 * filter on is_search; any count above zero means bookmarked.
	 */
	public boolean isBookmarked(Issue issue, int pageNum) {
		
	    SQLiteDatabase db = AndroidPaperApplication.getDBHelperInstance().getReadableDatabase();
	    
	    Bookmark bm = new Bookmark();
	    int i = bm.countWhere(db, "issue_site_id=" + quote(issue.getSiteId()) + " AND " +
        "title_site_id=" + quote(issue.getTitle().getSiteId()) + " AND " +
        "page_number='" + pageNum + "'");
	    
	    if(i != 0) return true;
	    else return false;
	    
	    
	}

	/**
	 * String.valueOf turns null into "null"; sqlEscapeString wraps the text in single quotes and
	 * doubles inner quotes, so O'Neil becomes 'O''Neil' and cannot end the literal early.
	 */
	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	
	public boolean addBookmark(Issue issue, int page) {
		SQLiteDatabase db = AndroidPaperApplication.getDBHelperInstance().getWritableDatabase();
		
		// Three display lines: if page_text reads "Page", page 3 of issue "Monday" in title
		// "Times" gives "Page 3", "Monday", "Times".
		String title_text = AndroidPaperApplication.getPaperContext().getString(R.string.page_text) + " " +
                            page + "\n" + issue.getName() + "\n" + issue.getTitle().getName();
		
		Bookmark bookmark = new Bookmark();
		
		bookmark.issue_site_id = issue.getSiteId();
		bookmark.title_site_id = issue.getTitle().getSiteId();
		// getIssue later reads this issue string back through Issue.fromPersistedString.
		bookmark.issue = StringDecoder.stringFromIssue(issue);
		bookmark.title = StringDecoder.stringFromTitle(issue.getTitle());
		bookmark.page_number = page;
		bookmark.is_search = false;
		bookmark.time_stamp = System.currentTimeMillis();
		bookmark.title_text = title_text;
		
		try {
			long id = bookmark.save(db);
			// Only a positive row id counts as saved; a zero or negative id, or a
			// DatabaseException, returns false and stores no page.
			if(id > 0) {
				try {
					AndroidPaperApplication.getLocalStore().storePage(issue, page);
				} catch (NoExternalStorageException e) {
					e.printStackTrace();
				}
				// the bookmark is saved even if the page could not be stored locally
				return true;
			}	
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		return false;
	}


	
	/**
	 * Returns whatever delete reports; a DatabaseException is printed and gives false.
	 */
	public boolean deleteBookmark(Bookmark bookmark) {
		
		SQLiteDatabase db = AndroidPaperApplication.getDBHelperInstance().getWritableDatabase();
		
		try {
			if(bookmark.delete(db)) {
				return true; 
			}
		} catch (DatabaseException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	public boolean deleteBookmark(Issue issue, int pageNum) {
		SQLiteDatabase db = AndroidPaperApplication.getDBHelperInstance().getWritableDatabase();
		
		Bookmark bm = new Bookmark();
		
		try {
			// only the page's own bookmark, never a row of a search bookmark
			List<Bookmark> results = bm.selectWhere(db, "issue_site_id=" + quote(issue.getSiteId()) + " AND " +
														"title_site_id=" + quote(issue.getTitle().getSiteId()) + " AND " +
														"page_number='" + pageNum + "' AND is_search=0");
			// When several single bookmarks match, only the first returned row is deleted.
			if(!results.isEmpty()) {
				if(results.get(0).delete(db)) return true;
			}
		} catch (DatabaseException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		
		return false;
	}



	/**
	 * Returns null, not an empty list, when the select fails, so callers must check for null.
	 */
	public List<Bookmark> getAllBookmarks() {
		SQLiteDatabase db = AndroidPaperApplication.getDBHelperInstance().getReadableDatabase();
		Bookmark bookmarks = new Bookmark();
		try {
			return bookmarks.selectAll(db);
		} catch (DatabaseException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Counts bookmarks of both kinds for the title; true if any exists.
	 */
	public boolean hasTitle(Title title) {
		SQLiteDatabase db = AndroidPaperApplication.getDBHelperInstance().getReadableDatabase();

		Bookmark bm = new Bookmark();
		int c = bm.countWhere(db, "title_site_id=" + quote(title.getSiteId()));
		if(c != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * A null bookmark gives null instead of throwing.
	 */
	public Issue getIssue(Bookmark bookmark) {
		if(bookmark != null)
			return Issue.fromPersistedString(bookmark.issue);
		return null;
	}

	/**
	 * Writes one search bookmark per result item and returns nothing; a failed save is printed and
	 * the loop goes on, so a search can end up only partly saved.
	 */
	public void bookmarkSearch(String search_title, List<SearchActivity.SearchListItem> results) {
		SQLiteDatabase db = AndroidPaperApplication.getDBHelperInstance().getWritableDatabase();
		
		// all bookmarks of one search share the same time stamp
		Long timeStamp = System.currentTimeMillis();
		
		String name;
		
		for(SearchActivity.SearchListItem item: results) {
			Issue issue = item.getIssue();
				
				name = AndroidPaperApplication.getPaperContext().getString(R.string.page_text) + " " +
							 item.getPage() + "\n" + issue.getName() + "\n" + issue.getTitle().getName();
				
				Bookmark bookmark = new Bookmark();
				
				bookmark.issue_site_id = issue.getSiteId();
				bookmark.title_site_id = issue.getTitle().getSiteId();
				bookmark.issue = StringDecoder.stringFromIssue(issue);
				bookmark.title = StringDecoder.stringFromTitle(issue.getTitle());
				bookmark.page_number = item.getPage();
				bookmark.title_text = name;
				bookmark.time_stamp = timeStamp;
				bookmark.is_search = true;
				bookmark.search_title = search_title;
				
				try {
					long id = bookmark.save(db);
					// As in addBookmark, the page is stored locally only for rows that saved with
					// a positive id.
					if(id > 0L) {
						try {
							AndroidPaperApplication.getLocalStore().storePage(issue, item.getPage());
						} catch (NoExternalStorageException e) {
							e.printStackTrace();
						}
					}
				} catch (DatabaseException e) {
					e.printStackTrace();
				}
		}
		
		
	}
}
