/*
 * Changes only the height measurement: a set default height turns the parent's spec into EXACTLY,
 * otherwise a set max height turns it into AT_MOST, and with neither the parent's spec passes
 * through. The setters request a layout so new values apply on the next pass.
 */
package jp.co.zensavia.quickaction.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView whose height is capped at maxHeight and, when a default height is set (not
 * negative), fixed at that height (within the cap and the space its parent gives).
 */
public class MaxHeightScrollView extends ScrollView {
    /**
     * -1 means unset; any negative value counts as unset because the checks test >= 0.
     */
    public int maxHeight = -1;
    public int defaultHeight = -1;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
        requestLayout();
    }

    /**
     * Negative when no default height is set.
     */
    public int getDefaultHeight() {
        return defaultHeight;
    }

    public void clearDefaultHeight() {
        setDefaultHeight(-1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        if (defaultHeight >= 0) {
            // Default 600, max 400 and a parent AT_MOST 350 give 400, then 350, measured EXACTLY;
            // under UNSPECIFIED the parent's size is ignored.
            int height = (maxHeight >= 0) ? Math.min(defaultHeight, maxHeight) : defaultHeight;
            if ((mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST) && size < height) {
                height = size;
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else if (maxHeight >= 0) {
            int height = maxHeight;
            if ((mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST) && size < height) {
                height = size;
            }
            // AT_MOST lets content shorter than the cap wrap to its own height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
