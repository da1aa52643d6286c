/*
 * Inflates three checkable text views into this layout and makes them act as a single-choice group
 * for picking a lock type. Every click goes through onClick, whether it comes from a tap or from
 * one of the select methods. onClick checks the chosen box and unchecks the other two, and
 * getLockType then reads the boxes in a fixed order. initView runs from every constructor and
 * assigns the three box fields, so the other methods rely on it having run.
 */
package jp.co.zensavia.common.view.login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.zensavia.common.view.AppCompatCheckedTextView;
import jp.co.zensavia.securebrowserpro.R;

public class SelectLockView extends LoginPercentRelativeLayout implements View.OnClickListener {

    public enum LockType {
        PASS_CODE,
        PATTERN,
        PASSWORD,
    }

    public AppCompatCheckedTextView passCodeBox;
    public AppCompatCheckedTextView patternBox;
    public AppCompatCheckedTextView passwordBox;

    public SelectLockView(Context context) {
        super(context);
        initView(context);
    }

    public SelectLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SelectLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Attaches the inflated layout to this view (attachToRoot is true), so findViewById finds the
     * boxes as its children. The fixed id replaces any id given in XML.
     */
    public final void initView(Context context) {
        LayoutInflater inflater;
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.select_lock_view, this, true);

        this.setId(R.id.selectLockView);

        passCodeBox = (AppCompatCheckedTextView) findViewById(R.id.passCodeCheckBox);
        passCodeBox.setOnClickListener(this);

        patternBox = (AppCompatCheckedTextView) findViewById(R.id.patternCheckBox);
        patternBox.setOnClickListener(this);

        passwordBox = (AppCompatCheckedTextView) findViewById(R.id.passwordCheckBox);
        passwordBox.setOnClickListener(this);
    }

    /**
     * The boxes are tested in the order pass code, pattern, password, so if several are checked
     * the earliest one wins. With none checked it falls back to PASS_CODE, the same result as a
     * checked pass-code box.
     */
    public LockType getLockType() {
        if(passCodeBox.isChecked()) {
            return LockType.PASS_CODE;
        } else if(patternBox.isChecked()) {
            return LockType.PATTERN;
        } else if(passwordBox.isChecked()) {
            return LockType.PASSWORD;
        } else {
            return LockType.PASS_CODE;
        }
    }

    @Override
    public void onClick(View v) {
        // Each case acts only when the tapped box is unchecked, so tapping the current choice
        // keeps it checked instead of toggling it off. After any case runs, that box is checked
        // and the other two are not.
        switch (v.getId()) {
            case R.id.patternCheckBox:
                if(!patternBox.isChecked()) {
                    patternBox.setChecked(true);
                    passCodeBox.setChecked(false);
                    passwordBox.setChecked(false);
                }
                break;
            case R.id.passCodeCheckBox:
                if(!passCodeBox.isChecked()) {
                    passCodeBox.setChecked(true);
                    patternBox.setChecked(false);
                    passwordBox.setChecked(false);
                }
                break;
            case R.id.passwordCheckBox:
                if(!passwordBox.isChecked()) {
                    passwordBox.setChecked(true);
                    passCodeBox.setChecked(false);
                    patternBox.setChecked(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Going through onClick gives a selection made in code the same one-checked rule as a tap.
     */
    public void selectPassCode() {
        this.onClick(passCodeBox);
    }

    public void selectPattern() {
        this.onClick(patternBox);
    }

    public void selectPassword() {
        this.onClick(passwordBox);
    }

    @Override
    public void setEnabled_allViews(boolean enable) {
        passCodeBox.setEnabled(enable);
        patternBox.setEnabled(enable);
        passwordBox.setEnabled(enable);
    }
}
