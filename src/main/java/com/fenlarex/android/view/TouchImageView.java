package com.fenlarex.android.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.fenlarex.android.Constants;

/**
 * An ImageView that zooms and pans its image by pinch, drag and double tap. The image is drawn
 * with {@link #matrix}, which maps the drawable's own pixels to the view; subclasses draw over the
 * image with the same matrix. At zoom 1 the image fills the view's width.
 */
public class TouchImageView extends ImageView {
    protected Matrix matrix = new Matrix();

    private float mZoom = Constants.MIN_ZOOM_SCALE;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mDoubleTapDetector;
    private OnTouchListener mUserTouchListener;
    private final PointF mLastTouch = new PointF();
    private int mLastPointerCount;
    private final float[] mValues = new float[9];

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mDoubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target = mZoom < Constants.DOUBLETAP_IN_THRESHOLD ? Constants.DOUBLETAP_IN_THRESHOLD : Constants.MIN_ZOOM_SCALE;
                zoomBy(target / mZoom, e.getX(), e.getY());
                return true;
            }
        });
    }

    /**
     * The listener is called with every touch; the zoom and pan still see the touches.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        mUserTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mUserTouchListener != null) {
            mUserTouchListener.onTouch(this, event);
        }
        mScaleDetector.onTouchEvent(event);
        mDoubleTapDetector.onTouchEvent(event);

        // Drag by the first pointer; the last point restarts whenever the pointer count changes.
        if (event.getPointerCount() != mLastPointerCount || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastPointerCount = event.getPointerCount();
            mLastTouch.set(event.getX(), event.getY());
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - mLastTouch.x, event.getY() - mLastTouch.y);
            mLastTouch.set(event.getX(), event.getY());
            fitMatrix();
        }
        return true;
    }

    /**
     * Lets a pager around the view turn the page only once the zoomed image is panned to its edge.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return false;
        }
        matrix.getValues(mValues);
        float left = mValues[Matrix.MTRANS_X];
        float right = left + drawable.getIntrinsicWidth() * mValues[Matrix.MSCALE_X];
        return direction < 0 ? left < -1 : right > getWidth() + 1;
    }

    /**
     * Zooms about the image point now at the view's centre.
     */
    public void setZoom(float scale) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            setZoom(scale, 0.5f, 0.5f);
        } else {
            PointF centre = transformCoordTouchToBitmap(getWidth() / 2f, getHeight() / 2f, true);
            setZoom(scale, centre.x / drawable.getIntrinsicWidth(), centre.y / drawable.getIntrinsicHeight());
        }
    }

    /**
     * Zooms to the scale (1 fills the view's width) with the image point at focusX, focusY
     * (fractions 0..1 of the image's width and height) at the view's centre, as far as the image
     * can be moved without leaving a gap at an edge.
     */
    public void setZoom(float scale, float focusX, float focusY) {
        mZoom = Math.max(Constants.MIN_ZOOM_SCALE, Math.min(Constants.MAX_ZOOM_SCALE, scale));
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) {
            return;
        }
        float pixelScale = mZoom * getWidth() / drawable.getIntrinsicWidth();
        matrix.setScale(pixelScale, pixelScale);
        matrix.postTranslate(getWidth() / 2f - focusX * drawable.getIntrinsicWidth() * pixelScale,
                getHeight() / 2f - focusY * drawable.getIntrinsicHeight() * pixelScale);
        fitMatrix();
    }

    /**
     * Maps a point of the view to the drawable's own pixels; with clipToBitmap the point is kept
     * within the drawable.
     */
    public PointF transformCoordTouchToBitmap(float x, float y, boolean clipToBitmap) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        Drawable drawable = getDrawable();
        if (clipToBitmap && drawable != null) {
            point[0] = Math.max(0, Math.min(drawable.getIntrinsicWidth(), point[0]));
            point[1] = Math.max(0, Math.min(drawable.getIntrinsicHeight(), point[1]));
        }
        return new PointF(point[0], point[1]);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float zoom = Math.max(Constants.MIN_ZOOM_SCALE, Math.min(Constants.MAX_ZOOM_SCALE, mZoom * factor));
        matrix.postScale(zoom / mZoom, zoom / mZoom, focusX, focusY);
        mZoom = zoom;
        fitMatrix();
    }

    /**
     * Centres the image along a side shorter than the view, keeps the view covered along a longer
     * one, and draws the image with the matrix.
     */
    private void fitMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            matrix.getValues(mValues);
            float dx = fitTranslation(mValues[Matrix.MTRANS_X], drawable.getIntrinsicWidth() * mValues[Matrix.MSCALE_X], getWidth());
            float dy = fitTranslation(mValues[Matrix.MTRANS_Y], drawable.getIntrinsicHeight() * mValues[Matrix.MSCALE_Y], getHeight());
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
        invalidate();
    }

    private static float fitTranslation(float translation, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2 - translation;
        }
        return Math.max(viewSize - imageSize, Math.min(0, translation)) - translation;
    }
}
