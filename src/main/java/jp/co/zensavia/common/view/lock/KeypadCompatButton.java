/*
 * A round keypad button for the pass code screen that always measures to a fixed square the size
 * of the pass_code_button_diameter dimension. Its styling depends on its id: the numEnter button
 * gets the enter background and text color, and every other id gets the regular ones. Each
 * constructor reads the diameter and then applies the background. setId reapplies the enter
 * background when that id is assigned later.
 */
package jp.co.zensavia.common.view.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import jp.co.zensavia.common.view.ErrorStateAppCompatButton;
import jp.co.zensavia.securebrowserpro.R;

public class KeypadCompatButton extends ErrorStateAppCompatButton {
    public final int diameter;

    public KeypadCompatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        diameter = context.getResources().getDimensionPixelSize(R.dimen.pass_code_button_diameter);
        applyStyle();
    }

    public KeypadCompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        diameter = context.getResources().getDimensionPixelSize(R.dimen.pass_code_button_diameter);
        applyStyle();
    }

    public KeypadCompatButton(Context context) {
        super(context);
        diameter = context.getResources().getDimensionPixelSize(R.dimen.pass_code_button_diameter);
        applyStyle();
    }

    public final void applyStyle() {
        if (Build.VERSION.SDK_INT >= 21){
            // Clears the press elevation animator on API 21 and above, where it exists.
            this.setStateListAnimator(null);
        }
        if(this.getId() == R.id.numEnter){
            this.setBackgroundResource(R.drawable.pass_code_enter_button);
        } else {
            this.setBackgroundResource(R.drawable.pass_code_button);
        }
    }

    public int getDefaultSize() {
        return diameter;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Text color and a 9 pt text size are set on every draw, overriding any values set from
        // XML or code.
        int enterTextColorId;
        if(this.getId() == R.id.numEnter){
            enterTextColorId = R.color.pass_code_enter_string;
        } else {
            enterTextColorId = R.color.pass_code_button_text_color;
        }
        // The two-argument getColorStateList exists from API 23; older releases go through
        // ContextCompat.
        if(Build.VERSION.SDK_INT >= 23){
            this.setTextColor(this.getResources().getColorStateList(enterTextColorId, null));
        } else {
            this.setTextColor(ContextCompat.getColorStateList(getContext(), enterTextColorId));
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PT, 9);
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs, so the button is diameter by diameter pixels
        // whatever its layout params say.
        setMeasuredDimension(diameter, diameter);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        if(id == R.id.numEnter){
            this.setBackgroundResource(R.drawable.pass_code_enter_button);
        }
    }
}
