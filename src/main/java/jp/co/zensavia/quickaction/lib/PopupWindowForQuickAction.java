package jp.co.zensavia.quickaction.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * Popup window shown next to an anchor view: closes on a touch outside it, blocks touches while
 * interceptTouchEvent is set, and dims the foreground of the activity's root view while shown.
 */
public class PopupWindowForQuickAction {
    public final View anchor;
    public final PopupWindow window;
    public final WindowManager windowManager;
    public View root = null;
    public View activityRootView = null;
    public boolean interceptTouchEvent = false;

    public PopupWindowForQuickAction(View anchor) {
        this.anchor = anchor;
        this.window = new PopupWindow(anchor.getContext());
        this.windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);

        window.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (interceptTouchEvent) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    window.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Readies the window before it is shown; setContentView must have been called.
     */
    public void preShow() {
        if (root == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setContentView(root);

        if (activityRootView instanceof FrameLayout) {
            FrameLayout layout = (FrameLayout) activityRootView;
            if (layout.getForeground() != null) {
                layout.getForeground().setAlpha(128);
            }
        }
    }

    public void setContentView(View root) {
        this.root = root;
        window.setContentView(root);
    }

    /**
     * The activity's root view, whose foreground is dimmed while the popup shows.
     */
    public void setActivityRootView(View rootView) {
        this.activityRootView = rootView;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        window.setOnDismissListener(listener);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }
}
