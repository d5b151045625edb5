package com.fenlarex.android.view.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

// SKELETON: to be written (issue 4)
public class Carousel extends HorizontalScrollView {
    public Carousel(Context context) { super(context); }
    public Carousel(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setSelection(int page) { }
}
