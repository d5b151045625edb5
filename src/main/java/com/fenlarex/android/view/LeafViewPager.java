/*
 * A pager for issue pages. It tells the activity about every touch before the usual paging logic
 * runs, and it reports carousels inside pages as able to scroll. While mDisallowScrolling is set,
 * it reports every view as able to scroll.
 */
package com.fenlarex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenlarex.android.androidpaper.AndroidPaperActivity;
import com.fenlarex.android.view.carousel.Carousel;

public class LeafViewPager extends EEViewPager
{

	public static final int LEFT = 0, RIGHT = 1;

	public boolean mDisallowScrolling = false;

	public LeafViewPager(Context context)
	{
		super(context);
	}

	public LeafViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		AndroidPaperActivity.getInstance().handleTouch();
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return super.onInterceptTouchEvent(event);

	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
	{
		// Answers true for any Carousel other than the pager itself, and for every view while
		// mDisallowScrolling is set. Otherwise the superclass decides.
		if ((v != this && v instanceof Carousel) || mDisallowScrolling)
		{
			return true;
		} else
		{
			return super.canScroll(v, checkV, dx, x, y);
		}
	}

}
