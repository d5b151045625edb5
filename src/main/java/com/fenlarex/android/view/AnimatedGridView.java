/*
 * A GridView that, after every scroll change, stores its first and last visible adapter positions
 * in public fields for other code to read. Both fields stay 0 until the first scroll.
 */
package com.fenlarex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class AnimatedGridView extends GridView
{
	public AnimatedGridView(Context context)
	{
		super(context);
	}

	public AnimatedGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AnimatedGridView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public int mLastPosition = 0;
	public int mFirstPosition = 0;

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);

		mLastPosition = getLastVisiblePosition();
		mFirstPosition = getFirstVisiblePosition();
	}
}
