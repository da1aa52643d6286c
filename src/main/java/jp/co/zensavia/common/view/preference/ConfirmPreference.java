/*
 * An androidx DialogPreference shown as a plain confirmation with no content view of its own. Its
 * dialog fragment reports the yes/no result to the change listener. Each constructor calls
 * setupDialogLayout after the superclass has read its XML attributes.
 */
package jp.co.zensavia.common.view.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class ConfirmPreference extends DialogPreference {
    public ConfirmPreference(Context context) {
        super(context);
        setupDialogLayout();
    }

    public ConfirmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDialogLayout();
    }

    public ConfirmPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupDialogLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConfirmPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setupDialogLayout();
    }

    public final void setupDialogLayout() {
        // A layout id of 0 clears any layout set in XML, so the dialog shows only its title,
        // message and buttons.
        setDialogLayoutResource(0);
    }
}
