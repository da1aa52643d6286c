/*
 * A LinearLayout whose touch events can be kept from its children: while the intercept flag is
 * true, onInterceptTouchEvent claims every event, and the setter and toggle switch it at runtime.
 */
package jp.co.zensavia.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout that can intercept touch event (the back buttons of a swipe list row: they are
 * inert while the row is closed).
 */
public class InterceptTouchEventLinearLayout extends LinearLayout {

    /**
     * Public, and also reached through the methods below; the default false lets touches reach the
     * children as in a plain LinearLayout.
     */
    public boolean intercept = false;

    public InterceptTouchEventLinearLayout(Context context) {
        super(context);
    }

    public InterceptTouchEventLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchEventLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InterceptTouchEventLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Given for every event, whatever its action; true takes that event and the rest of its
        // gesture from the children.
        return intercept;
    }

    public void setInterceptTouchEvent(boolean flag) {
        intercept = flag;
    }

    public boolean isInterceptTouchEvent() {
        return intercept;
    }

    public void toggleInterceptTouchEvent() {
        intercept = !intercept;
    }
}
