/*
 * Handles gestures on a page image for the reading activity. Any scroll hides the action bar,
 * scrubber and floating button. A confirmed single tap follows the link under the finger when
 * links are shown; otherwise it brings back the floating button and schedules a hide-links message
 * after 7.5 seconds.
 */
package com.fenlarex.android.view;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.fenlarex.android.androidpaper.AndroidPaperActivity;
import com.fenlarex.android.services.contentmanager.Link;

import java.util.Map;

public class GestureListener extends GestureDetector.SimpleOnGestureListener
{
	private PageImageView pageImageView;
	private AndroidPaperActivity activity;

	public GestureListener(PageImageView pageImageView)
	{
		this.pageImageView = pageImageView;
		activity = AndroidPaperActivity.getInstance();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		activity.hideActionBar();
		activity.hideScrubber();
		activity.hideFAB();
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		if (pageImageView.isShowingLinks())
		{
			Link link = null;
			// Maps the tap into bitmap coordinates so it can be compared with the rectangles keyed
			// in the link map.
			PointF point = pageImageView.transformCoordTouchToBitmap(e.getX(), e.getY(), true);
			for (Map.Entry<Rect, Link> entry : pageImageView.getMapLinksByDrawnRect()
					.entrySet())
			{
				// An exact hit ends the scan, but a near hit is only remembered, so a later
				// rectangle can replace it. A 100 by 40 rectangle from (200,200) to (300,240) also
				// accepts taps from (150,180) to (350,260).
				Rect rect = entry.getKey();
				if (rect.contains((int) point.x, (int) point.y))
				{
					link = entry.getValue();
					break;
				}
				// also accept taps near the link, within half its size on each side
				if (new Rect(rect.left - rect.width() / 2, rect.top
						- rect.height() / 2, rect.right + rect.width() / 2,
						rect.bottom + rect.height() / 2).contains((int) point.x,
						(int) point.y))
						link = entry.getValue();
			}
			// A tap that misses every link, even with the margin, falls back to showing the
			// floating button.
			if (link == null)
			{
				activity.showFAB();
			}
			else
			{
				link.follow(activity.getLinksHandler());
			}
		}
		else
		{
			activity.showFAB();

			Message message = new Message();
			message.arg1 = PageImageView.PAGE_IMAGE_VIEW_HIDE_LINKS;
			activity.getLinksHandler().sendMessageDelayed(message, 7500);
		}
		return false;
	}
}
