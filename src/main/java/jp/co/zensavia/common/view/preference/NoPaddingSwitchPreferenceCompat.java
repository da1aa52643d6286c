/*
 * A SwitchPreferenceCompat that clears the start and end padding of the switch's widget frame
 * every time its row is bound, while keeping the top and bottom padding. Its constructors only
 * pass through to the superclass.
 */
package jp.co.zensavia.common.view.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

public class NoPaddingSwitchPreferenceCompat extends SwitchPreferenceCompat {

    public NoPaddingSwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NoPaddingSwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NoPaddingSwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoPaddingSwitchPreferenceCompat(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // Rows can be recycled and rebound, so the padding is reapplied on each bind.
        super.onBindViewHolder(holder);
        View widgetFrameView;
        // Applied only when the row's root is a LinearLayout; other row layouts keep their
        // padding.
        if (holder.itemView instanceof LinearLayout) {
            // Remove the start and end padding of the widget frame
            widgetFrameView = holder.findViewById(android.R.id.widget_frame);
            if (widgetFrameView != null) {
                // Relative padding makes start and end follow the layout direction, so the change
                // is correct in both left-to-right and right-to-left layouts.
                widgetFrameView.setPaddingRelative(
                        0,
                        widgetFrameView.getPaddingTop(),
                        0,
                        widgetFrameView.getPaddingBottom());
            }
        }
    }
}
