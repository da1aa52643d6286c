/*
 * Shifts a Toolbar vertically to follow an AppBarLayout's movement inside a CoordinatorLayout.
 */
package jp.co.zensavia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

public class BottomBarBehavior extends CoordinatorLayout.Behavior<Toolbar> {

    /**
     * Top of the app bar seen on the first change callback. The value -1 means no top has been
     * recorded yet, so the first callback sets the baseline and produces zero translation.
     */
    public int mLastTop = -1;

    public BottomBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, Toolbar child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, Toolbar child, View dependency) {
        int top = dependency.getTop();
        if (mLastTop == -1) {
            mLastTop = top;
        }
        // The toolbar moves by the negated change from the baseline. With a baseline top of 0 and
        // a new top of -120, translationY is 120, so the toolbar moves down by 120 pixels.
        ViewCompat.setTranslationY(child, -top+mLastTop);
        return true;
    }
}
