/*
 * An edit text that shows a clear icon at its right end while it is focused, enabled and
 * non-empty. Lifting a touch over that icon empties the text. The view registers itself as its own
 * touch, focus and key listener, so the public setters only store the caller's listener, which the
 * view's handlers call after or instead of their own logic. An OnClearableListener receives key
 * events ahead of the key listener, a callback after clearing, and every text change. Layout
 * attributes choose whether a gray stroke background is applied and how the icon is placed
 * vertically.
 */
package jp.co.zensavia.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import jp.co.zensavia.securebrowserpro.R;

public class ClearableAppCompatEditText extends NonSharedAppCompatEditText implements View.OnTouchListener,
                                                                                      View.OnFocusChangeListener,
                                                                                      View.OnKeyListener {

    public enum Gravity {
        CENTER(0),
        BOTTOM(1);

        public int value;

        Gravity(int value){
            this.value = value;
        }

        /**
         * Any value other than 0 or 1 throws, and initialize catches that and falls back to
         * CENTER.
         */
        public static Gravity fromValue(int value){
            for(Gravity e: Gravity.values()){
                if(e.value == value) {
                    return e;
                }
            }
            throw new IllegalArgumentException("not gravity");
        }
    }

    /**
     * These fields hold the caller's listeners. The real listener slots hold this view, which
     * forwards to them.
     */
    public View.OnTouchListener userTouchListener;
    public View.OnFocusChangeListener userFocusListener;
    public View.OnKeyListener userKeyListener;

    public Drawable clearIcon;
    public Gravity iconGravity = Gravity.CENTER;
    public OnClearableListener clearableListener;
    /**
     * Reused by onDraw to measure the text without allocating a Rect on each frame.
     */
    public Rect textBounds = new Rect();

    /**
     * onTextKey takes precedence over userKeyListener. When set, it alone decides whether a key is
     * consumed.
     */
    public interface OnClearableListener {
        boolean onTextKey(View edit, int keyCode, KeyEvent key);
        void didClearText(View edit);
        // text edit listeners (content may not be valid)
        void textChanged(View edit, Editable s);
    }

    public ClearableAppCompatEditText(Context context) {
        super(context);
        initialize(context, null);
    }

    public ClearableAppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public ClearableAppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    /**
     * Called from every constructor after super has applied the XML attributes. A right compound
     * drawable declared in the layout therefore becomes the clear icon; otherwise the bundled
     * cross drawable is loaded.
     */
    public final void initialize(final Context context, AttributeSet attributeSet) {
        // Checking for a compound drawable on the right
        this.clearIcon = getCompoundDrawables()[2];

        if (clearIcon == null) {
            // Check if we are running on a 6.0 (or higher than 23) device
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                clearIcon = getResources().getDrawable(R.drawable.cross_lock, null);
            } else {
                clearIcon = ContextCompat.getDrawable(context, R.drawable.cross_lock);
            }
        }

        if (clearIcon != null) {
            // setCompoundDrawables draws each drawable with its existing bounds, so the bounds
            // must be set here or the icon would have empty bounds.
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        }

        // The icon starts hidden and appears only once the view gains focus with non-empty text.
        setClearIconVisible(false);

        Boolean showBackground = true;

        if (null != attributeSet) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ClearableView);

            if (typedArray != null) {
                showBackground = typedArray.getBoolean(R.styleable.ClearableView_showBackground, true);
                int origin = typedArray.getInt(R.styleable.ClearableView_iconGravity, 0);
                try {
                    // An unrecognised iconGravity value lands in the catch and becomes CENTER.
                    iconGravity = Gravity.fromValue(origin);
                } catch (Exception e) {
                    iconGravity = Gravity.CENTER;
                }

                typedArray.recycle();
            }
        }

        if (showBackground) {
            setBackgroundResource(R.drawable.stroke_gray_width1px);
        }

        // Setting the touch listener on ourselves
        super.setOnTouchListener(this);
        // These calls, like the touch one above, go to super so the real listener slots hold this
        // view. The overrides below only record the caller's listener and never replace this
        // wiring.
        super.setOnFocusChangeListener(this);
        super.setOnKeyListener(this);

        addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The icon follows the text only while focused and enabled, matching
                        // onFocusChange. Text set on an unfocused view leaves the icon hidden.
                        if (isFocused() && isEnabled()) {
                            setClearIconVisible(!getText().toString().isEmpty());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Fires after every edit, including the empty string set by a clear.
                        if (getClearableListener(ClearableAppCompatEditText.this) != null) {
                            getClearableListener(ClearableAppCompatEditText.this).textChanged(ClearableAppCompatEditText.this, s);
                        }
                    }
                }
        );
    }

    public static OnClearableListener getClearableListener(ClearableAppCompatEditText view) {
        return view.clearableListener;
    }

    @Override
    public void onDraw(Canvas canvas) {

        // With BOTTOM gravity and non-empty text, the right drawable's vertical bounds are
        // recomputed before each draw. The offset comes from the gap between the font top and the
        // glyph top, half the top padding, and a quarter of the line's ascent plus descent. For
        // example, height 100, icon 24, gap 5, top padding 10, fm.top -30 and descent 8 give 38 -
        // 5 - 5 - 9 = 19, so the bounds span 19 to 43.
        if (iconGravity == Gravity.BOTTOM && !TextUtils.isEmpty(getText())) {
            Drawable right = getCompoundDrawables()[2]; // right End
            if (right != null) {
                int top;
                Paint.FontMetricsInt fm = getPaint().getFontMetricsInt();
                getPaint().getTextBounds(getText().toString(), 0, length(), textBounds);
                // baseline offset from the top of the line
                top = Math.round(textBounds.top - fm.top);
                top = (getHeight()-right.getIntrinsicHeight())/2 - top - getPaddingTop()/2 - (Math.abs(fm.top)+fm.descent)/4;
                right.setBounds(0, top, right.getIntrinsicWidth(), top+right.getIntrinsicHeight());
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void onFocusChange(View v, final boolean hasFocus) {
        // Clear button appears only when the EditText has focus
        if (hasFocus && isEnabled()) {
            setClearIconVisible(!getText().toString().isEmpty());
        } else {
            // Losing focus or being disabled always hides the icon.
            setClearIconVisible(false);
        }

        if (null != userFocusListener) {
            userFocusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // When a clearable listener is set, userKeyListener is never called.
        if (clearableListener != null) {
            // allows filter for key input on EditText
            return clearableListener.onTextKey(v, keyCode, event);
        } else if (null != userKeyListener) {
            return userKeyListener.onKey(v, keyCode, event);
        } else {
            // return false to allow normal handling
            return false;
        }
    }

    /**
     * Displays/Hides the clear drawable
     * @param visible Whether to show the clear drawable
     */
    public void setClearIconVisible(boolean visible) {
        Drawable iconRight = visible ? clearIcon : null;

        Drawable[] drawables = getCompoundDrawables();
        // Only the right slot is replaced, so the left, top and bottom drawables survive showing
        // or hiding the icon.
        setCompoundDrawables(drawables[0], drawables[1], iconRight, drawables[3]);

        if (visible && clearIcon != null) {
            // The 30-pixel gap is applied when the icon is shown and is not reset when it is
            // hidden.
            setCompoundDrawablePadding(30);
        }

        invalidate();
    }

    /**
     * The hit area is the strip of the icon's intrinsic width just inside the right padding. For
     * example, width 400, right padding 10 and icon 24 give x greater than 366. A visible right
     * drawable of any kind makes this strip active.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Detect if a touch event is inside drawable area
        if (getCompoundDrawables()[2] != null && motionEvent.getX() > (getWidth()
                - getPaddingRight() - getCompoundDrawables()[2].getIntrinsicWidth())) {

            // Every action inside the strip is consumed, so editing never sees those touches. The
            // text is cleared only on ACTION_UP.
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                setText("");
                if (clearableListener != null) {
                    clearableListener.didClearText(view);
                }
            }

            return true;
        }

        // Touches outside the icon go to the caller's listener; otherwise false lets normal
        // editing handle them.
        if (null != userTouchListener) {
            return userTouchListener.onTouch(view, motionEvent);
        }

        return false;
    }

    // register a listener for key in EditText, text changed and content of view cleared
    public void setClearableListener(OnClearableListener listener) {
        this.clearableListener = listener;
    }

    // register a listener for focus changed for the EditText
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        userFocusListener = listener;
    }

    // register a listener for touches on the EditText
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        userTouchListener = listener;
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        // The listener is only stored, and onKey consults it only when no clearable listener is
        // set.
        userKeyListener = listener;
    }
}
