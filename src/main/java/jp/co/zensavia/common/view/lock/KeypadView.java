/*
 * Builds a 3-by-4 numeric keypad of KeypadCompatButton children inside a RelativeLayout and
 * gathers the tapped digits into inputNumber. Each digit, Back and Enter is reported to a
 * NumberListener. The constructors call init, which reads the spacing attributes before it creates
 * the buttons, so the spacing is known when createButton positions them. setDrawMode(WRONG) locks
 * the keys, shows the error look and starts a two-second timer whose task posts a return to NORMAL
 * through handler; a touch on a key cancels that timer and resets at once. SavedState carries the
 * entered digits and three flags across recreation.
 */
package jp.co.zensavia.common.view.lock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.zensavia.common.view.lock.Lock.DrawMode;
import jp.co.zensavia.securebrowserpro.R;

public class KeypadView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * Created with the constructing thread's looper, so the reset posted from the Timer thread
     * runs on the thread that built the view.
     */
    public Handler handler = new Handler();

    /**
     * Starts as null, which is neither NORMAL nor WRONG, so the first setDrawMode call never
     * returns early.
     */
    public DrawMode drawMode;
    /**
     * Holds the pending reset timer. onDetachedFromWindow cancels it and sets it to null, which
     * lets onAttachedToWindow restart it while the mode is still WRONG.
     */
    public Timer timer;

    /**
     * Tracks whether the child buttons have been made non-clickable; lockView and unlockView test
     * it so that repeated calls do nothing.
     */
    public boolean locked = false;
    /**
     * When true, Enter empties inputNumber after the listener has received it.
     */
    public boolean clearOnEnter = true;
    public boolean vibrationEnabled = true;

    public NumberListener listener;

    public float verticalSpacing;
    public float horizontalSpacing;

    /**
     * The digits entered so far. null, not an empty string, means nothing is entered, because Back
     * turns a one-character value into null.
     */
    public String inputNumber = null;

    /**
     * onBacked and onClickEnter can receive null when no digits are entered; onClickNumber
     * receives only the newly tapped digit.
     */
    public interface NumberListener {
        void onClickNumber(final CharSequence number);
        void onClickEnter(final String number);
        void onBacked(final String number);
        void onDrawModeError(final boolean isError);
    }

    /**
     * Every constructor goes through init, so the buttons exist whichever inflation path is used.
     */
    public KeypadView(Context context) {
        super(context);
        init(context, null);
    }

    public KeypadView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context, attr);
    }

    public KeypadView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        init(context, attr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public KeypadView(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        super(context, attr, defStyleAttr, defStyleRes);
        init(context, attr);
    }

    /**
     * KeypadViewに設定されているボタンのViewIDとTextを結び付ける
     *
     * @param id KeypadViewに設定されているボタンのViewID
     * @return  Button上の表示文字列
     */
    public final CharSequence getKeyLabel(@IdRes int id) {
        switch (id) {
            case R.id.num0: return "0";
            case R.id.num1: return "1";
            case R.id.num2: return "2";
            case R.id.num3: return "3";
            case R.id.num4: return "4";
            case R.id.num5: return "5";
            case R.id.num6: return "6";
            case R.id.num7: return "7";
            case R.id.num8: return "8";
            case R.id.num9: return "9";
            case R.id.numBack:  return "Back";
            case R.id.numEnter: return "Enter";
            default:
        }
        // An id not listed above gives an empty string, and onClick treats that as a key that adds
        // nothing.
        return "";
    }

    /**
     * Makes one key that sends both its clicks and its touches to this view, then places it with
     * RelativeLayout rules. num1 anchors the top-left, and num2 and num3 sit to its right. Each
     * later row aligns left with the matching top-row key and sits below the key above it. Right
     * margins separate the columns except after the third, and bottom margins separate the rows
     * except under the last row. Enter gets no margins, and an unknown id is returned without any
     * layout params.
     */
    public final KeypadCompatButton createButton(@NonNull Context context, @IdRes int id) {
        KeypadCompatButton btn = new KeypadCompatButton(context);
        btn.setId(id);
        btn.setText(getKeyLabel(id));
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);

        // The params must be on the button before rightOf, alignLeftOf or below run, because those
        // helpers cast the button's current LayoutParams and add rules to them.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (id) {
            case R.id.num1: {
                // The cast truncates the spacing: for example, a horizontalSpacing of 8.7 px gives
                // a margin of 8 px.
                params.setMargins(0, 0, (int) horizontalSpacing, (int) verticalSpacing);
                btn.setLayoutParams(params);
                break;
            }
            case R.id.num2: {
                params.setMargins(0, 0, (int) horizontalSpacing, (int) verticalSpacing);
                btn.setLayoutParams(params);
                rightOf(btn, R.id.num1);
                break;
            }
            case R.id.num3: {
                params.setMargins(0, 0, 0, (int) verticalSpacing);
                btn.setLayoutParams(params);
                rightOf(btn, R.id.num2);
                break;
            }
            case R.id.num4: {
                params.setMargins(0, 0, (int) horizontalSpacing, (int) verticalSpacing);
                btn.setLayoutParams(params);
                alignLeftOf(btn, R.id.num1);
                below(btn, R.id.num1);
                break;
            }
            case R.id.num5: {
                params.setMargins(0, 0, (int) horizontalSpacing, (int) verticalSpacing);
                btn.setLayoutParams(params);
                alignLeftOf(btn, R.id.num2);
                below(btn, R.id.num2);
                break;
            }
            case R.id.num6: {
                params.setMargins(0, 0, 0, (int) verticalSpacing);
                btn.setLayoutParams(params);
                alignLeftOf(btn, R.id.num3);
                below(btn, R.id.num3);
                break;
            }
            case R.id.num7: {
                params.setMargins(0, 0, (int) horizontalSpacing, (int) verticalSpacing);
                btn.setLayoutParams(params);
                alignLeftOf(btn, R.id.num1);
                below(btn, R.id.num4);
                break;
            }
            case R.id.num8: {
                params.setMargins(0, 0, (int) horizontalSpacing, (int) verticalSpacing);
                btn.setLayoutParams(params);
                alignLeftOf(btn, R.id.num2);
                below(btn, R.id.num5);
                break;
            }
            case R.id.num9: {
                params.setMargins(0, 0, 0, (int) verticalSpacing);
                btn.setLayoutParams(params);
                alignLeftOf(btn, R.id.num3);
                below(btn, R.id.num6);
                break;
            }
            case R.id.numBack: {
                params.setMargins(0, 0, (int) horizontalSpacing, 0);
                btn.setLayoutParams(params);
                alignLeftOf(btn, R.id.num1);
                below(btn, R.id.num7);
                break;
            }
            case R.id.num0: {
                params.setMargins(0, 0, (int) horizontalSpacing, 0);
                btn.setLayoutParams(params);
                alignLeftOf(btn, R.id.num2);
                below(btn, R.id.num8);
                break;
            }
            case R.id.numEnter: {
                btn.setLayoutParams(params);
                alignLeftOf(btn, R.id.num3);
                below(btn, R.id.num9);
                break;
            }
            default:
                break;
        }
        return btn;
    }

    /**
     * Applies to every child view, not only to KeypadCompatButton instances.
     */
    private void setClickable_toChild(final boolean clickable) {
        final int  childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            getChildAt(i).setClickable(clickable);
        }
    }

    /**
     * KeypadCompatButton のsetError を一括して行う
     */
    private void setErrorStateChildren(final boolean isError) {
        // Only children that are KeypadCompatButton get the error flag; any other child is
        // skipped.
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child instanceof KeypadCompatButton) {
                ((KeypadCompatButton) child).setError(isError);
            }
        }
    }

    /**
     * Reads three attributes by index from the KeypadView styleable: Enter enabled (default true),
     * vertical spacing and horizontal spacing (default 0). These reads must come before the
     * buttons are created, because createButton copies the spacing into margins only at creation.
     * Changing the fields later does not move the existing buttons.
     */
    public final void init(@NonNull Context context, @Nullable AttributeSet attr) {
        boolean enterEnabled = true;
        if (null != attr) {
            final TypedArray array = context.obtainStyledAttributes(attr, R.styleable.KeypadView);
            if (null != array) {
                enterEnabled = array.getBoolean(0, true);
                verticalSpacing = array.getDimension(1, 0);
                horizontalSpacing = array.getDimension(2, 0);
                // After recycle the array must not be read again.
                array.recycle();
            }
        }

        addView(createButton(context, R.id.num1));
        addView(createButton(context, R.id.num2));
        addView(createButton(context, R.id.num3));
        addView(createButton(context, R.id.num4));
        addView(createButton(context, R.id.num5));
        addView(createButton(context, R.id.num6));
        addView(createButton(context, R.id.num7));
        addView(createButton(context, R.id.num8));
        addView(createButton(context, R.id.num9));
        addView(createButton(context, R.id.numBack));
        addView(createButton(context, R.id.num0));
        // Enter is built separately so that its enabled state from the attribute is applied before
        // it is added.
        Button enter = createButton(context, R.id.numEnter);
        enter.setEnabled(enterEnabled);
        addView(enter);
    }

    public DrawMode getDrawMode() {
        return this.drawMode;
    }

    /**
     * Precondition shared with below and rightOf: v must already carry
     * RelativeLayout.LayoutParams, otherwise the cast throws.
     */
    public final void alignLeftOf(@NonNull final View v, @IdRes final int resId) {
        LayoutParams layoutParams = (LayoutParams) v.getLayoutParams();
        layoutParams.addRule(ALIGN_LEFT, resId);
        v.setLayoutParams(layoutParams);
    }

    public final void below(@NonNull final View v, @IdRes final int resId) {
        LayoutParams layoutParams = (LayoutParams) v.getLayoutParams();
        layoutParams.addRule(BELOW, resId);
        v.setLayoutParams(layoutParams);
    }

    public final void rightOf(@NonNull final View v, @IdRes final int resId) {
        LayoutParams layoutParams = (LayoutParams) v.getLayoutParams();
        layoutParams.addRule(RIGHT_OF, resId);
        // END_OF exists from API 17 on. Adding it as well as RIGHT_OF lets the position follow the
        // layout direction on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(END_OF, resId);
        }
        v.setLayoutParams(layoutParams);
    }

    /**
     * 子ViewをLockする
     */
    public void lockView() {
        // The early return keeps a repeated lock from walking the children again.
        if (locked) {
            return;
        }
        locked = true;
        setClickable_toChild(false);
    }

    @Override
    public void onClick(View v) {
        // The vibration comes before the key is handled, so every tap gives feedback, even a tap
        // that adds nothing.
        if (vibrationEnabled) {
            Lock.performKeyVibration(getContext());
        }

        switch (v.getId()) {
            case R.id.numBack: { // 戻る処理
                // Back removes one character: "123" becomes "12", and "1" becomes null rather than
                // an empty string. With nothing entered, inputNumber stays null. The listener is
                // told in every case, with the value after trimming.
                if (null != inputNumber) {
                    if (inputNumber.length() > 1) {
                        inputNumber = inputNumber.substring(0, inputNumber.length() - 1);
                    }
                    else {
                        inputNumber = null;
                    }
                }
                if (null != listener) {
                    listener.onBacked(inputNumber);
                }
                break;
            }
            case R.id.numEnter: { // エンター処理
                // The listener receives the number before it is cleared. With clearOnEnter false,
                // the digits stay for the next Enter.
                if (null != listener) {
                    listener.onClickEnter(inputNumber);
                }
                if (clearOnEnter) {
                    inputNumber = null;
                }
                break;
            }
            default: { // その他の数字ボタン
                // The cast holds because getKeyLabel returns only String literals, and Back and
                // Enter were handled above. Digits are appended in tap order, so tapping 1, 2 and
                // 3 gives "123".
                final String input = (String) getKeyLabel(v.getId());
                if (!input.isEmpty()) {
                    if (null == inputNumber) {
                        inputNumber = input;
                    }
                    else {
                        inputNumber = inputNumber + input;
                    }
                    if (null != listener) {
                        listener.onClickNumber(getKeyLabel(v.getId()));
                    }
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the normal RelativeLayout pass, the size is raised to at least the sum of the top
        // row's widths and the sum of the first column's heights. For example, keys of 100 by 80
        // px give a minimum of 300 by 320, so a measured 250 by 400 becomes 300 by 400. Margins
        // are not part of these sums.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int minWidth = (findViewById(R.id.num1).getMeasuredWidth() + findViewById(R.id.num2).getMeasuredWidth() + findViewById(R.id.num3).getMeasuredWidth());
        final int minHeight = (findViewById(R.id.num1).getMeasuredHeight()
                + findViewById(R.id.num4).getMeasuredHeight()
                + findViewById(R.id.num7).getMeasuredHeight()
                + findViewById(R.id.numBack).getMeasuredHeight());

        int widthSize = getMeasuredWidth();
        int heightSize = getMeasuredHeight();

        if (widthSize < minWidth) {
            widthSize = minWidth;
        }
        if (heightSize < minHeight) {
            heightSize = minHeight;
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects a state produced by this class's onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        locked = SavedState.getLocked(savedState);
        // The draw mode and its reset timer are not restored, so the keys are unlocked here.
        unlockView();
        clearOnEnter = SavedState.getClearOnEnter(savedState);
        inputNumber = SavedState.getInputNumber(savedState);
        vibrationEnabled = SavedState.getVibrationEnabled(savedState);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // drawMode is not saved, so a recreated view starts with drawMode null whatever mode it
        // had before.
        SavedState savedState = new SavedState(super.onSaveInstanceState());

        SavedState.setLocked(savedState, locked);
        SavedState.setClearOnEnter(savedState, clearOnEnter);
        SavedState.setInputNumber(savedState, inputNumber);
        SavedState.setVibrationEnabled(savedState, vibrationEnabled);
        return savedState;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN arrives before the click, which Android delivers after ACTION_UP. Touch
        // listeners fire on enabled views even after setClickable(false), so touching a key while
        // the error shows ends the error at once, clears the digits and tells the listener.
        // Returning false leaves the event to the button, so a click still follows when the key is
        // clickable.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (timer != null) {
                    // Stops the pending reset so that it cannot fire again after this manual
                    // reset.
                    timer.cancel();
                }
                if (drawMode == DrawMode.WRONG) {
                    setDrawMode(DrawMode.NORMAL);
                    inputNumber = null;

                    if (null != listener) {
                        listener.onDrawModeError(false);
                    }
                }
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
        }
        return false;
    }

    public void setDrawMode(DrawMode mode) {
        // Setting the same mode again returns here, so a second WRONG does not start another
        // timer.
        if (drawMode == mode) {
            return;
        }

        drawMode = mode;
        if (drawMode == DrawMode.NORMAL) {
            setErrorStateChildren(false);
            unlockView();
        }
        else {
            // Locking comes before the error look and the timer, so no digit can be added while
            // the error shows.
            lockView();
            setErrorStateChildren(true);

            if (null != listener) {
                listener.onDrawModeError(true);
            }

            startResetTimer();
        }
    }

    /**
     * Keeps the timer in a local variable so the task cancels its own Timer, ending that thread,
     * even if the field later points to another timer. After 2000 ms the reset is posted to
     * handler so that the views change on the handler's thread.
     */
    private void startResetTimer() {
            final Timer resetTimer = new Timer();
            timer = resetTimer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    resetTimer.cancel();
                    KeypadView.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // unlockView and setErrorStateChildren are also called directly
                            // because setDrawMode returns early when drawMode is already NORMAL.
                            // Either way, the keys end up unlocked and without the error look.
                            unlockView();
                            setDrawMode(DrawMode.NORMAL);
                            inputNumber = null;
                            setErrorStateChildren(false);
                            if (null != listener) {
                                listener.onDrawModeError(false);
                            }
                        }
                    });
                }
            }, 2 * 1000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the two-second reset after the view is attached again, because
        // onDetachedFromWindow cancelled the old timer and set it to null while the mode stayed
        // WRONG.
        if (drawMode == DrawMode.WRONG && timer == null) {
            startResetTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the timer and removes any reset already posted to handler, so no callback
        // touches the view or the listener after the view leaves the window.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    public void setEnterEnabled(final boolean enabled) {
        // Does nothing if the Enter key is missing or is not a KeypadCompatButton.
        View enterButton = findViewById(R.id.numEnter);
        if (null != enterButton && enterButton instanceof KeypadCompatButton) {
            enterButton.setEnabled(enabled);
        }
    }

    public void setOnNumberClickListener(NumberListener listener) {
        this.listener = listener;
    }

    public void setUseVibration(boolean use) {
        vibrationEnabled = use;
    }

    /**
     * Makes Enter keep inputNumber after notifying the listener; clearedEnter restores the default
     * of clearing it.
     */
    public void unClearedEnter() {
        this.clearOnEnter = false;
    }

    public void clearedEnter() {
        this.clearOnEnter = true;
    }

    public void clearInputNumber() {
        inputNumber = null;
    }

    /**
     * 子ViewをUnlockする
     */
    public void unlockView() {
        if (!locked) {
            return;
        }
        locked = false;
        setClickable_toChild(true);
    }

    /**
     * Parcel form of the keypad state. The Parcel constructor must read values in the same order
     * writeToParcel writes them: locked, clearOnEnter, inputNumber, vibrationEnabled.
     */
    public static class SavedState extends View.BaseSavedState {

        public boolean locked;
        public boolean clearOnEnter;
        public String inputNumber;
        public boolean vibrationEnabled;

        public SavedState(Parcelable savedState) {
            super(savedState);
        }

        public SavedState(final Parcel in) {
            super(in);
            // readValue returns a boxed Boolean, and the cast unboxes it.
            locked = (boolean) in.readValue(getClass().getClassLoader());
            clearOnEnter = (boolean) in.readValue(getClass().getClassLoader());
            inputNumber = in.readString();
            vibrationEnabled = (boolean) in.readValue(getClass().getClassLoader());
        }

        public static boolean getLocked(SavedState state) {
            return state.locked;
        }

        /**
         * Each of these setters returns the value it stored; the view ignores that return value.
         */
        public static boolean setLocked(SavedState state, boolean locked) {
            return state.locked = locked;
        }

        public static boolean getClearOnEnter(SavedState state) {
            return state.clearOnEnter;
        }

        public static boolean setClearOnEnter(SavedState state, boolean clear) {
            return state.clearOnEnter = clear;
        }

        public static String getInputNumber(SavedState state) {
            return state.inputNumber;
        }

        public static String setInputNumber(SavedState state, String inputNumber) {
            return state.inputNumber = inputNumber;
        }

        public static boolean getVibrationEnabled(SavedState state) {
            return state.vibrationEnabled;
        }

        public static boolean setVibrationEnabled(SavedState state, boolean enabled) {
            return state.vibrationEnabled = enabled;
        }

        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {

                    @Override
                    public SavedState createFromParcel(final Parcel source) {
                        return new SavedState(source);
                    }

                    @Override
                    public SavedState[] newArray(final int size) {
                        return new SavedState[size];
                    }
                };

        @Override
        public void writeToParcel(final Parcel out, final int flag) {
            super.writeToParcel(out, flag);
            // writeValue boxes the booleans so that readValue can read them back. A null
            // inputNumber is carried through by writeString and readString.
            out.writeValue(locked);
            out.writeValue(clearOnEnter);
            out.writeString(inputNumber);
            out.writeValue(vibrationEnabled);
        }
    }
}
