/*
 * Builds the connection settings panel with name, server and port fields, and prefills the port
 * with DEFAULT_PORT. Each edit goes through textChanged, which tells the inherited completion
 * listener whether every visible field is filled and resets an out-of-range port to the default. A
 * server counts as filled only when it is non-blank after trimming. Hidden fields are left out of
 * that check, so setVisibilityServer and setVisibilityPort also change what counts as complete.
 * Focus and selection pass through SavedState as in the account panel, and setFocus must be called
 * afterwards; it clamps the selection to the current text length.
 */
package jp.co.zensavia.common.view.login;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.view.ClearableAppCompatEditText;
import jp.co.zensavia.securebrowserpro.R;

public class InputConnectionView extends LoginPercentRelativeLayout
        implements ClearableAppCompatEditText.OnClearableListener {

    /**
     * Port shown after initView and clearAll, and written back when textChanged rejects a typed
     * port.
     */
    private static final int DEFAULT_PORT = 45443;

    // ************************* SavedState *************************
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
            // -1 equals View.NO_ID, so restoring this default finds no view to focus.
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

        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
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
    // ************************* SavedState *************************

    public View focusedView;
    public int selectionStart;
    public int selectionEnd;

    /**
     * Unlike the account panel, these children keep their layout ids, which the switch in
     * textChanged relies on.
     */
    public ClearableAppCompatEditText connectedNameEdit;
    public ClearableAppCompatEditText serverEdit;
    public ClearableAppCompatEditText portEdit;

    public InputConnectionView(final Context context) {
        super(context);
        this.focusedView = null;
        this.selectionStart = 0;
        this.selectionEnd = 0;
        this.initView(context);
    }

    public InputConnectionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.focusedView = null;
        this.selectionStart = 0;
        this.selectionEnd = 0;
        this.initView(context);
    }

    public InputConnectionView(final Context context, final AttributeSet attrs,
                               final int defStyle) {
        super(context, attrs, defStyle);
        this.focusedView = null;
        this.selectionStart = 0;
        this.selectionEnd = 0;
        this.initView(context);
    }

    public final void initView(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.connection_view, this, true);
        this.setId(R.id.connectionView);

        Resources res= getResources();
        // Phones get px100 side padding; tablets keep the layout's own padding.
        if (!res.getBoolean(R.bool.isTablet)) {
            int padding = res.getDimensionPixelSize(R.dimen.px100);
            setPadding(padding, 0, padding, 0);
        }

        this.connectedNameEdit = (ClearableAppCompatEditText) findViewById(R.id.connectedName);
        this.connectedNameEdit.setClearableListener(this);
        this.serverEdit = (ClearableAppCompatEditText) findViewById(R.id.server);
        this.serverEdit.setClearableListener(this);
        this.portEdit = (ClearableAppCompatEditText) findViewById(R.id.port);
        this.portEdit.setClearableListener(this);

        // Formats with the default locale, the same way textChanged writes the default back.
        String portStr = String.format(Locale.getDefault(), "%d", DEFAULT_PORT);
        this.portEdit.setText(portStr);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SSBLog.d();

        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // With no focused descendant, focusedId stays -1. A focused view that is not an EditText
        // keeps the selection at 0..0.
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

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Only records the target here; setFocus applies it later.
        focusedView = findViewById(ss.focusedId);
        selectionStart = ss.selectionStart;
        selectionEnd = ss.selectionEnd;
    }

    /**
     * Clamps the saved range to the text now in the field before selecting. A start past the end
     * becomes 0, and an end past it becomes the length. For example, saved 5..7 on a 3-character
     * text selects 0..3, and saved 1..7 selects 1..3.
     */
    public void setFocus() {
        SSBLog.d();

        if (null != focusedView) {
            this.focusedView.requestFocus();

            if (this.focusedView instanceof EditText) {
                int txtLength = ((EditText)this.focusedView).length();

                if (txtLength < this.selectionStart) {
                    this.selectionStart = 0;
                }

                if (txtLength < this.selectionEnd) {
                    this.selectionEnd = txtLength;
                }

                ((EditText)this.focusedView).setSelection(
                        this.selectionStart,
                        this.selectionEnd);
            }
        }
    }

    /**
     * Returns "" rather than null for a null Editable, and does not trim, unlike getServer.
     */
    public String getName() {
        return null == this.connectedNameEdit.getText() ?
                "" : this.connectedNameEdit.getText().toString();
    }

    public String getServer() {
        return null == this.serverEdit.getText() ?
                "" : this.serverEdit.getText().toString().trim();
    }

    /**
     * Returns -1 when the text is null or empty; otherwise it parses the text, so "8080" gives
     * 8080.
     */
    public int getPort() {
        String portStr = this.portEdit.getText() == null ?
                null : this.portEdit.getText().toString();

        return (null == portStr || portStr.isEmpty()) ? -1 : Integer.parseInt(portStr);
    }

    /**
     * Enables or disables all three fields together; this panel keeps no separate enabled flag.
     */
    @Override
    public void setEnabled_allViews(final boolean enable) {
        this.connectedNameEdit.setEnabled(enable);
        this.serverEdit.setEnabled(enable);
        this.portEdit.setEnabled(enable);
    }

    /**
     * Restores the same values initView sets: empty name and server, the port back at
     * DEFAULT_PORT, and focus on the name.
     */
    public void clearAll() {
        this.connectedNameEdit.setText("");
        this.serverEdit.setText("");
        this.portEdit.setText(String.valueOf(DEFAULT_PORT));
        this.connectedNameEdit.requestFocus();
    }

    /**
     * The port is written as its decimal text, so 443 becomes "443".
     */
    public void setAutoLoginValues(final String connectedName,
                                   final String server,
                                   final int port) {
        this.connectedNameEdit.setText(connectedName);
        this.serverEdit.setText(server);
        this.portEdit.setText(String.valueOf(port));
    }

    @Override
    public boolean onTextKey(View view, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Clearing a field empties it, so completion is reported false.
     */
    @Override
    public void didClearText(final View view) {
        if (null != this.mSettingCompletionListener) {
            this.mSettingCompletionListener.settingCompletion(false);
        }
    }

    /**
     * Blank text, including spaces only, reports false and returns before the port check. An
     * emptied port therefore keeps its empty text.
     */
    @Override
    public void textChanged(final View view, final Editable s) {
        if ((null == s) || s.toString().trim().isEmpty()) {
            if (null != this.mSettingCompletionListener) {
                this.mSettingCompletionListener.settingCompletion(false);
            }
            return;
        }

        // Only the two fields other than the changed one are checked. A flag stays null when its
        // field is hidden or absent, and then drops out of the result.
        Boolean connectNameFlag = null;
        Boolean otherObjFlag = null;

        switch (view.getId()) {
            case R.id.connectedName:
                // The server counts as filled only if it is non-blank after trimming, because
                // checkSettingValue alone accepts spaces.
                connectNameFlag = checkSettingValue(this.serverEdit);
                if (null != connectNameFlag) {
                    if (connectNameFlag) {
                        connectNameFlag = !this.serverEdit.getText().toString().trim().isEmpty();
                    }
                }
                otherObjFlag = checkSettingValue(this.portEdit);
                break;
            case R.id.server:
                connectNameFlag = checkSettingValue(this.connectedNameEdit);
                otherObjFlag = checkSettingValue(this.portEdit);
                break;
            case R.id.port:
                connectNameFlag = checkSettingValue(this.connectedNameEdit);
                otherObjFlag = checkSettingValue(this.serverEdit);

                if ((null != otherObjFlag) && otherObjFlag) {
                    otherObjFlag = !this.serverEdit.getText().toString().trim().isEmpty();
                }
                break;
            default:
                break;
        }

        // Nulls are ignored: both null gives true, one null gives the other flag, otherwise both
        // must be true. For example, typing into the port with name "a" and server "  " gives true
        // and false, so false is reported. This report is made from the text as typed, before the
        // port reset below.
        if (null != this.mSettingCompletionListener) {
            if ((null == connectNameFlag) && (null == otherObjFlag)) {
                this.mSettingCompletionListener.settingCompletion(true);
            } else if (null == connectNameFlag) {
                this.mSettingCompletionListener.settingCompletion(otherObjFlag);
            } else if (null == otherObjFlag) {
                this.mSettingCompletionListener.settingCompletion(connectNameFlag);
            } else {
                this.mSettingCompletionListener.settingCompletion(connectNameFlag && otherObjFlag);
            }
        }

        // The port must be 1 to 5 digits and between 1 and 65535. Short-circuit evaluation means
        // parseInt runs only after the regex matches, so it never sees non-digits. For example,
        // "0" and "70000" are replaced by DEFAULT_PORT, which is then fully selected so the next
        // keystroke overwrites it.
        if (view.getId() == R.id.port) {
            // 入力ポートチェック
            if (!s.toString().matches("^\\d{1,5}$")
                    || 0 == Integer.parseInt(s.toString())
                    || 65535 < Integer.parseInt(s.toString())) {
                EditText editTextafter = (EditText) view;

                String tmp = String.format(Locale.getDefault(), "%d", DEFAULT_PORT);
                editTextafter.setText(tmp);

                // フォーカス移動
                view.requestFocus();
                editTextafter.selectAll();
            }
        }
    }

    /**
     * Hiding the server with INVISIBLE makes checkSettingValue return null for it, so it stops
     * affecting completion. The view with id text2 is shown or hidden along with it when present.
     */
    public void setVisibilityServer(boolean visibility) {
        View view = findViewById(androidx.media.R.id.text2);
        if (visibility) {
            this.serverEdit.setVisibility(VISIBLE);

            if (null != view) {
                view.setVisibility(VISIBLE);
            }
        } else {
            this.serverEdit.setVisibility(INVISIBLE);

            if (null != view) {
                view.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Same as setVisibilityServer, for the port field and the view with id text3.
     */
    public void setVisibilityPort(boolean visibility) {
        View view = findViewById(R.id.text3);
        if (visibility) {
            this.portEdit.setVisibility(VISIBLE);

            if (null != view) {
                view.setVisibility(VISIBLE);
            }
        } else {
            this.portEdit.setVisibility(INVISIBLE);

            if (null != view) {
                view.setVisibility(INVISIBLE);
            }
        }
    }
}
