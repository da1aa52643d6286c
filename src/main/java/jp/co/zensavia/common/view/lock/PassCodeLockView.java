/*
 * Provides a numeric passcode lock screen that wires a KeypadView to itself as the NumberListener
 * and runs a small stage machine. With action INPUT, the stage moves from INPUT, where the first
 * entry is kept in code, to CONFIRM, where a matching second entry is reported through
 * onSuccessInput. With action UNLOCK, each entry is compared with the code given by setCode, and
 * failures are counted and reported through onFailed. The child view fields are assigned only in
 * onFinishInflate, so the show and set methods that touch them depend on it having run. SavedState
 * carries stage, code, failure count, typed text and cover visibility across a save and restore.
 */
package jp.co.zensavia.common.view.lock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.StringRes;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.view.ClearableAppCompatTextView;
import jp.co.zensavia.common.view.ErrorStateAppCompatImageView;
import jp.co.zensavia.common.view.ErrorStateAppCompatTextView;
import jp.co.zensavia.securebrowserpro.R;

/**
 * Passcode Lockに関するViewを扱う.
 */
public class PassCodeLockView extends PercentRelativeLayout implements KeypadView.NumberListener {

    public ErrorStateAppCompatTextView descriptionText;
    public ErrorStateAppCompatImageView padlockImage;
    public ClearableAppCompatTextView inputCodeView;
    public KeypadView keypad;
    /**
     * Holds the passcode to compare against. It is either preset through setCode for UNLOCK or the
     * first entry captured in INPUT and checked in CONFIRM.
     */
    public String code = null;
    /**
     * Changes only through onClickEnter (INPUT to CONFIRM), setAction and state restore. The show
     * methods never change it.
     */
    public Lock.LockMode stage = Lock.LockMode.INPUT;
    /**
     * Incremented only while enableFailedCount is true. setFailedCount sets a starting value and
     * also turns counting on.
     */
    public int failedCount = 0;
    public boolean enableFailedCount = false;
    public OnPassCodeLockListener listener;
    /**
     * Starts null, which lets the first setAction call in onFinishInflate pass its same-action
     * check.
     */
    public Lock.Action action;
    /**
     * This default of 4 is replaced at the end of onFinishInflate by the length stored in
     * LockSharedPreferences.
     */
    public int minimumLength = 4;

