package com.fenlarex.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class EEViewPager extends ViewPager
{
	public EEViewPager(Context context)
	{
		super(context);
	}

	public EEViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
