package com.brarifen.mfa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Custom SwipeRefreshLayout that properly handles horizontal swipe gestures.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private float mInitialX;
    private float mInitialY;

    private static final float DRAG_THRESHOLD = 10f;
    private boolean mDragDropActive = false;

    public CustomSwipeRefreshLayout(@NonNull Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    public void setDragDropActive(boolean active) {
        mDragDropActive = active;
        // Disabling the layout stops the pull-to-refresh gesture, and both overrides below return
        // false while the flag is set.
        this.setEnabled(!active);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Don't intercept if drag-drop is active
        if (mDragDropActive) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = event.getX();
                mInitialY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Initialize touch coordinates if not set
                if (mInitialX == 0 && mInitialY == 0) {
                    mInitialX = event.getX();
                    mInitialY = event.getY();
                }

                float deltaX = Math.abs(event.getX() - mInitialX);
                float deltaY = Math.abs(event.getY() - mInitialY);

                // If the horizontal movement is greater than vertical and beyond threshold,
                // don't intercept (let horizontal swipe handle the event)
                if (deltaX > deltaY && deltaX > DRAG_THRESHOLD) {
                    return false;
                }
                break;
        }

        // For all other cases, use the default behavior
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Don't handle touches if drag-drop is active
        if (mDragDropActive) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