    public PassCodeLockView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public PassCodeLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public PassCodeLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    public final void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.pass_code_lock_view, this, true);
    }

    /**
     * Enter is enabled only once the field holds minimumLength digits. onClickEnter empties the
     * field just before calling this, so with minimumLength 4 the check sees length 0 and Enter
     * starts off in CONFIRM.
     */
    public final void showReinputStage() {
        SSBLog.d();
        descriptionText.setText(R.string.reInputPassCode);
        keypad.setEnterEnabled(inputCodeView.getText().toString().length() >= minimumLength);
    }

    /**
     * Also drops any stored code. Switching the action to INPUT or restoring into stage INPUT
     * therefore discards a passcode set earlier through setCode.
     */
    public final void showNewInputStage() {
        SSBLog.d();
        descriptionText.setText(R.string.inputNewPassCode);
        keypad.setEnterEnabled(inputCodeView.getText().toString().length() >= minimumLength);
        code = null;
    }

    /**
     * Runs when the input field is tapped. Enter is turned off only for action INPUT; in UNLOCK it
     * is left on, matching onClickNumber.
     */
    public void clearInputPassCode() {
        inputCodeView.setText("");
        keypad.clearInputNumber();
        if (action == Lock.Action.INPUT) {
            keypad.setEnterEnabled(false);
        }
    }


    /**
     * Enter is enabled whatever the length, so an empty entry can be submitted and is then handled
     * as a failure by onClickEnter.
     */
    public final void showUnlockStage() {
        SSBLog.d();
        descriptionText.setText(R.string.inputPassCode);
        keypad.setEnterEnabled(true);
        padlockImage.setVisibility(View.VISIBLE);
    }

    public final void showErrorResource(@StringRes int resId) {
        showError(getResources().getString(resId));
    }

    /**
     * Clears the shown digits but not the keypad's own buffer. The WRONG draw mode set here is
     * what onSaveInstanceState reads to mark the input as cleared.
     */
    public final void showError(String errorMessage) {
        descriptionText.setText(errorMessage);
        keypad.setDrawMode(Lock.DrawMode.WRONG);
        inputCodeView.setText("");
    }

    @VisibleForTesting
    public Lock.Action getAction() {
        return action;
    }

    /**
     * keypadのBackへの反応に伴い表示を修正する.
     *
     * @param inputText 修正後の表示.
     */
    @Override
    public void onBacked(String inputText) {
        // A null from the keypad is treated as an empty entry, so the length check and setText
        // never see null.
        if (inputText == null) {
            inputText = "";
        }
        // Length gating applies only while creating a passcode; in UNLOCK the Enter state is left
        // unchanged.
        if (action == Lock.Action.INPUT) {
            keypad.setEnterEnabled(inputText.length() >= minimumLength);
        }
        inputCodeView.setText(inputText);
    }

    /**
     * keyPadのEnterに反応し、適切な表示を行う.
     *
     * @param inputText 入力された番号.
     */
    @Override
    public void onClickEnter(String inputText) {
        switch (stage) {
            case INPUT:
                // The field is emptied before showReinputStage so that its length check disables
                // Enter for the second entry.
                stage = Lock.LockMode.CONFIRM;
                code = inputText;
                inputCodeView.setText("");
                showReinputStage();
                break;
            case CONFIRM:
                // A mismatch keeps the stored code and stays in CONFIRM, so the user retries the
                // confirmation against the same first entry.
                if (code.equals(inputText)) {
                    if (listener != null) {
                        listener.onSuccessInput(inputText);
                    }
                } else {
                    keypad.setEnterEnabled(false);
                    showErrorResource(R.string.msg_retry);
                }
                break;
            case UNLOCK:
                // A missing stored code is thrown as a setup error instead of being counted as a
                // failed attempt.
                if (code == null || code.isEmpty()) {
                    throw new ExceptionInInitializerError("PassCode is not set.(null or empty)");
                }
                // Null and empty entries count as wrong codes.
                if (inputText == null || inputText.isEmpty() || !code.equals(inputText)) {
                    if (enableFailedCount) {
                        failedCount++;
                    }
                    // The listener sees the count before any message is shown. Returning true
                    // skips the error display; with counting off, the count passed stays as it
                    // was.
                    if (listener != null && listener.onFailed(failedCount)) {
                        return;
                    }
                    // With counting on, the count is at least 1 here. For example, after
                    // setFailedCount(0), a second wrong entry shows the fail-count message with 2.
                    if (enableFailedCount && failedCount > 0) {
                        showError(getResources()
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
     * 数字をクリックした際の処理.
     *
     * @param x 入力された数字.
     */
    @Override
    public void onClickNumber(CharSequence x) {
        String inputText = inputCodeView.getText().toString() + x;
        // Ten digits is a hard ceiling. Outside UNLOCK an eleventh digit is refused with an error
        // and Enter is disabled. In UNLOCK the whole entry (shown and kept by the keypad) is reset
        // to empty and the new digit is dropped, so "1234567890" plus "1" leaves an empty field.
        if (inputText.length() > 10) {
            if (stage != Lock.LockMode.UNLOCK) {
                keypad.setEnterEnabled(false);
                // When the minimum equals the ceiling of 10, the single-length message is used.
                // Otherwise both bounds are formatted in, for example 4 and 10.
                if (minimumLength == 10) {
                    showError(getResources().getString(R.string.msg_passCode_static,
                            10));
                } else {
                    showError(getResources()
                            .getString(R.string.msg_passCode_withoutRange, minimumLength,
                            10));
                }
                return;
            }
            inputText = "";
            keypad.clearInputNumber();
        }
        inputCodeView.setText(inputText);
        // In UNLOCK, Enter is always on. Elsewhere it needs minimumLength digits, so with a
        // minimum of 4 the fourth digit enables it.
        boolean enableEnter = stage == Lock.LockMode.UNLOCK || inputText.length() >= minimumLength;
        keypad.setEnterEnabled(enableEnter);
    }

    /**
     * 上部及び下部のUIにおけるエラー表示の切替を行う.
     *
     * @param error エラー有無.
     */
    @Override
    public void onDrawModeError(boolean error) {
        // Mirrors the error flag on the description, the field and the padlock image together.
        // Leaving error mode clears the field and restores the prompt for the current stage,
        // replacing the error text.
        descriptionText.setError(error);
        inputCodeView.setError(error);
        padlockImage.setError(error);
        if (!error) {
            inputCodeView.setText("");
            if (action == Lock.Action.INPUT) {
                keypad.setEnterEnabled(false);
            }

            if (stage == Lock.LockMode.INPUT) {
                descriptionText.setText(R.string.inputNewPassCode);
            } else if (stage == Lock.LockMode.CONFIRM) {
                descriptionText.setText(R.string.reInputPassCode);
            } else if (stage == Lock.LockMode.UNLOCK) {
                descriptionText.setText(R.string.inputPassCode);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings({"deprecation", "ConstantConditions"})
    @Override
    public void onFinishInflate() {
        // setAction(INPUT) is called only after keypad and inputCodeView are found, because
        // showNewInputStage uses both.
        super.onFinishInflate();

        // 背景設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The Theme overload of getColor exists from API 23 onward; older versions go through
            // ContextCompat.
            setBackgroundColor(getResources().getColor(android.R.color.white, null));
        } else {
            setBackgroundColor(ContextCompat.getColor(
                    getContext(), android.R.color.white));
        }

        descriptionText = findViewById(R.id.description);
        padlockImage = findViewById(R.id.padlock_img);
        inputCodeView = findViewById(R.id.inputCode);
        inputCodeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearInputPassCode();
            }
        });
        keypad = findViewById(R.id.keypad);
        keypad.setOnNumberClickListener(this);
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
        // Both onSaveInstanceState and onRestoreInstanceState find the cover through this id. It
        // is added as the last child and starts GONE.
        frameLayout.setId(R.id.screenCover);
        addView(frameLayout);
        frameLayout.setVisibility(GONE);
        LockSharedPreferences lockSharedPreferences = new LockSharedPreferences(getContext());
        // This is read after setAction(INPUT) has already run its Enter check with the default of
        // 4. The next digit typed re-evaluates with the stored value.
        minimumLength = lockSharedPreferences.getCodeMinimumLength();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from this class's own onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        code = savedState.code;
        action = savedState.action;
        stage = savedState.stage;
        failedCount = savedState.failedCount;
        enableFailedCount = savedState.enableFailedCount;
        // A listener already set on this view is kept. Otherwise only an in-process restore
        // carries one; after a parcel round trip it is null, and callbacks are skipped until
        // setOnPassCodeLockListener is called again.
        if (listener == null) {
            listener = savedState.listener;
        }

        String inputText = savedState.inputText;
        // Input saved while the keypad was in WRONG draw mode comes back as an empty field.
        if (savedState.inputCleared) {
            inputText = "";
        }
        // The text is restored before setView, so its Enter check sees the restored length. For
        // example, 5 digits in CONFIRM with a minimum of 4 enables Enter.
        inputCodeView.setText(inputText);

        View screenCover = findViewById(R.id.screenCover);
        if (screenCover != null) {
            screenCover.setVisibility(savedState.screenCoverVisible ? VISIBLE : GONE);
        }

        // For stage INPUT, this also sets code back to null.
        setView(stage);
    }

    /**
     * 初期表示の対応.
     *
     * @param stage 表示する段階.
     */
    public void setView(Lock.LockMode stage) {
        switch (stage) {
            case INPUT:
                // パスワードを入力
                showNewInputStage();
                break;
            case CONFIRM:
                // パスワードを確認用に再入力
                showReinputStage();
                break;
            case UNLOCK:
                // パスワードを認証
                showUnlockStage();
                break;
            default:
                break;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.code = this.code;
        savedState.action = this.action;
        savedState.stage = this.stage;
        savedState.failedCount = this.failedCount;
        savedState.enableFailedCount = this.enableFailedCount;
        savedState.inputText = this.inputCodeView.getText().toString();
        savedState.listener = this.listener;
        // WRONG draw mode marks the displayed entry as discarded, so restore shows an empty field.
        savedState.inputCleared = keypad.getDrawMode() == Lock.DrawMode.WRONG;
        View screenCover = findViewById(R.id.screenCover);
        // A missing cover is saved as hidden.
        savedState.screenCoverVisible = screenCover != null && screenCover.getVisibility() == VISIBLE;
        return savedState;
    }

    /**
     * Repeating the current action does nothing. A change clears the field and sets the stage to
     * match; failedCount is kept. An action other than INPUT or UNLOCK only clears the field.
     */
    public void setAction(Lock.Action action) {
        if (this.action == action) {
            return;
        }
        SSBLog.d(action.toString());
        this.action = action;
        inputCodeView.setText("");
        switch (action) {
            case INPUT:
                stage = Lock.LockMode.INPUT;
                showNewInputStage();
                break;
            case UNLOCK:
                stage = Lock.LockMode.UNLOCK;
                showUnlockStage();
                break;
            default: // 未定義のActionは特に何もしない
        }
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setEnableFailedCount(boolean enableFailedCount) {
        this.enableFailedCount = enableFailedCount;
    }

    /**
     * Any starting count also enables counting, and this method has no way to set a count without
     * doing so.
     */
    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
        enableFailedCount = true;
    }

    public void setOnPassCodeLockListener(OnPassCodeLockListener listener) {
        this.listener = listener;
    }

    public void setUseVibration(boolean useVibration) {
        keypad.setUseVibration(useVibration);
    }

    /**
     * The view calls onSuccessInput after a matching confirmation and onSuccessUnlock after a
     * correct unlock. The return value of onFailed decides whether the view shows its own error.
     */
    public interface OnPassCodeLockListener {
        void onSuccessInput(String code);

        void onSuccessUnlock();

        void onCancel();

        /**
         * @return 以降のエラー表示を行わないならtrue、行うならfalseを返す。
         */
        boolean onFailed(int count);
    }

    /**
     * The Parcel constructor must read fields in the exact order writeToParcel writes them.
     * Booleans are stored boxed through writeValue, and the action and stage are stored as
     * strings.
     */
    public static class SavedState extends BaseSavedState {
        public String code;
        public Lock.Action action;
        public Lock.LockMode stage;
        public int failedCount;
        public boolean enableFailedCount;
        public String inputText;
        public boolean inputCleared;
        public boolean screenCoverVisible;
        public OnPassCodeLockListener listener;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            this.code = in.readString();
            // These strings are turned back into constants with valueOf, which must match the
            // strings written by writeToParcel.
            this.action = Lock.Action.valueOf(in.readString());
            this.stage = Lock.LockMode.valueOf(in.readString());
            this.failedCount = in.readInt();
            this.enableFailedCount = (boolean) in.readValue(getClass().getClassLoader());
            this.inputText = in.readString();
            this.inputCleared = (boolean) in.readValue(getClass().getClassLoader());
            this.screenCoverVisible = (boolean) in.readValue(getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(this.code);
            dest.writeString(this.action.toString());
            dest.writeString(this.stage.toString());
            dest.writeInt(this.failedCount);
            dest.writeValue(this.enableFailedCount);
            dest.writeString(this.inputText);
            dest.writeValue(this.inputCleared);
            dest.writeValue(this.screenCoverVisible);
            // Listenerは保存・復帰させない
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
