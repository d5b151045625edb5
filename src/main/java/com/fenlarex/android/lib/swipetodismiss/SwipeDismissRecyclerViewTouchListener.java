package com.fenlarex.android.lib.swipetodismiss;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

// SKELETON: to be written (issue 4)
public class SwipeDismissRecyclerViewTouchListener implements View.OnTouchListener {
    public interface DismissCallbacks {
        boolean canDismiss(int position);
        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions);
    }

    public SwipeDismissRecyclerViewTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) { }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) { return false; }

    public RecyclerView.OnScrollListener makeScrollListener() { return new RecyclerView.OnScrollListener() { }; }
}
