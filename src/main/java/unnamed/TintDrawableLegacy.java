/*
 * Wraps a drawable created from a TintConstantState and tints it with a color filter picked from
 * the state's tint list for the current drawable state. Drawing, bounds, alpha and intrinsic size
 * are forwarded to the wrapped drawable. Each state change re-runs updateTint, which subclasses
 * may override and which the constructor already calls.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Wraps the drawable of a TintConstantState and tints it with the state's tint list and mode,
 * following the drawable state (releases before API 21).
 */
public class TintDrawableLegacy extends Drawable {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    public final TintConstantState state;
    public Drawable drawable;

    public TintDrawableLegacy(@NonNull TintConstantState state, @Nullable Resources res) {
        this.state = state;
        if (state.wrappedState != null) {
            drawable = (res != null) ? state.wrappedState.newDrawable(res) : state.wrappedState.newDrawable();
        }
        // Applies the tint for the current state set at once. A subclass's updateTint also runs
        // here, after drawable has been set.
        updateTint(getState());
    }

    /**
     * Sets the wrapped drawable's color filter for the given drawable state. Returns whether it
     * changed.
     */
    public boolean updateTint(int[] stateSet) {
        // Without a drawable, tint list or mode, the wrapped drawable keeps its own colors and no
        // change is reported.
        if (drawable == null || state.tintList == null || state.tintMode == null) {
            return false;
        }
        int color = state.tintList.getColorForState(stateSet, state.tintList.getDefaultColor());
        drawable.setColorFilter(new PorterDuffColorFilter(color, state.tintMode));
        return true;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }

    @Override
    public boolean isStateful() {
        ColorStateList tintList = state.tintList;
        return (tintList != null && tintList.isStateful()) || (drawable != null && drawable.isStateful());
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // changed is computed first, so the wrapped drawable always receives the new state
        // whatever updateTint returns.
        boolean changed = drawable != null && drawable.setState(stateSet);
        return updateTint(stateSet) || changed;
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    /**
     * A filter set here is replaced by the tint filter at the next state change whenever a tint
     * list and mode are set.
     */
    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
        return drawable != null ? drawable.getOpacity() : android.graphics.PixelFormat.TRANSPARENT;
    }

    @Override
    public ConstantState getConstantState() {
        // Without a wrapped state no constant state is offered, so the drawable cannot be
        // recreated from one.
        return state.hasWrappedState() ? state : null;
    }
}
