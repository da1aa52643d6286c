/*
 * Wraps the standard app bar behavior with an on/off switch. When the switch is off, the app bar
 * ignores nested scrolls and drags on itself. When it is on, every call goes through to the stock
 * behavior. BrowserCoordinatorLayout reads the switch to decide whether to shrink its content
 * frame.
 */
package jp.co.zensavia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class BrowserAppBarLayoutBehavior extends AppBarLayout.Behavior {

    public boolean scrollEnabled = true;

    public BrowserAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    /**
     * The flag is checked when a nested scroll starts, so a scroll that was already accepted keeps
     * running. Touches are checked on each event.
     */
    public void setScrollBehavior(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View directTargetChild, View target, int axes, int type) {
        return scrollEnabled && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        if (scrollEnabled) {
            return super.onTouchEvent(parent, child, ev);
        } else {
            // Returning false leaves the touch unconsumed, so the app bar cannot be dragged.
            return false;
        }
    }
}
