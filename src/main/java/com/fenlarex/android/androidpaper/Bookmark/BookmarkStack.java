/*
 * A titled group of bookmarks tagged by type as a single or a search stack. compareTo orders
 * stacks by time_stamp, earliest first, so sorting puts the oldest stack first.
 */
package com.fenlarex.android.androidpaper.Bookmark;

import com.fenlarex.android.androidpaper.db.Bookmark;

import java.util.List;

public class BookmarkStack implements Comparable {
	
	public static final int TYPE_SINGLE_STACK = 0;
	public static final int TYPE_SEARCH_STACK = 1;
	
	public int id;
	
	public List<Bookmark> bookmarks;
	public String title;
	public Long time_stamp;
	
	public int type;
	
	@Override
	public int compareTo(Object other) {
		if(this.time_stamp > ((BookmarkStack)other).time_stamp) return 1;
		else if(this.time_stamp < ((BookmarkStack)other).time_stamp) return -1;
		else return 0;
	}
	

}
