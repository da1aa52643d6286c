package jp.co.zensavia.common.view.thumbnail;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal layout of fixed-size thumbnails. The side paddings let the first and the last item
 * sit in the middle of the list, and the item nearest the middle is the selected one.
 */
public class ThumbnailLayoutManager extends LinearLayoutManager {

    public final int itemWidth;
    public final int itemHeight;

    public ThumbnailLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        // Half the screen width and a third of its height, so a tile fits below the top padding
        // in both orientations.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        itemWidth = metrics.widthPixels / 2;
        itemHeight = metrics.heightPixels / 3;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    @Override
    public int getPaddingLeft() {
        return Math.max(0, (getWidth() - itemWidth) / 2);
    }

    @Override
    public int getPaddingRight() {
        return Math.max(0, (getWidth() - itemWidth) / 2);
    }

    /**
     * The neighbours left and right of the centred item are laid out too, so they show in the
     * side paddings.
     */
    @Override
    protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
        extraLayoutSpace[0] = getPaddingLeft();
        extraLayoutSpace[1] = getPaddingRight();
    }

    /**
     * Returns the child whose centre is nearest the middle of the list, or null without children.
     */
    public View getCenterChildView() {
        int center = getWidth() / 2;
        View result = null;
        int minDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childCenter = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2;
            int distance = Math.abs(childCenter - center);
            if (distance < minDistance) {
                minDistance = distance;
                result = child;
            }
        }
        return result;
    }

    /**
     * Returns the adapter position of the centre child, or -1 without children.
     */
    public int getCenterViewPosition() {
        View view = getCenterChildView();
        return view != null ? getPosition(view) : -1;
    }
}
