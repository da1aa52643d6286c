/*
 * Radio button whose label can carry a second, smaller line. setSummary appends a newline and the
 * summary in the small text appearance, and getText strips that line again so callers see only the
 * title. The summary comes from the first styleable attribute or from a later setSummary call.
 */
package jp.co.zensavia.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import jp.co.zensavia.securebrowserpro.R;

public class SummaryRadioButton extends AppCompatRadioButton {
    public CharSequence summary;

    public SummaryRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public SummaryRadioButton(Context context) {
        this(context, null);
    }

    public SummaryRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Index 0 of the SummaryRadioButton styleable is read as the summary; a missing or empty
        // value leaves the label unchanged.
        if (attrs != null) {
            TypedArray typeArray = context.obtainStyledAttributes(attrs,
                    R.styleable.SummaryRadioButton);
            if (typeArray.hasValue(0)) {
                summary = typeArray.getString(0);
            }
            typeArray.recycle();
        }
        if (summary != null && summary.length() > 0) {
            setSummary(summary);
        }
    }

    public CharSequence getSummary() {
        return summary;
    }

    @Override
    public CharSequence getText() {
        CharSequence text = super.getText();
        // Example: a label "Sync\nWi-Fi only" with summary "Wi-Fi only" returns "Sync". The result
        // is a plain String without spans.
        if(summary != null && summary.length() > 0 && text.toString().contains(summary)) {
            return text.toString().replace("\n" + summary, "");
        }
        return text;
    }

    public void setSummary(CharSequence summary) {
        TextAppearanceSpan textStyle = new TextAppearanceSpan(getContext(),
                android.R.style.TextAppearance_Small);
        // Get title
        String title = this.getText() + "\n";
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append(title);
        int start = spannableString.length();
        spannableString.append(summary);
        int end = spannableString.length();
        spannableString.setSpan(textStyle, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.summary = summary;
        setText(spannableString);
    }
}
