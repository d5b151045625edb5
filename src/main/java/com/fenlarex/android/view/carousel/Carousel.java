package com.fenlarex.android.view.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A horizontal strip of page thumbnails, one per page, with one page selected.
 */
public class Carousel extends HorizontalScrollView
{
	private static final float UNSELECTED_ALPHA = 0.5f;

	private LinearLayout mStrip;

	public Carousel(Context context)
	{
		super(context);
		init(context);
	}

	public Carousel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		setFillViewport(true);
		mStrip = new LinearLayout(context);
		mStrip.setGravity(Gravity.CENTER);
		addView(mStrip);
	}

	/**
	 * Adds the thumbnail of a page at the end of the strip and returns it for its image to be
	 * loaded into.
	 */
	public ImageView addPage(int page, int width, int height)
	{
		ImageView thumbnail = new ImageView(getContext());
		thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
		thumbnail.setTag(page);
		thumbnail.setAlpha(UNSELECTED_ALPHA);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.setMargins(width / 10, 0, width / 10, 0);
		mStrip.addView(thumbnail, params);
		return thumbnail;
	}

	/**
	 * Selects the thumbnail of the page and scrolls it to the middle of the strip.
	 */
	public void setSelection(int page)
	{
		View selected = null;
		for (int i = 0; i < mStrip.getChildCount(); i++)
		{
			View thumbnail = mStrip.getChildAt(i);
			boolean isSelected = Integer.valueOf(page).equals(thumbnail.getTag());
			thumbnail.setSelected(isSelected);
			thumbnail.setAlpha(isSelected ? 1f : UNSELECTED_ALPHA);
			if (isSelected)
			{
				selected = thumbnail;
			}
		}
		if (selected != null)
		{
			final View target = selected;
			// posted, so that the strip has been laid out when scrolling
			post(new Runnable()
			{
				@Override
				public void run()
				{
					smoothScrollTo(target.getLeft() + target.getWidth() / 2 - getWidth() / 2, 0);
				}
			});
		}
	}
}
