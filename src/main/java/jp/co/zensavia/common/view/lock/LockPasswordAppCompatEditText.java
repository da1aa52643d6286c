/*
 * A password field for the lock screen that checks length and character-class complexity and
 * reports text changes and the editor action to an onDrawModeChangeListener. setDrawMode(WRONG)
 * clears the text, sets the error look and starts a two-second timer that posts a return to NORMAL
 * through handler. Typing any character cancels that timer and resets to NORMAL at once. The
 * text-selection menu is cut down to Select all, and only the length and complexity settings go
 * into SavedState.
 */
package jp.co.zensavia.common.view.lock;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import jp.co.zensavia.common.view.ErrorStateAppCompatEditText;
import jp.co.zensavia.common.view.lock.Lock.DrawMode;
import jp.co.zensavia.securebrowserpro.R;

public class LockPasswordAppCompatEditText extends ErrorStateAppCompatEditText {

    /**
     * 0 turns off the length check in meetsMinLength.
     */
    public int minPasswordLength = 0;
    public boolean complexityRequired = false;

    public DrawMode drawMode;
    public Timer timer;
    public Handler handler = new Handler();

    public onDrawModeChangeListener drawModeListener = null;

    public LockPasswordAppCompatEditText(Context context) {
        super(context);
        initView();
    }

    public LockPasswordAppCompatEditText(Context context, AttributeSet attr) {
        super(context, attr);
        initView();
    }

    public LockPasswordAppCompatEditText(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initView();
    }

    public interface onDrawModeChangeListener {
        void onDrawModeError(final boolean isError);
        void onTextChanged(View v, Editable s);
        void onClickEnter(final String text);
    }

