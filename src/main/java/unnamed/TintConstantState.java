/*
 * Holds the shareable state of a tint-wrapping drawable: the wrapped drawable's constant state,
 * tint list, tint mode and extra configuration bits. newDrawable builds a new tint drawable from
 * it. TintDrawableApi21 is used on Lollipop and later, TintDrawableLegacy below that.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TintConstantState extends Drawable.ConstantState {
    public Drawable.ConstantState wrappedState;
    public int changingConfigs;

    public ColorStateList tintList = null;
    public PorterDuff.Mode tintMode = TintDrawableLegacy.DEFAULT_TINT_MODE;

    /**
     * The copy shares the same wrappedState and tintList references; with null, tintList stays
     * null and the mode keeps the legacy default.
     */
    public TintConstantState(@Nullable TintConstantState constantState) {
        if (constantState != null) {
            changingConfigs = constantState.changingConfigs;
            wrappedState = constantState.wrappedState;
            tintList = constantState.tintList;
            tintMode = constantState.tintMode;
        }
    }

    public boolean hasWrappedState() {
        return wrappedState != null;
    }

    @Override
    public int getChangingConfigurations() {
        // Combines its own bits with the wrapped state's, e.g. 0x1 | 0x4 gives 0x5; with no
        // wrapped state only changingConfigs counts.
        return changingConfigs |
                (wrappedState != null ? wrappedState.getChangingConfigurations() : 0);
    }

    @Override
    @NonNull
    public Drawable newDrawable() {
        return newDrawable(null);
    }

    @Override
    @NonNull
    public Drawable newDrawable(@Nullable Resources res) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new TintDrawableApi21(this, res);
        } else {
            return new TintDrawableLegacy(this, res);
        }
    }
}
