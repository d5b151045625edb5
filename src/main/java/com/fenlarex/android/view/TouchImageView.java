package com.fenlarex.android.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ImageView;

// SKELETON: to be written (issue 4)
public class TouchImageView extends ImageView {
    protected Matrix matrix = new Matrix();

    public TouchImageView(Context context) { super(context); }
    public TouchImageView(Context context, AttributeSet attrs) { super(context, attrs); }
    public TouchImageView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setZoom(float scale) { }
    public void setZoom(float scale, float focusX, float focusY) { }
    public PointF transformCoordTouchToBitmap(float x, float y, boolean clipToBitmap) { return new PointF(x, y); }
}
