/*
 * A custom layout that runs a pattern-lock screen, either for setting a new pattern (draw it, then
 * draw it again to confirm) or for unlocking against a stored pattern. Gestures from PatternView
 * arrive through onPatternStarted and onPatternCompleted, and button taps arrive through onClick.
 * These update lockState, the phase that decides how input is judged, and viewState, the screen
 * shown. Each show method rewrites the description, buttons and pattern-view mode to match.
 * Results leave through OnPatternLockListener. onFinishInflate must bind the child views before
 * any show method runs, and SavedState carries the phase, screen, pattern and failure count across
 * recreation.
 */
package jp.co.zensavia.common.view.lock;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.view.ErrorStateAppCompatImageView;
import jp.co.zensavia.common.view.ErrorStateAppCompatTextView;
import jp.co.zensavia.securebrowserpro.R;

/**
 * パターンロック設定／解除画面のViewクラス
 */
public class PatternLockView extends PercentRelativeLayout
                              implements View.OnClickListener, PatternView.PatternListener {

    /**
     * The screen currently shown; setViewState maps each value to its show method, which is how a
     * restored state is redrawn.
     */
    public enum ViewState {
        INPUT, DRAWING, LEAST_POINTS, PATTERN_RECODED, CONFIRM, FAILED_CONFIRM, COMPLETE_CONFIRM, UNLOCK, WRONG_WHEN_UNLOCK
    }

    /**
     * Decides what the cancel button does in the INPUT phase: CANCEL reports onCancel, RETRY
     * restarts drawing through showInputView.
     */
    public enum ButtonAction {
        CANCEL, RETRY
    }

    /**
     * onFailed returns true when the host deals with a wrong unlock itself; the wrong-pattern
     * screen is then skipped.
     */
    public interface OnPatternLockListener {
        void onSuccessInput(String inputPattern);
        void onSuccessUnlock();
        boolean onFailed(int failedCount);
        void onCancel();
    }

    public ViewState viewState = ViewState.INPUT;
    /**
     * Unlike viewState, this phase only changes in setAction, handleOk and restore, so it stays
     * INPUT or CONFIRM while the screens inside that phase come and go.
     */
    public Lock.LockMode lockState = Lock.LockMode.INPUT;
    public int minPoints = 4;
    /**
     * In INPUT this is filled from the first accepted drawing, and in CONFIRM it is the receiver
     * of equals, so that phase relies on INPUT having stored it; in UNLOCK it is the expected
     * pattern passed to setUnLockPattern.
     */
    public String unlockPattern = null;
    public Lock.Action action = null;
    public Button cancelButton;
    public Button okButton;
    public PatternView patternView;
    public ButtonAction buttonAction = ButtonAction.CANCEL;
    public ErrorStateAppCompatTextView descriptionView;
    public TextView errorMessageView;
    public ErrorStateAppCompatImageView padlockImage;
    public ViewGroup buttonPanel;
    /**
     * Only incremented when failedCountEnabled is true, and only shown in the wrong-unlock message
     * when it is above zero.
     */
    public int failedCount = 0;
    public boolean failedCountEnabled = false;
    public OnPatternLockListener listener;

    public PatternLockView(Context context) {
        super(context);
        initView(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PatternLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Inflates the layout with attachToRoot true, so its children become children of this view;
     * they are looked up later in onFinishInflate. Styleable index 0 overrides minPoints, keeping
     * 4 when absent.
     */
    public final void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.pattern_lock_view, this, true);

        TypedArray a = null;
        if (attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.PatternLockView);
        }

        if (a != null) {
            // minimum number of points of a pattern
            minPoints = a.getInt(0, 4);
        }

        if (a != null) {
            a.recycle();
        }
    }

    /**
     * In INPUT the button is either cancel or, after a pattern was recorded, retry, which clears
     * the grid and starts over. In CONFIRM it always cancels; in UNLOCK the panel is hidden, so
     * nothing is done.
     */
    public final void handleCancel() {
        switch (lockState) {
            case INPUT:
                switch (buttonAction) {
                    case CANCEL:
                        if (listener != null) {
                            listener.onCancel();
                        }
                        break;
                    case RETRY:
                        showInputView();
                        break;
                }
                break;
            case CONFIRM:
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            default:
                //not reach
        }
    }

    /**
     * OK is enabled only on the recorded and complete-confirm screens. From INPUT it moves the
     * phase to CONFIRM; from CONFIRM it hands the confirmed pattern to the listener.
     */
    public final void handleOk() {
        switch (lockState) {
            case INPUT:
                lockState = Lock.LockMode.CONFIRM;
                showConfirmView();
                break;
            case CONFIRM:
                if (listener != null) {
                    listener.onSuccessInput(unlockPattern);
                }
                break;
            default:
                //not reach
        }
    }

    /**
     * Both drawings matched; the grid is locked so the pattern stays visible until the user
     * confirms or cancels.
     */
    public final void showCompleteConfirmView() {
        viewState = ViewState.COMPLETE_CONFIRM;
        descriptionView.setText(R.string.msg_pattern_new);

        showButtonPanel();
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setEnabled(true);
        buttonAction = ButtonAction.CANCEL;

        okButton.setText(R.string.confirm);
        okButton.setEnabled(true);

        patternView.lockView();
    }

    /**
     * Clears the first drawing from the grid so the user draws the pattern again from an empty
     * grid.
     */
    public final void showConfirmView() {
        viewState = ViewState.CONFIRM;
        descriptionView.setText(R.string.msg_pattern_confirmInput);

        showButtonPanel();
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setEnabled(true);
        buttonAction = ButtonAction.CANCEL;

        okButton.setText(R.string.confirm);
        okButton.setEnabled(false);

        patternView.clearPattern();
        patternView.unLockView();
    }

    /**
     * Cancel is disabled while a finger is down. The OK text is left as it was; only its enabled
     * state changes.
     */
    public final void showDrawingView() {
        viewState = ViewState.DRAWING;
        descriptionView.setText(R.string.msg_pattern_whenDrawing);

        showButtonPanel();
        cancelButton.setText(android.R.string.cancel); //initialize
        cancelButton.setEnabled(false);
        buttonAction = ButtonAction.CANCEL;

        okButton.setEnabled(false);

        patternView.unLockView();
    }

    /**
     * The phase stays CONFIRM, so the next completed drawing is compared against unlockPattern
     * again.
     */
    public final void showFailedConfirmView() {
        viewState = ViewState.FAILED_CONFIRM;
        descriptionView.setText(R.string.msg_retry);

        showButtonPanel();
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setEnabled(true);
        buttonAction = ButtonAction.CANCEL;

        okButton.setText(R.string.confirm);
        okButton.setEnabled(false);

        patternView.setDrawMode(Lock.DrawMode.WRONG);
        patternView.unLockView();
    }

    @VisibleForTesting
    public Lock.Action getAction() {
        return action;
    }

    /**
     * Acts only when the action changes, so calling it twice with the same value does not reset
     * the screen; for example, after onFinishInflate sets INPUT, a host call of setAction(INPUT)
     * does nothing, while setAction(UNLOCK) switches phase and screen.
     */
    public void setAction(Lock.Action action) {
        if (this.action != action) {
            SSBLog.d(action.toString());
            this.action = action;

            switch (action) {
                case INPUT:
                    lockState = Lock.LockMode.INPUT;
                    showInputView();
                    break;
                case UNLOCK:
                    lockState = Lock.LockMode.UNLOCK;
                    showUnlockView();
                    break;
                default:
                    //not reach
            }
        }
    }

    /**
     * Resets both buttons and clears the grid; this is also the RETRY path and the screen reached
     * after a too-short pattern's error is cleared.
     */
    public final void showInputView() {
        SSBLog.d();
        viewState = ViewState.INPUT;
        descriptionView.setText(R.string.drawNewPattern);
        showButtonPanel();
        cancelButton.setText(android.R.string.cancel); //initialize
        cancelButton.setEnabled(true);
        buttonAction = ButtonAction.CANCEL;

        okButton.setText(R.string.Continue);
        okButton.setEnabled(false);

        patternView.unLockView();
        patternView.clearPattern();
    }

    /**
     * Too few points; lockState stays INPUT, and when the error is cleared, onDrawModeError
     * returns to the input screen.
     */
    public final void showLeastPointsView() {
        viewState = ViewState.LEAST_POINTS;
        descriptionView.setText(R.string.msg_pattern_isToShort);

        showButtonPanel();
        cancelButton.setText(android.R.string.cancel); //initialize
        cancelButton.setEnabled(true);
        buttonAction = ButtonAction.CANCEL;

        okButton.setEnabled(false);

        patternView.setDrawMode(Lock.DrawMode.WRONG);
        patternView.unLockView();
    }

    /**
     * Cancel becomes retry and OK becomes continue, both enabled, with the grid locked on the
     * accepted pattern.
     */
    public final void showPatternRecordedView() {
        viewState = ViewState.PATTERN_RECODED;
        descriptionView.setText(R.string.msg_pattern_recoded);

        showButtonPanel();
        cancelButton.setText(R.string.retry);
        cancelButton.setEnabled(true);
        buttonAction = ButtonAction.RETRY;

        okButton.setText(R.string.Continue);
        okButton.setEnabled(true);

        patternView.lockView();
    }

    /**
     * The padlock replaces the button panel; the grid is neither cleared nor unlocked here.
     */
    public final void showUnlockView() {
        SSBLog.d();
        viewState = ViewState.UNLOCK;
        descriptionView.setText(R.string.drawPattern);
        padlockImage.setVisibility(View.VISIBLE);
        buttonPanel.setVisibility(View.INVISIBLE);
    }

    public void setUnLockPattern(String unlockPattern) {
        this.unlockPattern = unlockPattern;
    }

    /**
     * With counting on and, say, failedCount 3, the message is err_msg_failCount formatted with 3;
     * otherwise the generic auth error is shown.
     */
    public final void showWrongWhenUnlockView() {
        viewState = ViewState.WRONG_WHEN_UNLOCK;

        padlockImage.setVisibility(View.VISIBLE);
        buttonPanel.setVisibility(View.INVISIBLE);
        if((failedCountEnabled)
                && (failedCount > 0)) {
            descriptionView.setText(getResources().getString(R.string.err_msg_failCount, failedCount));
        } else {
            descriptionView.setText(R.string.err_msg_authError);
        }

        patternView.setDrawMode(Lock.DrawMode.WRONG);
        patternView.unLockView();
    }

    /**
     * The button panel and padlock image occupy the same role, so showing one hides the other.
     */
    public final void showButtonPanel() {
        buttonPanel.setVisibility(View.VISIBLE);
        padlockImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelButton:
                handleCancel();
                break;
            case R.id.okButton:
                handleOk();
                break;
            default:
                //not reach
        }
    }

    /**
     * Mirrors the error flag onto the text and padlock. When the error is cleared, each error
     * screen falls back to its retry screen: LEAST_POINTS to INPUT (which also clears the grid),
     * FAILED_CONFIRM to CONFIRM, and WRONG_WHEN_UNLOCK to UNLOCK.
     */
    @Override
    public void onDrawModeError(boolean error) {
        descriptionView.setError(error);
        padlockImage.setError(error);

        if (!error) {
            if (this.viewState == ViewState.LEAST_POINTS) {
                setViewState(ViewState.INPUT);
            } else if (this.viewState == ViewState.FAILED_CONFIRM) {
                setViewState(ViewState.CONFIRM);
            } else if (this.viewState == ViewState.WRONG_WHEN_UNLOCK) {
                setViewState(ViewState.UNLOCK);
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The getColor overload taking a Theme exists from API 23; older versions use
        // ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setBackgroundColor(getResources().getColor(android.R.color.white, null));
        } else {
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        }

        descriptionView = (ErrorStateAppCompatTextView) findViewById(R.id.description);
        errorMessageView = (TextView)findViewById(R.id.errorMessageTextView);
        padlockImage = (ErrorStateAppCompatImageView) findViewById(R.id.padlock_img);

        this.patternView = findViewById(R.id.patternView);
        this.patternView.setOnPatternListener(this);

        this.buttonPanel = findViewById(com.artifex.solib.R.id.buttonPanel);
        this.okButton = findViewById(R.id.okButton);
        this.okButton.setOnClickListener(this);
        this.cancelButton = (Button) findViewById(R.id.cancelButton);
        this.cancelButton.setOnClickListener(this);

        // Must come after the lookups above, because the show method it triggers writes to these
        // child views.
        setAction(Lock.Action.INPUT);

        // Cover
        FrameLayout coverView = new FrameLayout(getContext());
        // A full-size white cover with a vertically centered icon, added last so it draws over the
        // other children. The screenCover id lets save and restore find it, and it starts GONE;
        // only its visibility is kept across recreation.
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        coverView.setLayoutParams(p);
        coverView.setBackgroundResource(android.R.color.white);
        AppCompatImageView iconView = new AppCompatImageView(getContext());
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fp.gravity = Gravity.CENTER_VERTICAL;
        iconView.setLayoutParams(fp);
        iconView.setImageResource(R.drawable.login_icon);
        coverView.addView(iconView);
        coverView.setId(R.id.screenCover);
        addView(coverView);
        coverView.setVisibility(GONE);
    }

    @Override
    public void onPatternCompleted(String inputPattern, int pointCount) {
        // Indexing values() by the ordinal yields lockState itself, so this logs the phase and
        // point count.
        SSBLog.d(Lock.LockMode.values()[lockState.ordinal()].toString() + "(" + pointCount + ")");
        switch (lockState) {
            case INPUT:
                // With minPoints 4, a 3-point drawing gives the too-short screen, while a 4-point
                // drawing is stored and shown as recorded.
                if (pointCount < this.minPoints) {
                    showLeastPointsView();
                } else {
                    unlockPattern = inputPattern;
                    showPatternRecordedView();
                }
                break;
            case CONFIRM:
                if (!unlockPattern.equals(inputPattern)) {
                    showFailedConfirmView();
                } else {
                    showCompleteConfirmView();
                }
                break;
            case UNLOCK:
                // Calling equals on the input means a null expected pattern simply counts as a
                // mismatch.
                if (inputPattern.equals(unlockPattern)) {
                    if (listener != null) {
                        listener.onSuccessUnlock();
                    }
                } else {
                    // With counting on and failedCount 2, it becomes 3 and onFailed(3) is asked
                    // first; if that returns false, the wrong screen shows the count 3.
                    if (failedCountEnabled) {
                        failedCount++;
                    }
                    if ((listener == null)
                        || (!listener.onFailed(failedCount))) {
                        showWrongWhenUnlockView();
                    }
                }
                break;
            default:
                //not reach
        }
    }

    /**
     * In INPUT and CONFIRM the drawing screen is shown before errors are cleared, so no fallback
     * happens there. In UNLOCK, a WRONG_WHEN_UNLOCK screen is turned back into the unlock screen
     * by onDrawModeError.
     */
    @Override
    public void onPatternStarted() {
        if ((lockState == Lock.LockMode.INPUT) || (lockState == Lock.LockMode.CONFIRM)) {
            showDrawingView();
        }
        onDrawModeError(false);
        errorMessageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Expects the SavedState built by onSaveInstanceState. A listener is restored only when
     * present, which means within the same process; a parcel-rebuilt state keeps the current one.
     * setViewState then redraws the saved screen.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        lockState = savedState.state;
        viewState = savedState.viewState;
        action = savedState.mode;
        minPoints = savedState.minPoints;
        unlockPattern = savedState.pattern;
        failedCount = savedState.failedCount;
        failedCountEnabled = savedState.failedCountEnabled;
        View cover = findViewById(R.id.screenCover);
        if (cover != null) {
            cover.setVisibility(savedState.coverVisible ? VISIBLE : GONE);
        }
        if (savedState.listener != null) {
            this.listener = savedState.listener;
        }
        setViewState(viewState);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);

        // Error screens are cleared before saving, and onDrawModeError moves viewState to the
        // matching retry screen, so the saved viewState is INPUT, CONFIRM or UNLOCK rather than
        // the error screen.
        if ((viewState == ViewState.LEAST_POINTS)
                || (viewState == ViewState.FAILED_CONFIRM)
                || (viewState == ViewState.WRONG_WHEN_UNLOCK)) {
            patternView.clearPattern();
            onDrawModeError(false);
        }
        state.state = lockState;
        state.viewState = viewState;
        state.mode = action;
        state.minPoints = minPoints;
        state.pattern = unlockPattern;
        state.failedCount = failedCount;
        state.failedCountEnabled = failedCountEnabled;
        View cover = findViewById(R.id.screenCover);
        state.coverVisible = cover != null && cover.getVisibility() == VISIBLE;
        // The listener is held only in this object and is not written by writeToParcel, so a state
        // rebuilt from a Parcel carries a null listener and restoring it keeps the current one.
        state.listener = listener;
        return state;
    }

    /**
     * Holds everything needed to redraw the lock screen; all fields except the listener go into
     * the Parcel.
     */
    public static class SavedState extends BaseSavedState {
        public Lock.LockMode state;
        public ViewState viewState;
        public Lock.Action mode;
        public int minPoints;
        public String pattern;
        public int failedCount;
        public boolean failedCountEnabled;
        public boolean coverVisible;
        public OnPatternLockListener listener;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The read order must match writeToParcel exactly; the two booleans are read back as boxed
         * values because they were written with writeValue.
         */
        public SavedState(Parcel in) {
            super(in);
            state = Lock.LockMode.valueOf(in.readString());
            viewState = ViewState.valueOf(in.readString());
            mode = Lock.Action.valueOf(in.readString());
            minPoints = in.readInt();
            pattern = in.readString();
            failedCount = in.readInt();
            failedCountEnabled = (Boolean)in.readValue(getClass().getClassLoader());
            coverVisible = (Boolean) in.readValue(getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(state.toString());
            out.writeString(viewState.toString());
            out.writeString(mode.toString());
            out.writeInt(minPoints);
            out.writeString(pattern);
            out.writeInt(failedCount);
            out.writeValue(failedCountEnabled);
            out.writeValue(coverVisible);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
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

    public void setVisiblePattern(boolean visible) {
        patternView.setVisiblePattern(visible);
    }

    public void setUseVibration(boolean useVibration) {
        patternView.setUseVibration(useVibration);
    }

    /**
     * Reruns the show method for the given screen without touching lockState, so the caller must
     * keep the two consistent.
     */
    public void setViewState(ViewState viewState) {
        switch (viewState) {
            case DRAWING:       showDrawingView();       break;
            case COMPLETE_CONFIRM: showCompleteConfirmView(); break;
            case CONFIRM:       showConfirmView();       break;
            case FAILED_CONFIRM: showFailedConfirmView(); break;
            case INPUT:         showInputView();         break;
            case LEAST_POINTS:  showLeastPointsView();   break;
            case PATTERN_RECODED: showPatternRecordedView(); break;
            case UNLOCK:        showUnlockView();        break;
            case WRONG_WHEN_UNLOCK: showWrongWhenUnlockView(); break;
            default:            //do nothing
        }
    }

    /**
     * Setting a count also turns counting on; for example, setCurrentFailedCount(2) makes the next
     * wrong unlock report 3.
     */
    public void setCurrentFailedCount(int failedCount) {
        this.failedCount = failedCount;
        this.failedCountEnabled = true;
    }

    public void setEnabledFailedCount(boolean enabled) {
        this.failedCountEnabled = enabled;
    }

    public void setOnPatternLockListener(OnPatternLockListener listener) {
        this.listener = listener;
    }
}
