/*
 * Tints the wrapped drawable with its own tint list and mode instead of the superclass's color
 * filter. Drawing, bounds and state changes still pass through the superclass.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * TintDrawableLegacy for API 21 and newer: the wrapped drawable tints itself.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TintDrawableApi21 extends TintDrawableLegacy {

    public TintDrawableApi21(@NonNull TintConstantState state, @Nullable Resources res) {
        super(state, res);
    }

    @Override
    public boolean updateTint(int[] stateSet) {
        if (drawable == null) {
            return false;
        }
        drawable.setTintList(state.tintList);
        drawable.setTintMode(state.tintMode);
        // Always false, because the drawable picks its state's tint color itself, so only its own
        // setState can report a change.
        return false;
    }
}
