/*
 * Text view that shows a search counter as "index/total", in black when total is positive and in
 * emptyTextColor otherwise, with the index forced to 0 in that case. Every update goes through
 * setFractionFormatText, which stores both numbers and makes the view visible.
 */
package jp.co.zensavia.common.view.browser;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

import jp.co.zensavia.securebrowserpro.R;

public class FractionAppCompatTextView extends AppCompatTextView {

    public int total = 0;
    public int index = 0;
    public int emptyTextColor = Color.RED;

    public FractionAppCompatTextView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public FractionAppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public FractionAppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    public final void initAttributes(Context context, AttributeSet attrs) {
        // A minimum of 3 ems keeps the width steady as the counter changes, for example from "9/9"
        // to "10/12".
        setMinEms(3);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FractionAppCompatTextView);
            // Reads the first attribute of the FractionAppCompatTextView styleable as the empty
            // colour, defaulting to red.
            emptyTextColor = a.getColor(0, Color.RED);
            a.recycle();
        }
    }

    public void setFractionFormatReset() {
        setVisibility(View.INVISIBLE);
        setFractionFormatText(0,0);
    }

    public void setFractionFormatText(int _total, int _index) {
        this.total = _total;
        this.index = _index;

        // A total of 0 or below zeroes the index: (0, 4) shows "0/0".
        if (total > 0) {
            setTextColor(Color.BLACK);
        } else {
            setTextColor(emptyTextColor);
            this.index = 0;
        }

        setText(String.format(Locale.getDefault(), "%d/%d", this.index, total));
        setVisibility(View.VISIBLE);
    }

    public int currentIndex() {
        return index;
    }

    public int getToatal() { return total; }

    public void setIndex(int _index) {
        setFractionFormatText(this.total, _index);
    }
}
