package com.fenlarex.android.services.contentmanager;

import android.graphics.Rect;

/**
 * Encapsulates the normalized rectangular area within a page of content where a highlight, link or
 * position marker exists.
 */
public class Highlight {
    private final Rect mRect;

    public Highlight(Rect rect) {
        mRect = rect;
    }

    public Rect getNormalizedRect() {
        return new Rect(mRect);
    }
}
