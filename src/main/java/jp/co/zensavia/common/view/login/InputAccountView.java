/*
 * Builds the user name and password entry panel of the login screen from a layout. It renumbers
 * the inflated children so their ids belong to this panel and re-pins the vertical layout rules to
 * the new ids. As the user types, textChanged tells the inherited completion listener whether both
 * visible fields hold text. Focus and selection survive recreation in two steps:
 * onSaveInstanceState and onRestoreInstanceState carry them through SavedState, and the caller
 * must later call setFocus to apply them. The user name's enabled choice is kept apart, so
 * unlocking the panel does not re-enable a user name that was disabled on purpose.
 */
package jp.co.zensavia.common.view.login;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.view.ClearableAppCompatEditText;
import jp.co.zensavia.securebrowserpro.R;

public class InputAccountView extends LoginPercentRelativeLayout
        implements ClearableAppCompatEditText.OnClearableListener {

    /**
     * Holds the focused child's id and its text selection. Fields are written and read in the same
     * order (id, start, end), so a new field must go at the same position in both the Parcel
     * constructor and writeToParcel.
     */
    public static class SavedState extends BaseSavedState {
        public int focusedId;
        public int selectionStart;
        public int selectionEnd;

        public SavedState(final Parcel src) {
            super(src);
            this.focusedId = -1;
            this.selectionStart = 0;
            this.selectionEnd = 0;
            this.focusedId = src.readInt();
            this.selectionStart = src.readInt();
            this.selectionEnd = src.readInt();
        }

        public SavedState(final Parcelable src) {
            super(src);
            // These defaults mean nothing is focused: -1 equals View.NO_ID, so restoring them
            // finds no view.
            this.focusedId = -1;
            this.selectionStart = 0;
            this.selectionEnd = 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.focusedId);
            dest.writeInt(this.selectionStart);
            dest.writeInt(this.selectionEnd);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel parcel) {
                        return new SavedState(parcel);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /**
     * Values recorded by onRestoreInstanceState and held until setFocus applies them; null means
     * there is nothing to focus.
     */
    public View focusedView;
    public int selectionStart;
    public int selectionEnd;

    public ClearableAppCompatEditText userNameEdit;
    public ClearableAppCompatEditText passwordEdit;
    public SwitchCompat saveUserNameSwitch;
    /**
     * Remembers the last setUserNameEnabled choice, so setEnabled_allViews(true) can restore it
     * instead of forcing the field on.
     */
    public boolean userNameEnabled;

    public InputAccountView(Context context) {
        super(context);
        this.focusedView = null;
        this.selectionStart = 0;
        this.selectionEnd = 0;
        this.userNameEnabled = true;
        this.initView(context);
    }

    public InputAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.focusedView = null;
        this.selectionStart = 0;
        this.selectionEnd = 0;
        this.userNameEnabled = true;
        this.initView(context);
    }

    public InputAccountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.focusedView = null;
        this.selectionStart = 0;
        this.selectionEnd = 0;
        this.userNameEnabled = true;
        this.initView(context);
    }

    public final void initView(Context context) {
        SSBLog.d();

        // Inflating with attachToRoot true makes the layout's views children of this layout, so
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.input_account_view, this, true);
        this.setId(R.id.inputAccountView);

        View temp;

        // Each child gets a new id right after lookup. Later code, including the switch in
        // textChanged and the saved focus id, uses only the new ids.
        temp = findViewById(androidx.media.R.id.text);
        temp.setVisibility(GONE);
        temp.setId(R.id.inputAccount_connectText);

        temp = findViewById(R.id.connectedSpinner);
        temp.setVisibility(GONE);
        temp.setId(R.id.inputAccount_connectedSpinner);

        this.userNameEdit = (ClearableAppCompatEditText) findViewById(R.id.username);
        this.userNameEdit.setId(R.id.inputAccount_name);
        this.userNameEdit.setClearableListener(this);

        this.passwordEdit = (ClearableAppCompatEditText) findViewById(R.id.password);
        this.passwordEdit.setId(R.id.inputAccount_password);
        this.passwordEdit.setClearableListener(this);
        // The BELOW rules must name the renamed ids, because after setId no child carries the ids
        // the layout file used.
        LayoutParams layoutParams =
                (LayoutParams) this.passwordEdit.getLayoutParams();
        layoutParams.addRule(BELOW, R.id.inputAccount_name);

        this.saveUserNameSwitch = (SwitchCompat) findViewById(R.id.saveUsername);
        this.saveUserNameSwitch.setId(R.id.inputAccount_switch);
        layoutParams = (LayoutParams) this.saveUserNameSwitch.getLayoutParams();
        layoutParams.addRule(BELOW, R.id.inputAccount_password);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SSBLog.d();

        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // findFocus returns null when no descendant has focus, which leaves focusedId at -1. The
        // selection stays 0..0 when the focused view is not an EditText, such as the switch.
        View focusView = this.findFocus();

        if (null != focusView) {
            ss.focusedId = focusView.getId();

            if (focusView instanceof EditText) {
                EditText editText = (EditText) focusView;

                ss.selectionStart = editText.getSelectionStart();
                ss.selectionEnd = editText.getSelectionEnd();
            }
        }

        return ss;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        SSBLog.d();

        // The cast expects the SavedState built by onSaveInstanceState. This method only records
        // the target; nothing is focused until setFocus runs.
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        // findViewById returns null for -1, and setFocus then does nothing.
        focusedView = findViewById(ss.focusedId);
        selectionStart = ss.selectionStart;
        selectionEnd = ss.selectionEnd;
    }

    /**
     * Applies the focus recorded by onRestoreInstanceState. For example, a saved range 2..5
     * selects from index 2 up to 5 of the field's current text.
     */
    public void setFocus() {
        SSBLog.d();

        if (null != this.focusedView) {
            this.focusedView.requestFocus();

            if (focusedView instanceof EditText) {
                ((EditText)this.focusedView).setSelection(
                        this.selectionStart,
                        this.selectionEnd);
            }
        }
    }

    /**
     * Returns null only when the field's Editable is null; otherwise it returns the text as typed,
     * without trimming.
     */
    public String getUserName() {
        return (null == this.userNameEdit.getText()) ?
                null : this.userNameEdit.getText().toString();
    }

    public String getPassword() {
        return (null == this.passwordEdit.getText()) ?
                null : this.passwordEdit.getText().toString();
    }

    public void setUserName(final String name) {
        if (null != this.userNameEdit) {
            this.userNameEdit.setText(name);
        }
    }

    /**
     * Disabling also turns off select-all-on-focus and drops focus from the field. The flag is
     * stored only when the field exists.
     */
    public void setUserNameEnabled(final boolean enable) {
        if (null != this.userNameEdit) {
            this.userNameEdit.setEnabled(enable);
            this.userNameEdit.setSelectAllOnFocus(enable);
            if (!enable) {
                this.userNameEdit.clearFocus();
            }

            this.userNameEnabled = enable;
        }
    }

    /**
     * INVISIBLE keeps the switch's space in the layout instead of collapsing it as GONE would.
     */
    public void setVisibleSaveUserSW(final boolean visible) {
        this.saveUserNameSwitch.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public boolean saveUserName() {
        return this.saveUserNameSwitch.isChecked();
    }

    public void clearPassword() {
        this.passwordEdit.setText("");
        this.passwordEdit.requestFocus();
    }

    /**
     * A disabled user name keeps its text. The password and switch are reset either way, and focus
     * goes to the user name field.
     */
    public void clearAll() {
        if (this.userNameEdit.isEnabled()) {
            this.userNameEdit.setText("");
        }
        this.passwordEdit.setText("");
        this.saveUserNameSwitch.setChecked(false);
        this.userNameEdit.requestFocus();
    }

    /**
     * Called by lockView and unlockView. Enabling restores the user name to userNameEnabled, so a
     * user name disabled through setUserNameEnabled(false) stays disabled after unlockView.
     * Disabling turns all three views off.
     */
    @Override
    public void setEnabled_allViews(final boolean enable) {
        if (enable) {
            this.userNameEdit.setEnabled(this.userNameEnabled);
        } else {
            this.userNameEdit.setEnabled(false);
        }

        this.passwordEdit.setEnabled(enable);
        this.saveUserNameSwitch.setEnabled(enable);

    }

    @Override
    public boolean onTextKey(final View view, final int keyCode, final KeyEvent event) {
        return false;
    }

    /**
     * Clearing a field leaves it empty, so the pair cannot be complete and false is reported.
     */
    @Override
    public void didClearText(final View view) {
        if (null != this.mSettingCompletionListener) {
            this.mSettingCompletionListener.settingCompletion(false);
        }
    }

    /**
     * Empty text reports false at once; otherwise the result is the other field's
     * checkSettingValue. For example, typing "a" into the name reports false if the password is
     * empty and true if it holds "x". If the password is hidden, the check gives null, which
     * counts as true.
     */
    @Override
    public void textChanged(final View view, final Editable s) {
        if ((null == s) || s.toString().isEmpty()) {
            if (null != this.mSettingCompletionListener) {
                this.mSettingCompletionListener.settingCompletion(false);
            }
            return;
        }

        // Stays null for a view id other than the two fields, which also reports true.
        Boolean otherObjFlag = null;
        switch (view.getId()) {
            case R.id.inputAccount_name:
                otherObjFlag = checkSettingValue(this.passwordEdit);
                break;
            case R.id.inputAccount_password:
                otherObjFlag = checkSettingValue(this.userNameEdit);
                break;
            default:
                break;
        }

        if (null != this.mSettingCompletionListener) {
            if (null == otherObjFlag) {
                this.mSettingCompletionListener.settingCompletion(true);
            } else {
                this.mSettingCompletionListener.settingCompletion(otherObjFlag);
            }
        }
    }
}
