/*
 * Provides a password lock screen with an edit field, a description, an error line and cancel and
 * navigation buttons, driven by the INPUT, CONFIRM and UNLOCK stages. The navigation button hands
 * the typed text to onClickEnter and then clears the field. In INPUT, an entry that passes
 * passwordEdit.checkComplexity(account) is stored in password and the view moves to CONFIRM; a
 * matching second entry reaches onSuccessInput. UNLOCK compares each entry with a preset password
 * and reports failures through onFailed. The edit field calls back into onTextChanged and
 * onDrawModeError, which show or hide the navigation button and the error state.
 */
package jp.co.zensavia.common.view.lock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.view.ErrorStateAppCompatTextView;
import jp.co.zensavia.securebrowserpro.R;

/**
 * Passwordに関するViewを扱う.
 */
public class PasswordLockView extends PercentRelativeLayout
        implements View.OnClickListener,
        LockPasswordAppCompatEditText.onDrawModeChangeListener {

    public LockPasswordAppCompatEditText passwordEdit;
    public ErrorStateAppCompatTextView descriptionText;
    public TextView errorMessageView;
    public Button cancelButton;
    public Button navigationButton;
    public Lock.Action action;
    /**
     * Holds either the preset password from setPassword for UNLOCK or the first entry captured in
     * INPUT and compared in CONFIRM.
     */
    public String password = null;
    /**
     * Passed to checkComplexity; it stays null until setAccount is called.
     */
    public String account = null;
    public Lock.LockMode stage = Lock.LockMode.INPUT;
    public int failedCount = 0;
    public boolean enableFailedCount = false;
    /**
     * Set together with errorMessage by showErrorMessage. While this is true, every show method
     * re-displays errorMessage.
     */
    public boolean hasErrorMessage = false;
    public String errorMessage;
    /**
     * Set only by setUnlockActionFromConfirm. In UNLOCK it selects the layout with cancel and next
     * buttons, makes cancel call onCancel, and lets onTextChanged manage the navigation button.
     */
    public boolean unlockFromConfirm = false;
    public OnPasswordLockListener listener;

    public PasswordLockView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public PasswordLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public PasswordLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    public final void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.password_lock_view, this, true);
    }

    public final void notifyCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Unlike the passcode view, each show method also sets stage. In CONFIRM the cancel button
     * acts as retry, and onClick decides by stage rather than by label. The navigation button's
     * visibility is left to onTextChanged.
     */
    public final void showConfirmStage() {
        SSBLog.d();
        stage = Lock.LockMode.CONFIRM;
        descriptionText.setText(R.string.checkNewPassword);
        cancelButton.setText(R.string.retry);
        cancelButton.setVisibility(View.VISIBLE);
        navigationButton.setText(R.string.confirm);
        passwordEdit.setImeOptions(
                EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        // A pending error is shown again; otherwise any stale errorMessage is dropped.
        if (hasErrorMessage) {
            errorMessageView.setText(errorMessage);
            errorMessageView.setVisibility(View.VISIBLE);
        } else {
            errorMessageView.setVisibility(View.INVISIBLE);
            errorMessage = null;
        }
    }

    /**
     * Only this stage gives the keyboard a Next action; the other stages use Done.
     */
    public final void showInputStage() {
        SSBLog.d();
        stage = Lock.LockMode.INPUT;
        descriptionText.setText(R.string.inputNewPassword);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setVisibility(View.VISIBLE);
        navigationButton.setText(R.string.Continue);
        passwordEdit.setImeOptions(
                EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        if (hasErrorMessage) {
            errorMessageView.setText(errorMessage);
            errorMessageView.setVisibility(View.VISIBLE);
        } else {
            errorMessageView.setVisibility(View.INVISIBLE);
            errorMessage = null;
        }
    }

    /**
     * Both buttons are hidden, and onTextChanged never reveals the navigation button in plain
     * UNLOCK, so onClick cannot submit in this mode.
     */
    public final void showUnlockStage() {
        SSBLog.d();
        stage = Lock.LockMode.UNLOCK;
        descriptionText.setText(R.string.inputPassword);
        cancelButton.setVisibility(View.INVISIBLE);
        navigationButton.setVisibility(View.INVISIBLE);
        passwordEdit.setImeOptions(
                EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        if (hasErrorMessage) {
            errorMessageView.setText(errorMessage);
            errorMessageView.setVisibility(View.VISIBLE);
        } else {
            errorMessageView.setVisibility(View.INVISIBLE);
            errorMessage = null;
        }
    }

    /**
     * This is the UNLOCK layout used when unlockFromConfirm is set: a visible cancel button, plus
     * a navigation button labelled next whose visibility follows the typed text.
     */
    public final void showUnlockWithCancelStage() {
        SSBLog.d();
        stage = Lock.LockMode.UNLOCK;
        descriptionText.setText(R.string.inputPassword);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setVisibility(View.VISIBLE);
        navigationButton.setText(R.string.next);
        passwordEdit.setImeOptions(
                EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        if (hasErrorMessage) {
            errorMessageView.setText(errorMessage);
            errorMessageView.setVisibility(View.VISIBLE);
        } else {
            errorMessageView.setVisibility(View.INVISIBLE);
            errorMessage = null;
        }
    }

    /**
     * 汎用的なエラーメッセージの表示.
     * @param msgId メッセージ
     */
    public final void showErrorResource(@StringRes int msgId) {
        if (msgId == 0) {
            showErrorMessage(null);
        } else {
            showErrorMessage(getResources().getString(msgId));
        }
    }

    /**
     * Null and empty both clear the error. The edit field's draw mode follows the message: WRONG
     * while one is shown, NORMAL once it is cleared.
     */
    public final void showErrorMessage(@Nullable String errorMessage) {
        if (errorMessage == null || errorMessage.isEmpty()) {
            hasErrorMessage = false;
            this.errorMessage = null;
            errorMessageView.setVisibility(View.INVISIBLE);
            passwordEdit.setDrawMode(Lock.DrawMode.NORMAL);
        } else {
            hasErrorMessage = true;
            this.errorMessage = errorMessage;
            errorMessageView.setText(errorMessage);
            errorMessageView.setVisibility(View.VISIBLE);
            passwordEdit.setDrawMode(Lock.DrawMode.WRONG);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lockCancelButton) {
            // Cancel calls onCancel in INPUT, or in any stage once unlockFromConfirm is set. In
            // CONFIRM without that flag, it discards the first entry and returns to INPUT. In
            // plain UNLOCK it does nothing.
            if (stage == Lock.LockMode.INPUT || unlockFromConfirm) {
                // cancel
                notifyCancel();
            } else if (stage == Lock.LockMode.CONFIRM) {
                // retry
                password = null;
                // The error is cleared before showInputStage, so that stage sees hasErrorMessage
                // as false and hides the error line.
                showErrorResource(0);
                showInputStage();
                passwordEdit.setText("");
            }
        } else if (id == R.id.navigationButton) {
            // The field is cleared after onClickEnter returns, so the next stage, or the retry
            // after an error, starts empty.
            String inputText = passwordEdit.getText().toString();
            onClickEnter(inputText);
            passwordEdit.setText("");
        }
    }

    /**
     * Enterに反応し、適切な表示を行う.
     *
     * @param inputText 入力されたパスワード.
     */
    @Override
    public void onClickEnter(String inputText) {
        switch (stage) {
            case INPUT:
                // An empty entry, or one that fails checkComplexity(account), stays in INPUT with
                // an error. checkComplexity is not given inputText.
                if (inputText == null || inputText.isEmpty() || !passwordEdit.checkComplexity(account)) {
                    showErrorResource(R.string.err_msg_doseNotMeetRequirements);
                } else {
                    stage = Lock.LockMode.CONFIRM;
                    password = inputText;
                    showConfirmStage();
                }
                break;
            case CONFIRM:
                // A mismatch keeps password and stays in CONFIRM; only the retry button discards
                // it.
                if (inputText == null || !password.equals(inputText)) {
                    showErrorResource(R.string.err_msg_password_mismatch);
                } else {
                    if (listener != null) {
                        listener.onSuccessInput(inputText);
                    }
                }
                break;
            case UNLOCK:
                // A missing password is thrown as a setup error instead of being counted as a
                // failed attempt.
                if (password == null || password.isEmpty()) {
                    throw new ExceptionInInitializerError("Password is not set.(null or empty)");
                }
                // Because password is non-empty at this point, an empty entry never matches and
                // counts as a failure.
                if (inputText == null || !password.equals(inputText)) {
                    if (enableFailedCount) {
                        failedCount++;
                    }
                    // Returning true from onFailed suppresses the error line. With counting off,
                    // the count passed is unchanged, for example 0.
                    if (listener != null && listener.onFailed(failedCount)) {
                        return;
                    }
                    // With counting on, the count is at least 1. For example, after
                    // setFailedCount(2), the next wrong entry shows the fail-count message with 3.
                    if (enableFailedCount && failedCount > 0) {
                        showErrorMessage(getResources()
                                .getString(R.string.err_msg_failCount, failedCount));
                    } else {
                        showErrorResource(R.string.err_msg_authError);
                    }
                } else {
                    if (listener != null) {
                        listener.onSuccessUnlock();
                    }
                }
                break;
            default:
        }
    }

    /**
     * 上部及び下部のUIにおけるエラー表示の切替を行う.
     *
     * @param error エラー有無.
     */
    @Override
    public void onDrawModeError(boolean error) {
        // Only the description mirrors the edit field's error mode; the error line is driven
        // separately by showErrorMessage.
        descriptionText.setError(error);
    }

    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("deprecation")
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // 背景設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setBackgroundColor(getResources().getColor(android.R.color.white, null));
        } else {
            setBackgroundColor(ContextCompat.getColor(
                    getContext(), android.R.color.white));
        }
        // 本Viewが前面にある場合、下位のViewが反応するのを防止する
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        descriptionText = findViewById(R.id.description);
        errorMessageView = findViewById(R.id.errorMessageTextView);
        passwordEdit = findViewById(R.id.lockPasswordEditText);
        // The child views are found and wired up first, because the setAction(INPUT) call that
        // follows uses passwordEdit, the description, the error line and both buttons.
        passwordEdit.setOnDrawModeChangeListener(this);
        cancelButton = findViewById(R.id.lockCancelButton);
        cancelButton.setOnClickListener(this);
        navigationButton = findViewById(R.id.navigationButton);
        navigationButton.setOnClickListener(this);
        // 初期はInputの表示から開始
        setAction(Lock.Action.INPUT);

        // 画面を覆うカバー用のView（初期は非表示）.
        FrameLayout frameLayout = new FrameLayout(getContext());
        ViewGroup.LayoutParams frameLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(frameLayoutParams);
        frameLayout.setBackgroundResource(android.R.color.white);

        AppCompatImageView iconImageView = new AppCompatImageView(getContext());
        FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL);
        iconImageView.setLayoutParams(iconLayoutParams);
        iconImageView.setImageResource(R.drawable.login_icon);
        frameLayout.addView(iconImageView);
        // The cover is added as the last child with its own id and stays GONE until something
        // shows it.
        frameLayout.setId(R.id.screenCover);
        addView(frameLayout);
        frameLayout.setVisibility(GONE);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        password = savedState.password;
        action = savedState.action;
        stage = savedState.stage;
        failedCount = savedState.failedCount;
        enableFailedCount = savedState.enableFailedCount;
        // Replaces any listener already on this view with the saved one. After a parcel round trip
        // that value is null, because writeToParcel leaves the listener out.
        listener = savedState.listener;
        hasErrorMessage = savedState.hasErrorMessage;
        // The text is kept only when the flag is set, matching the parcel, which writes the text
        // only in that case.
        if (hasErrorMessage) {
            errorMessage = savedState.errorMessage;
        } else {
            errorMessage = null;
        }
        unlockFromConfirm = savedState.unlockFromConfirm;
        // setView re-runs the stage display, which shows the restored errorMessage again when
        // hasErrorMessage is true.
        setView(stage);
    }

    /**
     * 初期表示の対応.
     */
    private void setView(Lock.LockMode stage) {
        switch (stage) {
            case INPUT:
                // パスワードを入力
                showInputStage();
                break;
            case CONFIRM:
                // パスワードを確認用に再入力
                showConfirmStage();
                break;
            case UNLOCK:
                // パスワードを認証
                if (unlockFromConfirm) {
                    showUnlockWithCancelStage();
                } else {
                    showUnlockStage();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.password = password;
        savedState.action = action;
        savedState.stage = stage;
        savedState.failedCount = failedCount;
        savedState.enableFailedCount = enableFailedCount;
        // The flag comes from the error line's visibility, so the saved state reflects what is on
        // screen.
        savedState.hasErrorMessage = errorMessageView.getVisibility() == View.VISIBLE;
        if (savedState.hasErrorMessage) {
            savedState.errorMessage = errorMessageView.getText().toString();
        }
        savedState.unlockFromConfirm = unlockFromConfirm;
        savedState.listener = listener;
        return savedState;
    }

    /**
     * Repeating the current action returns early; the first call in onFinishInflate works because
     * action starts null. Each change clears the field, while password and failedCount are kept.
     */
    public void setAction(Lock.Action action) {
        if (this.action == action) {
            return;
        }
        SSBLog.d(action.toString());
        this.action = action;
        passwordEdit.setText("");
        switch (action) {
            case INPUT:
                showInputStage();
                break;
            case UNLOCK:
                if (unlockFromConfirm) {
                    showUnlockWithCancelStage();
                } else {
                    showUnlockStage();
                }
                break;
            default: // 未定義のActionは特に何もしない
        }
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setComplexity(boolean enabled) {
        // Delegates to the edit field, so it can only be used after onFinishInflate has assigned
        // passwordEdit.
        passwordEdit.setComplexity(enabled);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
        enableFailedCount = true;
    }

    public void setMinimumLength(int minimumLength) {
        // The minimum length is held by passwordEdit, not by this view.
        passwordEdit.setMinPasswordLength(minimumLength);
    }

    public void setOnPasswordLockListener(OnPasswordLockListener listener) {
        this.listener = listener;
    }

    public void setUnlockActionFromConfirm() {
        // The flag is set before setAction so that the UNLOCK branch picks the layout with cancel.
        // If the action is already UNLOCK, setAction returns early and the layout is not
        // refreshed.
        unlockFromConfirm = true;
        setAction(Lock.Action.UNLOCK);
    }

    @Override
    public void onTextChanged(View view, Editable s) {
        // An empty field hides the navigation button. The first character shows it again, labelled
        // for the stage: confirm in CONFIRM, next in UNLOCK from confirm, and Continue in INPUT.
        // The label is set only when the button was hidden.
        if (stage != Lock.LockMode.UNLOCK || unlockFromConfirm) {
            if (s.length() == 0) {
                navigationButton.setVisibility(View.INVISIBLE);
            } else if (navigationButton.getVisibility() == View.INVISIBLE) {
                if (stage == Lock.LockMode.CONFIRM) {
                    navigationButton.setText(R.string.confirm);
                } else if (stage == Lock.LockMode.UNLOCK) {
                    navigationButton.setText(R.string.next);
                } else {
                    navigationButton.setText(R.string.Continue);
                }
                navigationButton.setVisibility(View.VISIBLE);
            }
        }

        // Typing after an error clears it, which also returns the edit field's draw mode to
        // NORMAL.
        if (s.length() > 0 && hasErrorMessage) {
            showErrorResource(0);
        }
    }

    /**
     * Returning true from onFailed means the view shows no error for that attempt.
     */
    public interface OnPasswordLockListener {
        void onSuccessInput(String code);

        void onSuccessUnlock();

        void onCancel();

        /**
         * @return 以降のエラー表示を行わないならtrue、行うならfalseを返す。
         */
        boolean onFailed(int count);
    }

    /**
     * The Parcel constructor must read fields in the order writeToParcel writes them. errorMessage
     * is written and read only when hasErrorMessage is true, so those two steps must stay in step.
     */
    public static class SavedState extends BaseSavedState {

        public String password;
        public Lock.Action action;
        public Lock.LockMode stage;
        public int failedCount;
        public boolean enableFailedCount;
        public boolean hasErrorMessage;
        public String errorMessage;
        public boolean unlockFromConfirm;
        public OnPasswordLockListener listener;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            this.password = in.readString();
            this.action = Lock.Action.valueOf(in.readString());
            this.stage = Lock.LockMode.valueOf(in.readString());
            this.failedCount = in.readInt();
            this.enableFailedCount = (boolean) in.readValue(getClass().getClassLoader());
            this.hasErrorMessage = (boolean) in.readValue(getClass().getClassLoader());
            if (this.hasErrorMessage) {
                this.errorMessage = in.readString();
            }
            this.unlockFromConfirm = (boolean) in.readValue(getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(this.password);
            dest.writeString(this.action.toString());
            dest.writeString(this.stage.toString());
            dest.writeInt(this.failedCount);
            dest.writeValue(this.enableFailedCount);
            dest.writeValue(this.hasErrorMessage);
            if (this.hasErrorMessage) {
                dest.writeString(this.errorMessage);
            }
            dest.writeValue(this.unlockFromConfirm);
        }

        /**
         * The framework uses this to rebuild the state from a parcel through the Parcel
         * constructor.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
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

}
