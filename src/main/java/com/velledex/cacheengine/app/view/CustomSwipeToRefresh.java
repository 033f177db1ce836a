/*
 * Acts as a pull-to-refresh container that stops claiming a gesture once the finger has moved
 * sideways farther than the system touch slop. Sideways drags then stay with horizontally
 * scrolling children instead of starting a refresh.
 */
package com.velledex.cacheengine.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {
    public int touchSlop;
    public float downX;

    public CustomSwipeToRefresh(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The scaled touch slop is the distance in pixels a finger may move before a motion counts
        // as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The X position at touch-down is the reference that every later move is measured
                // against.
                downX = MotionEvent.obtain(ev).getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Let horizontal swipes pass through to the children.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    return false;
                }
                break;
            default:
        }

        return super.onInterceptTouchEvent(ev);
    }
}
