package com.fenlarex.android.lib.swipetodismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Set on a RecyclerView as its touch listener, lets a row be swiped off the list across the way
 * the list scrolls (sideways in a vertical list, up or down in a horizontal one): the row slides
 * away and the callbacks are told its position. Rows swiped while others still slide away are
 * told together, once the last has gone, highest position first.
 */
public class SwipeDismissRecyclerViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /** Whether the row at the adapter position may be swiped away. */
        boolean canDismiss(int position);

        /** Called once the rows have slid away; the positions are sorted highest first. */
        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions);
    }

    private final RecyclerView mRecyclerView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private boolean mPaused;
    private boolean mVertical;
    private View mDownView;
    private int mDownPosition = RecyclerView.NO_POSITION;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    private final List<Integer> mDismissedPositions = new ArrayList<>();
    private final List<View> mDismissedViews = new ArrayList<>();
    private int mDismissAnimations;

    public SwipeDismissRecyclerViewTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) {
        mRecyclerView = recyclerView;
        mCallbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(recyclerView.getContext());
        mSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mAnimationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                View child = mRecyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                int position = child == null ? RecyclerView.NO_POSITION : mRecyclerView.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION && mCallbacks.canDismiss(position)) {
                    mDownView = child;
                    mDownPosition = position;
                    mDownX = motionEvent.getRawX();
                    mDownY = motionEvent.getRawY();
                    mVertical = mRecyclerView.getLayoutManager().canScrollHorizontally();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);
                }
                // taps and scrolls stay with the list
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                float delta = swipeDistance(motionEvent);
                float across = mVertical ? motionEvent.getRawX() - mDownX : motionEvent.getRawY() - mDownY;
                if (!mSwiping && Math.abs(delta) > mSlop && Math.abs(across) < Math.abs(delta) / 2) {
                    mSwiping = true;
                    mRecyclerView.requestDisallowInterceptTouchEvent(true);
                    // the list lets go of the touch it took as a tap or a scroll
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mRecyclerView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    if (mVertical) {
                        mDownView.setTranslationY(delta);
                    } else {
                        mDownView.setTranslationX(delta);
                    }
                    mDownView.setAlpha(Math.max(0f, 1f - Math.abs(delta) / rowSize(mDownView)));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float delta = swipeDistance(motionEvent);
                float velocity = mVertical ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity();
                float acrossVelocity = mVertical ? mVelocityTracker.getXVelocity() : mVelocityTracker.getYVelocity();
                // past half the row, or flung the way it was swiped
                boolean dismiss = Math.abs(delta) > rowSize(mDownView) / 2
                        || (Math.abs(velocity) >= mMinFlingVelocity && Math.abs(acrossVelocity) < Math.abs(velocity)
                        && (velocity < 0) == (delta < 0));
                boolean swiped = mSwiping;
                if (mSwiping && dismiss) {
                    dismiss(mDownView, mDownPosition, delta < 0 ? -rowSize(mDownView) : rowSize(mDownView));
                } else if (mSwiping) {
                    slide(mDownView, 0).alpha(1).setListener(null);
                }
                reset();
                return swiped;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mSwiping) {
                    slide(mDownView, 0).alpha(1).setListener(null);
                }
                reset();
                break;
            }
        }
        return false;
    }

    /**
     * Stops swipes while the list is dragged, so that a scroll does not turn into a swipe.
     */
    public RecyclerView.OnScrollListener makeScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                mPaused = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }
        };
    }

    private float swipeDistance(MotionEvent motionEvent) {
        return mVertical ? motionEvent.getRawY() - mDownY : motionEvent.getRawX() - mDownX;
    }

    private int rowSize(View row) {
        return mVertical ? row.getHeight() : row.getWidth();
    }

    private ViewPropertyAnimator slide(View row, float translation) {
        ViewPropertyAnimator animator = row.animate().setDuration(mAnimationTime);
        return mVertical ? animator.translationY(translation) : animator.translationX(translation);
    }

    private void reset() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownView = null;
        mDownPosition = RecyclerView.NO_POSITION;
        mSwiping = false;
    }

    private void dismiss(final View row, int position, float translation) {
        mDismissedPositions.add(position);
        mDismissedViews.add(row);
        mDismissAnimations++;
        slide(row, translation).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                row.animate().setListener(null);
                if (--mDismissAnimations > 0) {
                    return;
                }
                Collections.sort(mDismissedPositions, Collections.<Integer>reverseOrder());
                int[] positions = new int[mDismissedPositions.size()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = mDismissedPositions.get(i);
                }
                mDismissedPositions.clear();
                mCallbacks.onDismiss(mRecyclerView, positions);
                // the rows' views are used again for other rows
                for (View dismissed : mDismissedViews) {
                    dismissed.setTranslationX(0);
                    dismissed.setTranslationY(0);
                    dismissed.setAlpha(1);
                }
                mDismissedViews.clear();
            }
        });
    }
}
