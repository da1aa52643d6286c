/*
 * A CoordinatorLayout that finds its browser children by id. When app bar scrolling is off, it
 * re-measures the content frame to fit between the toolbar layout and the footer and tab layout,
 * instead of running under them. It reads the scroll switch from the BrowserAppBarLayoutBehavior
 * attached to the app bar.
 */
package jp.co.zensavia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import jp.co.zensavia.securebrowserpro.R;

public class BrowserCoordinatorLayout extends CoordinatorLayout {

    public BrowserCoordinatorLayout(@NonNull Context context) {
        super(context);
    }

    public BrowserCoordinatorLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowserCoordinatorLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns false when the app bar is absent, has no layout params, or carries a different
     * behavior. In all these cases onMeasure treats scrolling as off.
     */
    public final boolean isAppBarScrollEnabled() {
        LinearLayout abl = (AppBarLayout)findViewById(R.id.browser_appBarLayout);
        if (abl != null) {
            LayoutParams lps = (LayoutParams) abl.getLayoutParams();
            if (lps != null) {
                CoordinatorLayout.Behavior behavior = lps.getBehavior();
                if (behavior instanceof BrowserAppBarLayoutBehavior) {
                    return ((BrowserAppBarLayoutBehavior) behavior).isScrollEnabled();
                }
            }
        }
        return false;
    }

    @Override
    public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View toolbarLayout = findViewById(R.id.toolbarLayout);
        View footer = findViewById(R.id.browser_toolbar_footer);
        View frameLayout  = findViewById(R.id.browser_frame);
        View tabLayout = findViewById(R.id.browser_tabLayout);
        // getHeight reports the size from the previous layout pass. On the first measure it is 0,
        // so the frame keeps the size super gave it.
        int height = toolbarLayout.getHeight();
        // A hidden or gone footer counts as zero height.
        int footerHeight = (footer != null) &&
                           (footer.getVisibility() == View.VISIBLE) ? footer.getHeight(): 0;
        int tabHeight = tabLayout != null? tabLayout.getHeight() : 0;
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (!isAppBarScrollEnabled() &&
            (height > 0) && (toolbarLayout.getVisibility() == View.VISIBLE)) {
            // Runs after super so it overrides the frame's measured height with an AT_MOST cap.
            // For example, parent 2000, toolbar 150, footer 120 and tabs 0 give a cap of 1730
            // pixels.
            frameLayout.measure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(parentHeight - height - footerHeight - tabHeight, MeasureSpec.AT_MOST));
        }
    }
}
