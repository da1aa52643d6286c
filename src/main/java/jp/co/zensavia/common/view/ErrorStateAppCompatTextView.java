/*
 * A text view exposing an error flag as the custom state_error in its drawable state.
 * ClearableAppCompatTextView uses it for its text and forwards setError to it. Each setError call
 * refreshes the drawable state so selectors pick up the change.
 */
package jp.co.zensavia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import jp.co.zensavia.securebrowserpro.R;

public class ErrorStateAppCompatTextView extends AppCompatTextView {
    public ErrorStateAppCompatTextView(Context context) {
        super(context);
    }

    public ErrorStateAppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorStateAppCompatTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
        // The additional slot requested here is filled with state_error only when error is true.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (error) {
            TextView.mergeDrawableStates(drawableState, ERROR_STATE_SET);
        }
        return drawableState;
    }
}
