/*
 * A framework Preference that shows only a title row in the blue-title layout and never reads or
 * writes a stored value. Every constructor reaches init, directly or through the one-argument
 * constructor. This sets the layout and the non-persistent flag before any title is applied.
 */
package jp.co.zensavia.common.view.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;

import jp.co.zensavia.securebrowserpro.R;

public class BlueTitlePreference extends Preference {
    //-----------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------
    public BlueTitlePreference(Context context) {
        super(context);
        init();
    }

    public BlueTitlePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BlueTitlePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BlueTitlePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public BlueTitlePreference(Context context, CharSequence title) {
        this(context);
        setTitle(title);
    }

    public BlueTitlePreference(Context context, int resId) {
        this(context);
        setTitle(resId);
    }

    /**
     * Marked final so a subclass cannot override this method while it is being called from a
     * constructor. With setPersistent(false), no value is kept under this preference's key.
     */
    public final void init() {
        setLayoutResource(R.layout.preference_blue_title);
        setPersistent(false);
    }
}
