/*
 * A horizontal pair of views built in code: a text view filling the spare width and an image
 * button sized to its content. Text styling attributes from the layout are copied onto the inner
 * text view, and android:src onto the button. Clicking the button empties the text and then calls
 * the stored listener, passing this container as the view. setError pushes the flag to both
 * children and to the container's own drawable state, so each can be styled by a state_error
 * selector.
 */
package jp.co.zensavia.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.LinearLayoutCompat;

import jp.co.zensavia.securebrowserpro.R;

public class ClearableAppCompatTextView extends LinearLayoutCompat implements View.OnClickListener {
    public ErrorStateAppCompatTextView textView;
    public ErrorStateAppCompatImageButton errorButton;

    /**
     * The setOnClickListener override never passes the listener to the superclass, so only button
     * clicks reach it.
     */
    public View.OnClickListener clickListener = null;

    public ClearableAppCompatTextView(Context context) {
        super(context);
        initViews(context, null);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    @Override
    public void onClick(View view) {
        // The text is cleared before the listener runs, so getText inside the listener returns
        // empty text.
        textView.setText("");

        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }

    public ClearableAppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public ClearableAppCompatTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    public final void initViews(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);

        textView = new ErrorStateAppCompatTextView(context);
        // A width of 0 with weight 1 makes the text view take whatever width the button leaves.
        LayoutParams textParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        textView.setLayoutParams(textParams);

        errorButton = new ErrorStateAppCompatImageButton(context);
        LayoutParams buttonParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonParams.gravity = Gravity.CENTER;
        errorButton.setLayoutParams(buttonParams);
        // Zero padding and no background leave only the button's image visible.
        errorButton.setPadding(0, 0, 0, 0);
        errorButton.setBackgroundResource(0);

        if (null != attrs) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ClearableAppCompatTextView);
            if (typedArray != null) {
                // Only attributes actually present are visited, so missing ones keep the
                // children's defaults.
                for (int i = 0; i < typedArray.getIndexCount(); ++i) {
                    int attr = typedArray.getIndex(i);
                    switch (attr) {
                        case R.styleable.ClearableAppCompatTextView_android_textSize: {
                            // The 15-pixel fallback applies only if the attribute carries no
                            // value.
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                 typedArray.getDimensionPixelSize(attr, 15));
                            break;
                        }
                        case R.styleable.ClearableAppCompatTextView_android_textColor: {
                            ColorStateList colorStateList = typedArray.getColorStateList(attr);
                            if (colorStateList != null) {
                                textView.setTextColor(colorStateList);
                            } else {
                                // default text color
                                textView.setTextColor(ColorStateList.valueOf(0xFF000000));
                            }
                            break;
                        }
                        case R.styleable.ClearableAppCompatTextView_android_gravity: {
                            textView.setGravity(typedArray.getInt(attr, -1));
                            break;
                        }
                        case R.styleable.ClearableAppCompatTextView_android_src: {
                            Drawable drawable = typedArray.getDrawable(attr);
                            if (drawable != null) {
                                errorButton.setImageDrawable(drawable);
                            }
                            break;
                        }
                        case R.styleable.ClearableAppCompatTextView_android_maxLines: {
                            int lines = typedArray.getInt(attr, -1);
                            textView.setMaxLines(lines);
                            // A value of 1 also switches the text view into single-line mode.
                            if (lines == 1) {
                                textView.setSingleLine();
                            }
                            break;
                        }
                        case R.styleable.ClearableAppCompatTextView_android_maxLength: {
                            int value = typedArray.getInt(attr, -1);
                            // A non-negative value replaces any existing filters with a length
                            // limit; for example, 20 caps the text at 20 characters. A negative
                            // value removes all filters.
                            if (value >= 0) {
                                textView.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(value)});
                            } else {
                                textView.setFilters( new InputFilter[0]);
                            }
                            break;
                        }
                        case R.styleable.ClearableAppCompatTextView_android_inputType: {
                            textView.setInputType(typedArray.getInt(attr, InputType.TYPE_NULL));
                            break;
                        }
                    }
                }
                typedArray.recycle();
            }
        }
        // Button clicks route through this container's onClick, which clears the text and then
        // notifies the listener.
        errorButton.setOnClickListener(this);

        // Adding in this order puts the text first and the button after it in the horizontal row.
        addView(textView);
        addView(errorButton);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public boolean error = false;

    public boolean isError() {
        return error;
    }

    public void setError(boolean value) {
        error = value;
        textView.setError(value);
        errorButton.setError(value);
        // Rebuilds the container's state through onCreateDrawableState using the new flag.
        refreshDrawableState();
    }

    public static final int[] ERROR_STATE_SET = {R.attr.state_error};
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_error and is filled only when error is true.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (error) {
            mergeDrawableStates(drawableState, ERROR_STATE_SET);
        }
        return drawableState;
    }
}
