/*
 * Turns the WebView's touches into nested-scroll calls: a down starts a vertical nested scroll,
 * each move first offers the drag to the parent, lets the WebView scroll by what is left, then
 * reports what the page took and what remains, and up or cancel stops the nested scroll and tells
 * the listener. lastY and nestedOffsetY carry the drag between events of one gesture and are reset
 * on down. The NestedScrollingChild methods all forward to childHelper, which keeps the enabled
 * flag and the current parent.
 */
package jp.co.zensavia.common.view.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

/**
 * WebView that reports its vertical drags as nested scrolls, so a parent CoordinatorLayout can
 * scroll the AppBarLayout with the page. The listener hears when a nested scroll ends.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public interface NestedScrollListener {
        void onNestedScrollStop();
    }

    public final NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);
    /**
     * Reused output arrays filled by the dispatch calls; index 1 holds the vertical value.
     */
    public final int[] scrollOffset = new int[2];
    public final int[] scrollConsumed = new int[2];
    public NestedScrollListener nestedScrollListener = null;
    /**
     * lastY is the previous event's y in view coordinates; nestedOffsetY sums this view's movement
     * in the window since the down, so each copied event can be shifted as if the view had stayed
     * put.
     */
    public int lastY;
    public int nestedOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        // Without this the helper's dispatch calls return false and the parent never scrolls.
        setNestedScrollingEnabled(true);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNestedScrollingEnabled(true);
    }

    public void setOnNestedScrollListener(NestedScrollListener listener) {
        nestedScrollListener = listener;
    }

    public boolean hasNestedScrollListener() {
        return nestedScrollListener != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A copy is shifted and handed to the WebView, leaving the caller's event untouched; the
        // copy is recycled before returning.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        event.offsetLocation(0, nestedOffsetY);
        // Read from the original event, so lastY tracks the raw finger position rather than the
        // shifted copy.
        int eventY = (int) ev.getY();
        boolean result;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastY 500 and eventY 480 give 20.
                int deltaY = lastY - eventY;
                // The parent (the app bar) takes its share first; the page scrolls by the rest.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // If the parent took 12 of 20, the page gets the other 8; the copy is moved by
                    // the view's own shift in the window, and that shift is added to
                    // nestedOffsetY.
                    deltaY -= scrollConsumed[1];
                    event.offsetLocation(0, -scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // Taking off the window shift keeps the next delta a measure of finger motion
                // only, not of the view moving under it.
                lastY = eventY - scrollOffset[1];
                int oldScrollY = getScrollY();
                result = super.onTouchEvent(event);
                // The page's actual scroll is read from the change in scrollY; the part of deltaY
                // it did not use goes to the parent as unconsumed.
                int consumedY = getScrollY() - oldScrollY;
                if (dispatchNestedScroll(0, consumedY, 0, deltaY - consumedY, scrollOffset)) {
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                    lastY -= scrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = super.onTouchEvent(event);
                // The listener hears of every up or cancel, whether or not a parent took part in
                // the scroll.
                stopNestedScroll();
                if (nestedScrollListener != null) {
                    nestedScrollListener.onNestedScrollStop();
                }
                break;
            default:
                result = super.onTouchEvent(event);
                break;
        }
        event.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
