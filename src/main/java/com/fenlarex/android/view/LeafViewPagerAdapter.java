/*
 * Turns an Issue into pager items. setIssue keeps the pages that can be shown now: each
 * full-access page gets its own position, and each run of consecutive restricted pages folds into
 * one preview position. getItem then builds a LeafViewPagerItem or a PreviewLeafViewPagerItem for
 * a position. mPageSpecList holds one PageSpec per kept page, mPageMaps maps each kept page to its
 * pager position, and mDisplayablePages holds one entry per position. setIssue must run before the
 * pager asks for a count or items.
 */
package com.fenlarex.android.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.fenlarex.android.Utils;
import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.androidpaper.Bookmark.BookmarkManager;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LeafViewPagerAdapter extends FragmentStatePagerAdapter
{
	private Issue mIssue;
	private List<PageSpec> mPageSpecList;
	private List<Issue.PageRange> mRanges;
	/**
	 * The share of the pager width one page takes, 1 divided by the layout count given to
	 * setPageLayoutCount.
	 */
	private float mPageWidth = 1.0f;

	private int mNumOfDisplayablePages = 0;

	/**
	 * One pager position. position is the mPageSpecList index of its first page, and rangeIndex
	 * numbers restricted runs from 0.
	 */
	public class DisplayablePage
	{
		boolean isRestricted;
		int position;
		int rangeIndex;
	}

	/**
	 * One kept page: the pager position that shows it, its index in mPageSpecList and its page
	 * number.
	 */
	public class PageMap
	{
		int position;
		int pageSpecIdx;
		int page;
	}

	private List<PageMap> mPageMaps;
	private List<DisplayablePage> mDisplayablePages;

	public int mPreviewPage = -1;

	/**
	 * Carousel selections from setPreviewPage, keyed by pager position. getItem or instantiateItem
	 * uses each one once and then removes it.
	 */
	public Map<Integer, Integer> mPreviewSelection = new HashMap<>();

	public SparseArray<Fragment> registeredFragments = new SparseArray<>();

	private int mOldItem;

	public LeafViewPagerAdapter(FragmentManager fm)
	{
		super(fm);

	}

	@Override
	public float getPageWidth(int position)
	{
		// The first position, the last one when the count is even, restricted previews, and issues
		// read offline without every page downloaded all take the full width; only the remaining
		// positions use mPageWidth. Each call that gets past the early checks looks the local
		// issue up again.
		if (position <= 0)
		{
			return 1f;
		}
		if (position == getCount() - 1)
		{
			if (getCount() % 2 == 0)
			{
				return 1f;
			}

		}
		if (mDisplayablePages.get(position).isRestricted)
		{
			return 1f;
		}

		ContentManager cm = ContentManagerFactory.getContentManager();
		LocalIssue issue = null;
		try
		{
			issue = cm.retrieveLocalIssue(mIssue, false, AndroidPaperApplication.getPaperContext());
		}
		catch (NoExternalStorageException e)
		{
			e.printStackTrace();
		}
		if (!Utils.isOnline(AndroidPaperApplication.getPaperContext())
				&& (issue == null || issue.getNumPagesDownloaded() != mIssue.getNumPages()))
		{
			return 1f;
		}
		return mPageWidth;
	}

	public int getPageLayoutCount()
	{
		// With a layout count of 2, mPageWidth is 0.5, and this gives back 2.
		return (int) (1.0f / mPageWidth);
	}

	@Override
	public Fragment getItem(int position)
	{
		if (mDisplayablePages.get(position).isRestricted)
		{
			if (mPreviewSelection.containsKey(position))
			{
				mPreviewPage = mPreviewSelection.get(position);
				mPreviewSelection.remove(position);
			}
			else
			{
				mPreviewPage = mPageMaps.get(mDisplayablePages.get(position).position).page;

				// By default the preview opens on the first page of its run. When the pager came
				// from a higher position, it opens on the run's last page instead, the page just
				// before the next position's first page. With pages 3 to 5 restricted at position
				// 2 and page 6 at position 3, coming back from position 3 shows page 5.
				if (mOldItem > position)
					mPreviewPage = mPageMaps.get(mDisplayablePages.get(position + 1).position - 1).page;

				if (mOldItem < position)
					mPreviewPage = mPageMaps.get(mDisplayablePages.get(position).position).page;
			}

			PageSpec previewSpec = new PageSpec(mPreviewPage, mIssue);
			mOldItem = position;
			return PreviewLeafViewPagerItem.newInstance(previewSpec, position);

		}
		else
		{
			mOldItem = position;
			return LeafViewPagerItem.newInstance(mPageSpecList.get(mDisplayablePages.get(position).position));
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// FragmentStatePagerAdapter returns a fragment it still holds without calling getItem, so
		// a pending selection is applied here to that fragment's carousel too.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		registeredFragments.put(position, fragment);
		if (mDisplayablePages.get(position).isRestricted)
		{
			if (mPreviewSelection.containsKey(position))
			{
				mPreviewPage = mPreviewSelection.get(position);
				PreviewLeafViewPagerItem item = ((PreviewLeafViewPagerItem) fragment);
				if (item.mCarousel != null)
				{
					item.mCarousel.setSelection(mPreviewPage);
				}
				mPreviewSelection.remove(position);
			}
		}
		mOldItem = position;
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	public Fragment getRegisteredFragment(int position)
	{
		return registeredFragments.get(position);
	}

	@Override
	public int getItemPosition(Object object)
	{
		// POSITION_NONE makes every notifyDataSetChanged recreate all fragments, so positions
		// rebuilt by a later setIssue are never matched to old fragments.
		return POSITION_NONE;
	}

	@Override
	public int getCount()
	{
		return mDisplayablePages.size();
	}

	public void setPageLayoutCount(int count)
	{
		mPageWidth = (float) (1.0 / (float) count);
	}

	public void setIssue(Issue issue)
	{
		mIssue = issue;
		mRanges = issue.getFullAccessPageRanges();
		int pageCount = issue.getNumPages();
		mPageSpecList = new LinkedList<PageSpec>();
		mPageMaps = new LinkedList<PageMap>();
		mDisplayablePages = new LinkedList<DisplayablePage>();
		mOldItem = 0;

		ContentManager cm = ContentManagerFactory.getContentManager();
		BookmarkManager manager = new BookmarkManager();
		LocalIssue localIssue = null;
		try
		{
			localIssue = cm.retrieveLocalIssue(issue, false, AndroidPaperApplication.getPaperContext());
		}
		catch (NoExternalStorageException e)
		{
			e.printStackTrace();
		}
		boolean inRange = false;
		int rangeCount = -1;

		mNumOfDisplayablePages = 0;

		// Example: online, with pages 1 and 2 full-access, 3 to 5 restricted and 6 full-access,
		// positions 0 and 1 show pages 1 and 2, position 2 is one preview for pages 3 to 5, and
		// position 3 shows page 6.
		for (int i = 0; i < pageCount; i++)
		{
			// pages are available when online, when fully downloaded, or when bookmarked
			if (Utils.isOnline(AndroidPaperApplication.getPaperContext())
					|| (localIssue != null && localIssue.getNumPagesDownloaded() == issue.getNumPages())
					|| manager.isBookmarked(issue, i + 1))
			{
				if (issue.isFullAccessGrantedForPage(i + 1))
				{
					DisplayablePage item = new DisplayablePage();
					item.isRestricted = false;
					item.position = mPageSpecList.size();
					mDisplayablePages.add(item);
					mNumOfDisplayablePages++;
					// A full-access page ends any restricted run, so the next restricted page
					// starts a new preview position.
					inRange = false;

				}
				else
				{
					if (!inRange)
					{
						inRange = true;
						DisplayablePage item = new DisplayablePage();
						item.isRestricted = true;
						item.position = mPageSpecList.size();
						rangeCount++;
						item.rangeIndex = rangeCount;
						mDisplayablePages.add(item);
						mNumOfDisplayablePages++;
					}

				}

				// Every kept page, restricted or not, gets a PageSpec and a PageMap pointing at
				// the latest position, so mPageMaps and mPageSpecList stay aligned index for
				// index.
				PageSpec pageSpec = new PageSpec(i + 1, issue);
				mPageSpecList.add(pageSpec);
				PageMap map = new PageMap();
				map.position = mNumOfDisplayablePages - 1;
				map.pageSpecIdx = mPageSpecList.size() - 1;
				map.page = pageSpec.getPage();
				mPageMaps.add(map);
			}
		}

	}

	public boolean checkIssueSizeChanged(Issue issue)
	{
		int pageCount = issue.getNumPages();

		ContentManager cm = ContentManagerFactory.getContentManager();
		BookmarkManager manager = new BookmarkManager();
		LocalIssue localIssue = null;
		try
		{
			localIssue = cm.retrieveLocalIssue(issue, false, AndroidPaperApplication.getPaperContext());
		}
		catch (NoExternalStorageException e)
		{
			e.printStackTrace();
		}
		int itemCountForIssue = 0;

		for (int i = 0; i < pageCount; i++)
		{
			if (Utils.isOnline(AndroidPaperApplication.getPaperContext())
					|| (localIssue != null && localIssue.getNumPagesDownloaded() == issue.getNumPages())
					|| manager.isBookmarked(issue, i + 1))
			{
				itemCountForIssue++;
			}
		}

		// Counts the pages that pass the same availability test as setIssue and compares the count
		// with the pages kept then. A change in connectivity, downloads or bookmarks since then
		// shows up as true.
		return mPageSpecList.size() != itemCountForIssue;
	}

	public int getPage(int position)
	{
		// Returns the first kept page at this position, which for a preview is the first page of
		// its run, or -1 when no page maps there.
		if (mPageMaps.size() > position)
		{
			for (int i = 0; i < mPageMaps.size(); i++)
			{
				if (mPageMaps.get(i).position == position)
				{
					return mPageMaps.get(i).page;
				}
			}
		}
		return -1;
	}

	public int getPositionFromPage(int page)
	{
		// Gives -1 for pages that setIssue left out, such as unbookmarked pages while offline.
		for (int i = 0; i < mPageMaps.size(); i++)
		{
			if (mPageMaps.get(i).page == page)
			{
				return mPageMaps.get(i).position;
			}
		}
		return -1;
	}

	public int getPageSpecIndexFromPage(int page)
	{
		// The argument is used as a pager position into mDisplayablePages.
		return mDisplayablePages.get(page).position;
	}

	public List<PageSpec> getItems()
	{
		return mPageSpecList;
	}

	public void setPreviewPage(int position, int page)
	{
		// The first request for a position stands until an item consumes it; later requests for
		// that position are ignored.
		if (!mPreviewSelection.containsKey(position))
		{
			mPreviewSelection.put(position, page);
		}
	}

	public boolean isItemRestricted(int position)
	{
		// Before setIssue, or past the last position, a position counts as restricted.
		if (mDisplayablePages == null)
			return true;
		if (position >= mDisplayablePages.size())
			return true;
		return mDisplayablePages.get(position).isRestricted;
	}

}
