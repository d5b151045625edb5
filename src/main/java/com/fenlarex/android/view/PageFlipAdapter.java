/*
 * Turns a flat list of page specs into two-sided flip frames, pairing the page at index 2n as the
 * front and index 2n+1 as the back of item n. An odd-length list yields a final item whose back is
 * left blank.
 */
package com.fenlarex.android.view;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.services.contentmanager.PageSpec;

import java.util.List;

public class PageFlipAdapter extends BaseAdapter {
	
	private int mCount=0;

	public List<PageSpec> mPageSpecList;
	
	/**
	 * The count is the list size halved and rounded up: 5 pages give 5/2 = 2, plus 1 for the
	 * remainder, so 3 items.
	 */
	public PageFlipAdapter(List<PageSpec> specList) {
		mPageSpecList = specList;
		mCount = mPageSpecList.size()/2;
		if ((mPageSpecList.size()%2) != 0) {
			mCount++;
		}
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int pos) {
		// Returns the front page of the pair at this position.
		return mPageSpecList.get(pos*2);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		PageFlipFrame frame;
		if (view == null) {
			frame = new PageFlipFrame(AndroidPaperApplication.getPaperContext());
		} else {
			frame = (PageFlipFrame)view;
		}
		// Frames are recycled, so both sides are set again on every call.
		frame.setFront(mPageSpecList.get(pos*2));
		// handle odd number of pages here...
		if ((pos == mCount-1) && (mPageSpecList.size()%2 !=0)) {
			// For an odd number of pages, show a last blank page.
			frame.setBackgroundColor(Color.WHITE);
			((ImageView) frame.getChildAt(1)).setImageDrawable(null); // the back image, left from a recycled pair
		} else {
			// Position pos covers list indices pos*2 and pos*2+1; for example, position 1 shows
			// the pages at indices 2 and 3.
			frame.setBack(mPageSpecList.get(pos*2+1));
		}
		
		return frame;
	}

	public void setItems(List<PageSpec> specList) {
		mPageSpecList = specList;

		mCount = mPageSpecList.size()/2;
		if (mPageSpecList.size() % 2 != 0) {
			mCount++;
		}
		// Recomputed the same way as in the constructor before notifying, so observers see the new
		// count.
		notifyDataSetChanged();
	}

}