    private void initView() {
        this.setBackgroundResource(R.drawable.stroke_blue_with_state);
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // 何もしない
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // 何もしない
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Only non-empty text ends the error state, so the setText("") done when entering
                // WRONG does not undo it at once. The listener's onTextChanged still runs on every
                // change, empty or not.
                if (s.length() > 0) {
                    if (null != timer) {
                        // Cancels a pending reset so that it cannot fire after typing has already
                        // restored NORMAL.
                        timer.cancel();
                    }
                    if (LockPasswordAppCompatEditText.this.drawMode == DrawMode.WRONG) {
                        setDrawMode(DrawMode.NORMAL);
                        if (null != drawModeListener) {
                            drawModeListener.onDrawModeError(false);
                        }
                    }
                }
                if (null != drawModeListener) {
                    drawModeListener.onTextChanged(LockPasswordAppCompatEditText.this, s);
                }
            }
        });

        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An unspecified action returns false so the default handling runs. Any other
                // action hands the text to the listener and clears the field, which also triggers
                // onTextChanged with empty text. Without a listener, the action is not consumed.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    return false;
                }
                if (drawModeListener != null) {
                    drawModeListener.onClickEnter(v.getText().toString());
                    LockPasswordAppCompatEditText.this.setText("");
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns false when the length check fails; without complexityRequired, length alone decides.
     * Otherwise the text must not contain username (case-sensitive) and must match at least three
     * of four classes: digit, lowercase, uppercase and listed symbol. For example, "Abc123" scores
     * 3 and passes, "abc123" scores 2 and fails, and with username "abc" the text "xabcY1!" fails
     * before any counting.
     */
    public boolean checkComplexity(final String username) {
        // 最小文字数チェック
        if (!meetsMinLength()) {
            // 文字数不足
            return false;
        }

        // 複雑性要求チェック
        if (!complexityRequired) {
            // 複雑性を要求しない場合は文字数のみチェック
            return true;
        }
        if (null != username && getText().toString().contains(username)) {
            // ユーザ名を含む
            return false;
        }

        int count = 0;
        if (matchesPattern("[0-9]")) {
            count++;
        }
        if (matchesPattern("[a-z]")) {
            count++;
        }
        if (matchesPattern("[A-Z]")) {
            count++;
        }
        if (matchesPattern("[!#$%&@'()*+,-./_]")) {
            count++;
        }
        if (count >= 3) {
            return true;
        }
        return false;
    }

    public final boolean meetsMinLength() {
        return minPasswordLength == 0 || getText().length() >= minPasswordLength;
    }

    public final boolean matchesPattern(final String pattern) {
        // Uses find, so one matching character anywhere in the text is enough. The pattern is
        // compiled on every call.
        return Pattern.compile(pattern).matcher(getText().toString()).find();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        // The text is restored by the superclass; only the two settings come from SavedState.
        super.onRestoreInstanceState(savedState.getSuperState());

        minPasswordLength = savedState.passwordLength;
        complexityRequired = savedState.complexityRequired;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.passwordLength = minPasswordLength;
        savedState.complexityRequired = complexityRequired;
        return savedState;
    }

    public void setComplexity(boolean complexity) {
        complexityRequired = complexity;
    }

    public void setDrawMode(DrawMode mode) {
        if (drawMode == mode) {
            return;
        }

        drawMode = mode;
        if (drawMode == DrawMode.NORMAL) {
            setError(false);
            if (null != drawModeListener) {
                drawModeListener.onDrawModeError(false);
            }
        }
        else {
            // drawMode is already WRONG when the text is cleared, and afterTextChanged ignores
            // empty text, so the error holds until the user types or the timer fires.
            setText("");
            setError(true);
            if (null != drawModeListener) {
                drawModeListener.onDrawModeError(true);
            }
            // Each entry into WRONG creates a new Timer. After 2000 ms its task posts
            // setDrawMode(NORMAL) to handler, which clears the error and calls
            // onDrawModeError(false).
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LockPasswordAppCompatEditText.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDrawMode(DrawMode.NORMAL);
                        }
                    });
                }
            }, 2 * 1000);
        }
    }

    public void setMinPasswordLength(int minPasswordLength) {
        this.minPasswordLength = minPasswordLength;
    }

    public void setOnDrawModeChangeListener(onDrawModeChangeListener listener) {
        this.drawModeListener = listener;
    }

    @Override
    public ActionMode startActionMode(final ActionMode.Callback callback, final int type) {
        // Removes every item except Select all from the selection menu. The ids are collected
        // first and removed afterwards, because removing by index inside the loop would shift the
        // later items and skip some. A null mode is returned unchanged.
        final ActionMode mode = super.startActionMode(callback, type);
        if (mode == null) {
            return mode;
        }
        final Menu menu = mode.getMenu();
        final int size = menu.size();
        if (size > 0) {
            final List<Integer> removeIds = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                final MenuItem item = menu.getItem(i);
                if (item != null) {
                    removeIds.add(item.getItemId());
                }
            }
            for (final int removeId : removeIds) {
                if (removeId != android.R.id.selectAll) {
                    menu.removeItem(removeId);
                }
            }
        }
        return mode;
    }

    /**
     * The Parcel constructor must read in the same order writeToParcel writes: the length as an
     * int first, then the complexity flag as a boxed value.
     */
    public static class SavedState extends View.BaseSavedState {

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

        public int passwordLength;
        public boolean complexityRequired;

        public SavedState(Parcelable savedState) {
            super(savedState);
        }

        public SavedState(final Parcel in) {
            super(in);
            passwordLength = in.readInt();
            complexityRequired = (boolean) in.readValue(getClass().getClassLoader());
        }

        @Override
        public String toString() {
            return "LockPasswordEditText.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " PasswordLength = " + passwordLength
                    + ", complexity + " + complexityRequired + "}";
        }

        @Override
        public void writeToParcel(final Parcel out, final int flag) {
            super.writeToParcel(out, flag);
            out.writeInt(passwordLength);
            out.writeValue(complexityRequired);
        }
    }
}
