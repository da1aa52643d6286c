/*
 * An image button carrying an error flag that appears in its drawable state as state_error.
 * ClearableAppCompatTextView uses it as its clear button and forwards setError to it. setError
 * refreshes the drawable state so onCreateDrawableState runs with the new value.
 */
package jp.co.zensavia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageButton;

import jp.co.zensavia.securebrowserpro.R;

public class ErrorStateAppCompatImageButton extends AppCompatImageButton {
    public ErrorStateAppCompatImageButton(Context context) {
        super(context);
    }

    public ErrorStateAppCompatImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorStateAppCompatImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean error = false;
    public boolean isError() {
        return error;
    }

    public void setError(boolean value) {
        error = value;
        refreshDrawableState();
    }

    public static final int[] ERROR_STATE_SET = {R.attr.state_error};
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserving one extra slot gives mergeDrawableStates room for state_error when error is
        // true.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (error) {
            ImageButton.mergeDrawableStates(drawableState, ERROR_STATE_SET);
        }
        return drawableState;
    }
}
