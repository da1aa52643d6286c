/*
 * A framework EditTextPreference reused as a delete confirmation. It shows a red-title row, and
 * its dialog carries only the removal message with no layout of its own. Each button press first
 * runs the normal EditTextPreference handling, then passes the button id to an optional
 * OnDeletePreferenceClickListener. Every constructor reaches init, so the layouts and message are
 * set before use.
 */
package jp.co.zensavia.common.view.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.securebrowserpro.R;

public class DeletePreference extends EditTextPreference {
    //-----------------------------------------------------------------------
    // Members
    //-----------------------------------------------------------------------
    public OnDeletePreferenceClickListener deleteListener = null;

    //-----------------------------------------------------------------------
    // Interfaces
    //-----------------------------------------------------------------------
    public interface OnDeletePreferenceClickListener {
        /**
         * which is the DialogInterface button constant that was pressed, such as BUTTON_POSITIVE.
         */
        void onClick(int which);
    }

    //-----------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------
    public DeletePreference(Context context) {
        super(context);
        init();
    }

    public DeletePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeletePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DeletePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public DeletePreference(Context context, int resId) {
        this(context);
        setTitle(resId);
    }

    //-----------------------------------------------------------------------
    // Overrides / Interface Implementations
    //-----------------------------------------------------------------------
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The superclass runs first so it records the pressed button before the listener is told.
        super.onClick(dialog, which);

        if (deleteListener != null) {
            deleteListener.onClick(which);
        }
    }

    //-----------------------------------------------------------------------
    // Public Methods
    //-----------------------------------------------------------------------
    public void setOnDeletePreferenceClickListener(OnDeletePreferenceClickListener listener) {
        deleteListener = listener;
    }

    //-----------------------------------------------------------------------
    // Private Methods
    //-----------------------------------------------------------------------
    public final void init() {
        SSBLog.d();
        setLayoutResource(R.layout.preference_red_title);
        // A layout id of 0 gives the dialog no content view, so no text field appears, only the
        // message and buttons.
        setDialogLayoutResource(0);
        setDialogMessage(R.string.msg_removeConf);
    }
}
