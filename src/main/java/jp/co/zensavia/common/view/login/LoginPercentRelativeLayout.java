/*
 * Base layout for the login panels. It holds the shared completion listener and a lock flag that
 * disables input views through the subclass hook setEnabled_allViews and adds a custom drawable
 * state. It also provides the tri-state field check the panels use to decide completion.
 */
package jp.co.zensavia.common.view.login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.percentlayout.widget.PercentRelativeLayout;

import jp.co.zensavia.securebrowserpro.R;

public class LoginPercentRelativeLayout extends PercentRelativeLayout {
    /**
     * State set merged into the drawable state while the view is locked.
     */
    public static final int[] lockedStateAttrs = { R.attr.state_lock };

    public OnSettingCompletionListener mSettingCompletionListener;
    public boolean locked = false;

    public LoginPercentRelativeLayout(Context context) {
        super(context);
    }

    public LoginPercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginPercentRelativeLayout(Context context, AttributeSet attrs,
                                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void lockView() {
        this.locked = true;
        setEnabled_allViews(false);
    }

    public void unlockView() {
        this.locked = false;
        setEnabled_allViews(true);
    }

    public void setEnabled_allViews(final boolean enable) {
        // Overridden by subclasses to enable or disable their input views
    }

    public void setOnSettingCompletionListener(
            final OnSettingCompletionListener listener) {
        mSettingCompletionListener = listener;
    }

    /**
     * 設定完了のリスナーメソッドを定義するインターフェース
     */
    public interface OnSettingCompletionListener {
        void settingCompletion(boolean completion);
    }

    /**
     * Asks for one slot more than the caller needs, so mergeDrawableStates has room for the single
     * lock state.
     */
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState =
                super.onCreateDrawableState(extraSpace + 1);

        if (this.locked) {
            mergeDrawableStates(drawableState, lockedStateAttrs);
        }

        return drawableState;
    }

    /**
     * Returns null for a missing or non-VISIBLE field, which callers treat as leaving it out.
     * Otherwise it returns whether the field holds any text; spaces count as text.
     */
    public static Boolean checkSettingValue(EditText editText) {
        if (null == editText) {
            return null;
        } else {
            if (View.VISIBLE != editText.getVisibility()) {
                return null;
            } else {
                return ((null != editText.getText())
                        && !editText.getText().toString().isEmpty());
            }
        }
    }

    public enum LoginButtonType {
        NORMAL(0), TOGGLE(1),;

        public int value;

        LoginButtonType(int value) {
            this.value = value;
        }

        /**
         * Searches the values in order; for example, 1 gives TOGGLE and 2 throws
         * IllegalArgumentException.
         */
        public static LoginButtonType fromValue(int value) {
            for (LoginButtonType item : LoginButtonType.values()) {
                if (item.value == value) return item;
            }
            throw new IllegalArgumentException("not type");
        }
    }
}
