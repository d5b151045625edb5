package com.fenlarex.android.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    private TouchImageView mView;

    /** A 300x100 page in a 600x400 view: at zoom 1 the page is drawn 600x200, centred. */
    @Before
    public void setUp() {
        mView = new TouchImageView(RuntimeEnvironment.getApplication());
        mView.setImageBitmap(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888));
        mView.layout(0, 0, 600, 400);
    }

    @Test
    public void aZoomMapsATouchToThePagePointDrawnUnderIt() {
        mView.setZoom(2, 0.5f, 0.5f);
        assertPoint(150, 50, mView.transformCoordTouchToBitmap(300, 200, false));
        assertPoint(75, 0, mView.transformCoordTouchToBitmap(0, 0, false));
        // the image itself is drawn with the matrix the links are drawn with
        assertEquals(mView.matrix, mView.getImageMatrix());

        // a focus at the page's corner stops at the edge, leaving no gap
        mView.setZoom(2, 0f, 0f);
        assertPoint(0, 0, mView.transformCoordTouchToBitmap(0, 0, false));

        mView.setZoom(1, 0.5f, 0.5f);
        assertPoint(150, 145, mView.transformCoordTouchToBitmap(300, 390, false));
        assertPoint(150, 100, mView.transformCoordTouchToBitmap(300, 390, true));
    }

    @Test
    public void aDragPansTheZoomedPageAndTheTouchListenerStillSeesIt() {
        final List<Integer> seen = new ArrayList<>();
        mView.setOnTouchListener((v, event) -> {
            seen.add(event.getActionMasked());
            return false;
        });
        mView.setZoom(2, 0.5f, 0.5f);

        long t = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 340, 200, 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 400, 200, 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 400, 200, 0));

        assertEquals(4, seen.size());
        // dragged 100 px right on a page drawn 4x: the page point under the centre moved 25 px left
        assertPoint(125, 50, mView.transformCoordTouchToBitmap(300, 200, false));
    }

    private static void assertPoint(float x, float y, PointF point) {
        assertEquals(x, point.x, 0.01f);
        assertEquals(y, point.y, 0.01f);
    }
}
