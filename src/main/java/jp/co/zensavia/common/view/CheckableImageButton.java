/*
 * An image button with a checked flag, exposed to drawables through the platform checked state and
 * to accessibility services as a checkable control. setChecked refreshes the drawable state and
 * sends an accessibility event only when the value actually changes. toggle routes through
 * setChecked, so it follows the same rule.
 */
package jp.co.zensavia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Checkable;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.artifex.solib.R;

/**
 * defines on/off state for ImageButton
 * @see AppCompatImageButton
 * */

public class CheckableImageButton extends AppCompatImageButton implements Checkable {
    public static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    public CheckableImageButton(Context context) {
        this(context, null);
    }

    public CheckableImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.imageButtonStyle);
    }

    public boolean checked;
    /**
     * The delegate calls isChecked on every event, so accessibility output always reflects the
     * current flag without the delegate being replaced.
     */
    public CheckableImageButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                event.setChecked(isChecked());
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCheckable(true);
                info.setChecked(isChecked());
            }
        });
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpacing) {
        if (checked) {
            // The superclass is asked for one extra slot per entry in CHECKED_STATE_SET, and
            // mergeDrawableStates fills that space with the checked state. Without the reservation
            // there would be no room for the merge.
            return ImageButton.mergeDrawableStates(super.onCreateDrawableState(extraSpacing + CHECKED_STATE_SET.length), CHECKED_STATE_SET);
        } else {
            return super.onCreateDrawableState(extraSpacing);
        }
    }
    @Override
    public void setChecked(boolean b) {
        // Returning early on an equal value avoids a redundant redraw and a duplicate
        // accessibility event.
        if (checked != b) {
            checked = b;
            refreshDrawableState();
            sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
