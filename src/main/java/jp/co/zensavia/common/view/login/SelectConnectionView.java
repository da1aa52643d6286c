/*
 * Collects the connection choice and login credentials: a spinner of AccessPoint entries, username
 * and password fields, and a switch for saving the username. createAdapter must run first, because
 * it installs the adapter over the shared accessPoints list and the selection listener that
 * updateConnections, selectConnect and getSelectedAccessPoint rely on. Each selection goes through
 * setVisibleAt, which uses the entry's setting data and SSG policy to decide which fields appear,
 * what the username holds and where focus goes. It records the entry in currentUId so the same
 * entry is not set up twice. Field edits and setVisibleAt tell the inherited completion listener
 * whether the form can be submitted.
 */
package jp.co.zensavia.common.view.login;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.view.ClearableAppCompatEditText;
import jp.co.zensavia.securebrowserpro.R;

public class SelectConnectionView extends LoginPercentRelativeLayout implements
        ClearableAppCompatEditText.OnClearableListener,
        AdapterView.OnItemSelectedListener {

    public Spinner connectionSpinner;
    public ClearableAppCompatEditText usernameField;
    public ClearableAppCompatEditText passwordField;
    public SwitchCompat saveUsernameSwitch;
    /**
     * Index found by the last selectConnect call, 0 when nothing matched; clearAll returns the
     * spinner to it.
     */
    public int selectedIndex;

    /**
     * Backing list of the spinner adapter; it is refilled in place rather than replaced so the
     * adapter built in createAdapter keeps seeing the current entries.
     */
    public final List<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
    /**
     * UId of the entry whose field setup setVisibleAt last applied; null makes the next call apply
     * it again.
     */
    public String currentUId = null;

    public SelectConnectionView(Context context) {
        super(context);
        initViews(context);
    }

    public SelectConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SelectConnectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public final void initViews(Context context) {
        SSBLog.d();
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.input_account_view, this, true);
        setId(R.id.selectConnectionView);

        connectionSpinner = findViewById(R.id.connectedSpinner);

        usernameField = findViewById(R.id.username);
        usernameField.setClearableListener(this);

        passwordField = findViewById(R.id.password);
        passwordField.setClearableListener(this);

        saveUsernameSwitch = findViewById(R.id.saveUsername);
    }

    @Override
    public boolean onTextKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void didClearText(View v) {
        if (mSettingCompletionListener != null) {
            mSettingCompletionListener.settingCompletion(false);
        }
    }

    @Override
    public void textChanged(View v, Editable s) {
        // A hidden field never blocks completion, so a change there reports true.
        if (v.getVisibility() != View.VISIBLE) {
            if (mSettingCompletionListener != null) {
                mSettingCompletionListener.settingCompletion(true);
            }
            return;
        }

        if (s == null || s.toString().isEmpty()) {
            if (mSettingCompletionListener != null) {
                mSettingCompletionListener.settingCompletion(false);
            }
        } else {
            // Once this field has text, completion depends on the other field: the password checks
            // the username and the username checks the password. For any other view id, status
            // stays null and true is reported.
            Boolean status = null;
            switch (v.getId()) {
                case R.id.password:
                    status = checkSettingValue(usernameField);
                    break;
                case R.id.username:
                    status = checkSettingValue(passwordField);
                    break;
            }

            if (mSettingCompletionListener != null) {
                if (status == null) {
                    mSettingCompletionListener.settingCompletion(true);
                } else {
                    mSettingCompletionListener.settingCompletion(status);
                }
            }
        }
    }

    private void setVisibleAt(AccessPoint accessPoint) {
        // Skips all work when this entry is already set up, so reselecting it keeps typed text;
        // updateConnections clears currentUId to force a redo.
        if (currentUId != null && (currentUId.equals(accessPoint.getUId()))) {
            SSBLog.d("already visible accessPoint setting Views");
            return;
        }
        currentUId = accessPoint.getUId();

        int saveUsernameVisible = View.INVISIBLE;
        String userIdText = "";
        boolean userIdFieldEnable = true;
        boolean swSaveUserNameChecked = false;

        AccessPoint.SettingData data = accessPoint.getData();
        // A first connection, or data saying no user auth is needed, hides all credential fields,
        // and the form is complete as it stands.
        if (accessPoint.isFirstConnect() ||
                (data != null && !data.needUserAuth())) {
            SSBLog.d("select connection only");
            // 初回接続時やSSGPolicy側でユーザーIDパスワード両方を不要と
            // 設定されている場合は表示しない。
            usernameField.setVisibility(View.INVISIBLE);
            passwordField.setVisibility(View.INVISIBLE);
            saveUsernameSwitch.setVisibility(View.INVISIBLE);
            usernameField.setText("");
            passwordField.setText("");

            if (mSettingCompletionListener != null) {
                mSettingCompletionListener.settingCompletion(true);
            }
            return;
        }
        SSBLog.d();

        // Without setting data the username starts empty and editable and the save switch is shown
        // unchecked. With data but a null policy, the switch stays hidden and the username empty.
        if (data == null) {
            saveUsernameVisible = View.VISIBLE;
        } else {
            SSGPolicy policy = data.getDefaultSSGPolicy();
            if (policy != null) {
                // Example: the policy uses the cert CN, certCN is "user01" and the name may not
                // change, so the field shows "user01" disabled and the save block below is
                // skipped. If the name may change, saving is allowed and the stored user id is
                // "u2", then "u2" replaces the CN and the switch starts checked.
                if (SSGPolicyUtil.useCertCN_forAccountName(policy)) {
                    String certCN = data.getCertCN();
                    if (certCN != null && !certCN.isEmpty()) {
                        if (SSGPolicyUtil.isNotChange_accountName(policy)) {
                            userIdFieldEnable = false;
                        }
                        userIdText = certCN;
                    }
                }
                if (userIdFieldEnable) {
                    if (SSGPolicyUtil.allowSaveOfLoginAccount(data.getDefaultSSGPolicy())) {
                        saveUsernameVisible = View.VISIBLE;
                        if (data.getUserId() != null) {
                            userIdText = data.getUserId();
                            swSaveUserNameChecked = true;
                        }
                    }
                }
            }
        }

        // The password is always cleared here, so the report below is false until the user types
        // it.
        usernameField.setText(userIdText);
        usernameField.setEnabled(userIdFieldEnable);
        usernameField.setVisibility(View.VISIBLE);
        passwordField.setText("");
        passwordField.setVisibility(View.VISIBLE);
        saveUsernameSwitch.setChecked(swSaveUserNameChecked);
        saveUsernameSwitch.setVisibility(saveUsernameVisible);

        // Focus goes to the field to fill first: the username when it is empty, otherwise the
        // password.
        if (userIdText.length() == 0) {
            usernameField.requestFocus();
        } else {
            passwordField.requestFocus();
        }

        if (mSettingCompletionListener != null) {
            mSettingCompletionListener.settingCompletion(false);
        }
    }

    /**
     * Builds the adapter on this.accessPoints, so later changes to that list reach the spinner
     * through notifyDataSetChanged.
     */
    public void createAdapter(List<AccessPoint> accessPoints) {
        this.accessPoints.clear();
        this.accessPoints.addAll(accessPoints);

        final ConnectAdapter arrayAdapter = new ConnectAdapter(getContext(), this.accessPoints);
        connectionSpinner.setAdapter(arrayAdapter);

        connectionSpinner.setOnItemSelectedListener(this);

        // no spinners at one item
        connectionSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (arrayAdapter.getCount() == 1);
            }
        });
    }

    /**
     * Needs the adapter from createAdapter, which it casts and notifies. A selection past the new
     * end moves to 0; with an empty list nothing is selected, the method returns and the fields
     * stay as they were.
     */
    public void updateConnections(List<AccessPoint> accessPoints) {
        SSBLog.d();
        this.accessPoints.clear();
        this.accessPoints.addAll(accessPoints);
        currentUId = null;
        ((ConnectAdapter) connectionSpinner.getAdapter()).notifyDataSetChanged();
        if (connectionSpinner.getSelectedItemPosition() >= connectionSpinner.getCount()) {
            connectionSpinner.setSelection(0);
        }
        AccessPoint accessPoint = (AccessPoint) (connectionSpinner.getSelectedItem());
        if (accessPoint == null) {
            return;
        }
        setVisibleAt(accessPoint);
    }

    /**
     * The switch counts only while shown; a hidden switch means do not save, even if checked.
     */
    public boolean saveUserName() {
        return saveUsernameSwitch.getVisibility() == View.VISIBLE && saveUsernameSwitch.isChecked();
    }

    /**
     * Like getPassword, returns null when the field is hidden, so callers can tell a field that
     * was not asked for from an empty entry.
     */
    public String getUserName() {
        return usernameField.getVisibility() == View.VISIBLE && usernameField.getText() != null ?
                usernameField.getText().toString() : null;
    }

    public String getPassword() {
        return passwordField.getVisibility() == View.VISIBLE && passwordField.getText() != null ?
                passwordField.getText().toString() : null;
    }

    /**
     * Moves an out-of-range selection back to 0 first, then returns the result of clone() on the
     * item, or null when nothing is selected.
     */
    public AccessPoint getSelectedAccessPoint() {
        if (connectionSpinner.getSelectedItemPosition() >= connectionSpinner.getCount()) {
            connectionSpinner.setSelection(0);
        }
        return (connectionSpinner.getSelectedItem() == null) ? null :
                ((AccessPoint) connectionSpinner.getSelectedItem()).clone();
    }

    /**
     * Returning the spinner to selectedIndex fires onItemSelected only if the selection changes,
     * which rebuilds the fields.
     */
    public void clearAll() {
        connectionSpinner.setSelection(selectedIndex);
        passwordField.setText("");
        invalidate();
    }

    public void clearPassword() {
        passwordField.setText("");
        passwordField.requestFocus();
    }

    /**
     * Hiding clears both fields and the switch but keeps currentUId, so showing the same entry
     * again does not rerun setVisibleAt; the visible branch refills the username itself.
     */
    @Override
    public void setVisibility(int visibility) {
        SSBLog.d();
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            usernameField.setText("");
            passwordField.setText("");
            saveUsernameSwitch.setChecked(false);

        } else {
            if (connectionSpinner.getSelectedItemPosition() >= connectionSpinner.getCount()) {
                connectionSpinner.setSelection(0);
            }
            AccessPoint accessPoint = (AccessPoint) (connectionSpinner.getSelectedItem());
            if (accessPoint != null && accessPoint.getData() != null) {
                // Items without setting data are skipped here, as setVisibleAt handles them.
                if (accessPoint.getData().needCertificate() &&
                        SSGPolicyUtil.useCertCN_forAccountName(accessPoint.getData().getDefaultSSGPolicy())) {
                    usernameField.setText(accessPoint.getData().getCertCN());
                } else {
                    usernameField.setText(accessPoint.getData().getUserId());
                }

                // A stored user id checks the switch and moves focus to the password.
                if (accessPoint.getData().getUserId() != null) {
                    saveUsernameSwitch.setChecked(true);
                    passwordField.requestFocus();
                } else if (usernameField.isEnabled()) {
                    usernameField.requestFocus();
                }
            }
        }
    }

    @Override
    public void setEnabled_allViews(boolean enabled) {
        connectionSpinner.setEnabled(enabled);
        boolean usernameEnabled = enabled;
        AccessPoint accessPoint;
        // The username stays disabled while the selected entry takes its account name from the
        // certificate CN, even when everything else is enabled.
        if (enabled) {
            accessPoint = (AccessPoint) (connectionSpinner.getSelectedItem());
            if (accessPoint != null && accessPoint.getData() != null && accessPoint.getData().needCertificate() &&
                    SSGPolicyUtil.useCertCN_forAccountName(accessPoint.getData().getDefaultSSGPolicy())) {
                usernameEnabled = false;
            }
        }
        usernameField.setEnabled(usernameEnabled);
        passwordField.setEnabled(enabled);
        saveUsernameSwitch.setEnabled(enabled);
    }

    /**
     * A hidden username means no credentials are asked for, which counts as complete; otherwise
     * both fields need at least one character.
     */
    public boolean hasSettingCompletion() {
        if (usernameField.getVisibility() != View.VISIBLE) {
            return true;
        }
        Editable username = usernameField.getText();
        Editable password = passwordField.getText();
        return username != null && username.length() > 0 && password != null && password.length() > 0;
    }

    /**
     * Moves focus to the password only when both fields are shown and a username is already filled
     * in.
     */
    public void setFocus() {
        SSBLog.d();
        if (usernameField.getVisibility() == View.VISIBLE &&
                passwordField.getVisibility() == View.VISIBLE &&
                usernameField.length() > 0) {
            passwordField.requestFocus();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SSBLog.d();
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);

        // Saves the selection, which fields were shown and currentUId; typed text is not part of
        // this state.
        savedState.setSelectedIndex(connectionSpinner.getSelectedItemPosition());
        savedState.setUsernameVisible(usernameField.getVisibility() == View.VISIBLE);
        savedState.setPasswordVisible(passwordField.getVisibility() == View.VISIBLE);
        savedState.setSaveUsernameVisible(saveUsernameSwitch.getVisibility() == View.VISIBLE);
        savedState.setUId(currentUId);
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SSBLog.d();
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // The listener is detached while the selection is restored so onItemSelected cannot run
        // setVisibleAt and overwrite the restored visibilities; false skips the animation.
        connectionSpinner.setOnItemSelectedListener(null);
        connectionSpinner.setSelection(savedState.getSelectedIndex(), false);
        connectionSpinner.setOnItemSelectedListener(this);

        usernameField.setVisibility(savedState.isUsernameVisible() ? View.VISIBLE : View.INVISIBLE);
        passwordField.setVisibility(savedState.isPasswordVisible() ? View.VISIBLE : View.INVISIBLE);
        saveUsernameSwitch.setVisibility(savedState.isSaveUsernameVisible() ? View.VISIBLE : View.INVISIBLE);

        // Restoring currentUId makes a later selection of the same entry a no-op in setVisibleAt.
        currentUId = savedState.getUId();
    }

    /**
     * Fields are written as an int, three boxed booleans and a string, and read back in that
     * order; a change on one side needs the same change on the other.
     */
    public static class SavedState extends BaseSavedState {

        public int selectedIndex;
        public boolean usernameVisible;
        public boolean passwordVisible;
        public boolean saveUsernameVisible;
        public String uId;

        public SavedState(Parcel source) {
            super(source);

            selectedIndex = source.readInt();
            usernameVisible = (Boolean) source.readValue(boolean.class.getClassLoader());
            passwordVisible = (Boolean) source.readValue(boolean.class.getClassLoader());
            saveUsernameVisible = (Boolean) source.readValue(boolean.class.getClassLoader());
            uId = source.readString();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        int getSelectedIndex() {
            return selectedIndex;
        }

        int setSelectedIndex(int inIndex) {
            selectedIndex = inIndex;
            return selectedIndex;
        }

        boolean isUsernameVisible() {
            return usernameVisible;
        }

        boolean setUsernameVisible(boolean inUsernameVisible) {
            usernameVisible = inUsernameVisible;
            return usernameVisible;
        }

        boolean isPasswordVisible() {
            return passwordVisible;
        }

        boolean setPasswordVisible(boolean inPasswordVisible) {
            passwordVisible = inPasswordVisible;
            return passwordVisible;
        }

        boolean isSaveUsernameVisible() {
            return saveUsernameVisible;
        }

        boolean setSaveUsernameVisible(boolean inSaveUsernameVisible) {
            saveUsernameVisible = inSaveUsernameVisible;
            return saveUsernameVisible;
        }

        String getUId() {
            return uId;
        }

        String setUId(String inUId) {
            uId = inUId;
            return uId;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(selectedIndex);
            dest.writeValue(usernameVisible);
            dest.writeValue(passwordVisible);
            dest.writeValue(saveUsernameVisible);
            dest.writeString(uId);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Labels each AccessPoint with getName(); the collapsed view gets a pulldown icon on the right
     * only when there is more than one entry.
     */
    public class ConnectAdapter extends ArrayAdapter<AccessPoint> {

        public ConnectAdapter(Context context, List<AccessPoint> accessPoints) {
            super(context, android.R.layout.simple_spinner_item, accessPoints);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            TextView tv = (TextView) super.getView(position, convertView, parent);

            AccessPoint accessPoint = getItem(position);
            if (accessPoint != null) {
                tv.setText(accessPoint.getName());
                if (getCount() > 1) {    // more than one item
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_pulldown, 0);
                }
            }
            return tv;
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            TextView tv = (TextView) super.getDropDownView(position, convertView, parent);

            AccessPoint accessPoint = getItem(position);
            if (tv != null && accessPoint != null) {
                tv.setText(accessPoint.getName());
            }
            return tv;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A selection reported without an item view is ignored, so no field setup happens for it.
        if (view == null) {
            return;
        }
        SSBLog.d();
        AccessPoint accessPoint = (AccessPoint) (connectionSpinner.getAdapter().getItem(position));
        setVisibleAt(accessPoint);

        }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // intentionally blank
    }

    public void selectConnect(String uId) {
        if (connectionSpinner.getAdapter() == null) {
            return;
        }

        SSBLog.d();
        AccessPoint accessPoint;
        // selectedIndex stays 0 when uId is null or matches no entry.
        selectedIndex = 0;
        if (uId != null) {
            accessPoint = null;
            for (int i = 0; i < connectionSpinner.getAdapter().getCount(); i++) {
                AccessPoint item = (AccessPoint) connectionSpinner.getAdapter().getItem(i);
                if (item != null) {
                    if (item.getUId().equals(uId)) {
                        accessPoint = item;
                        selectedIndex = i;
                        break;
                    }
                }
            }
        } else {
            accessPoint = null;
        }

        // Example: a uId found at position 2 gives setSelection(2) and then setVisibleAt for that
        // entry; a match at position 0 skips setSelection but still sets up the fields.
        if (selectedIndex > 0) {
            connectionSpinner.setSelection(selectedIndex);
        }

        if (accessPoint != null) {
            setVisibleAt(accessPoint);
        }
    }
}
