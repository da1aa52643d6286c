/*
 * Draws one round dot, grey by default; select and unSelect recolour its paint and redraw.
 */
package jp.co.zensavia.common.view.thumbnail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * One dot of the thumbnail page indicator: white while selected, grey otherwise.
 */
public class ThumbnailPointImageView extends AppCompatImageView {

    public boolean stateSelected = false;
    /**
     * The view keeps this drawable, so changing its paint colour and invalidating is enough to
     * recolour it.
     */
    public final ShapeDrawable dot = new ShapeDrawable(new OvalShape());

    public ThumbnailPointImageView(Context context) {
        super(context);
        // 8 dp, so 24 px at a density of 3.0; margins of half that on each side leave one dot's
        // width between neighbours.
        int size = (int) (8 * context.getResources().getDisplayMetrics().density);
        dot.setIntrinsicWidth(size);
        dot.setIntrinsicHeight(size);
        dot.getPaint().setColor(Color.GRAY);
        setImageDrawable(dot);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(size / 2, 0, size / 2, 0);
        setLayoutParams(params);
    }

    public void select() {
        stateSelected = true;
        dot.getPaint().setColor(Color.WHITE);
        invalidate();
    }

    public void unSelect() {
        stateSelected = false;
        dot.getPaint().setColor(Color.GRAY);
        invalidate();
    }

    public boolean isStateSelected() {
        return stateSelected;
    }
}
