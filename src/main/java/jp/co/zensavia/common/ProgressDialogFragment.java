/*
 * Builder puts every setting into an arguments Bundle, and create() gives each fragment its own
 * copy of that Bundle. onCreate and onCreateDialog read the settings back from the fragment's
 * arguments rather than from the Builder, so a fragment the system recreates builds the same
 * dialog again. Button clicks, the dialog being shown and cancellation reach the host activity
 * through getCallback(), which checks the useCallback flag and the activity's type each time it is
 * called. tagObject is only a field and is not in the arguments, so a recreated fragment hands
 * back null.
 */
package jp.co.zensavia.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

/**
 * A dialog fragment whose dialog is an {@link ProgressDialog}, built with {@link Builder}. When
 * the host activity is a {@link Callback} (and the builder was asked to use it), it hears of the
 * dialog being shown, of its buttons and of its cancellation.
 */
public class ProgressDialogFragment extends SSBDialogFragment {

    public interface Callback {
        void onProgressDialogShow(DialogInterface dialog);

        /**
         * @param which     the button pressed (DialogInterface.BUTTON_POSITIVE / NEGATIVE)
         * @param tagObject what was set with setTagObject, or null
         */
        void onProgressDialogSucceeded(int requestCode, int which, Bundle args, Object tagObject);

        /**
         * This class always passes null for args, here and in onProgressDialogSucceeded.
         */
        void onProgressDialogCancelled(int requestCode, Bundle args);
    }

    /**
     * Keys into the fragment's arguments. Recreated fragments read their settings back through
     * these keys, so renaming one drops that setting from them.
     */
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_CANCELABLE = "cancelable";
    private static final String ARG_CANCELED_TOUCH_OUTSIDE = "canceledTouchOutside";
    private static final String ARG_PROGRESS_STYLE = "progressStyle";
    private static final String ARG_INDETERMINATE = "indeterminate";
    private static final String ARG_PROGRESS_NUMBER_FORMAT = "progressNumberFormat";
    private static final String ARG_USE_CALLBACK = "useCallback";
    /** The dialogs are told apart by their tags, so every one reports request code 0. */
    private static final int REQUEST_CODE = 0;

    /**
     * Set by setTagObject() and returned by each button click, and null until it is set.
     */
    private Object tagObject;

    /**
     * Each setter writes into one Bundle and returns the builder so calls can be chained. Settings
     * that are never set stay absent: no message, no buttons, determinate progress and the
     * dialog's own number format.
     */
    public static class Builder {
        private final FragmentActivity activity;
        private final Bundle args = new Bundle();
        /**
         * A null tag is passed unchanged to show().
         */
        private String tag;

        /** The activity is told of the dialog's events when it is a Callback. */
        public Builder(FragmentActivity activity) {
            this(activity, true);
        }

        public Builder(FragmentActivity activity, boolean useCallback) {
            this.activity = activity;
            // Cancelable, outside-touch cancel and the spinner style are set up front, so the
            // reading code finds these defaults even if the setters are never called.
            args.putBoolean(ARG_USE_CALLBACK, useCallback);
            args.putBoolean(ARG_CANCELABLE, true);
            args.putBoolean(ARG_CANCELED_TOUCH_OUTSIDE, true);
            args.putInt(ARG_PROGRESS_STYLE, ProgressDialog.STYLE_SPINNER);
        }

        /**
         * A resource id of 0 means no message, because onCreateDialog skips a 0.
         */
        public Builder message(@StringRes int message) {
            args.putInt(ARG_MESSAGE, message);
            return this;
        }

        public Builder positive(@StringRes int label) {
            args.putInt(ARG_POSITIVE, label);
            return this;
        }

        public Builder negative(@StringRes int label) {
            args.putInt(ARG_NEGATIVE, label);
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            args.putBoolean(ARG_CANCELABLE, cancelable);
            return this;
        }

        public Builder canceledTouchOutside(boolean canceledTouchOutside) {
            args.putBoolean(ARG_CANCELED_TOUCH_OUTSIDE, canceledTouchOutside);
            return this;
        }

        /** ProgressDialog.STYLE_SPINNER (0) or STYLE_HORIZONTAL */
        public Builder progressStyle(int style) {
            args.putInt(ARG_PROGRESS_STYLE, style);
            return this;
        }

        public Builder indeterminate(boolean indeterminate) {
            args.putBoolean(ARG_INDETERMINATE, indeterminate);
            return this;
        }

        /** "" hides the number shown beside the bar. */
        public Builder progressNumberFormat(String format) {
            // Storing null still creates the key, so onCreateDialog then passes null to
            // setProgressNumberFormat.
            args.putString(ARG_PROGRESS_NUMBER_FORMAT, format);
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public ProgressDialogFragment create() {
            ProgressDialogFragment fragment = new ProgressDialogFragment();
            // The copy keeps later calls on this builder from changing fragments it has already
            // made.
            fragment.setArguments(new Bundle(args));
            return fragment;
        }

        /** Shows the dialog on the activity under the tag. */
        public ProgressDialogFragment show() {
            ProgressDialogFragment fragment = create();
            // DialogFragment.show() commits a fragment transaction, and that commit throws
            // IllegalStateException once the activity's state is saved.
            fragment.show(activity.getSupportFragmentManager(), tag);
            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment without arguments stays cancelable. setCancelable on the fragment governs
        // Back for the dialog it shows.
        setCancelable(getArguments() == null || getArguments().getBoolean(ARG_CANCELABLE, true));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty Bundle stands in for missing arguments, so every getter below returns its
        // default.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(args.getInt(ARG_PROGRESS_STYLE, ProgressDialog.STYLE_SPINNER));
        // getInt returns 0 for a missing key, so leaving out message, positive or negative skips
        // that part.
        if (args.getInt(ARG_MESSAGE) != 0) {
            dialog.setMessage(getString(args.getInt(ARG_MESSAGE)));
        }
        dialog.setIndeterminate(args.getBoolean(ARG_INDETERMINATE, false));
        if (args.containsKey(ARG_PROGRESS_NUMBER_FORMAT)) {
            dialog.setProgressNumberFormat(args.getString(ARG_PROGRESS_NUMBER_FORMAT));
        }
        // One listener serves both buttons, and the which argument tells them apart. The callback
        // gets REQUEST_CODE and null args.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                Callback callback = getCallback();
                if (callback != null) {
                    callback.onProgressDialogSucceeded(REQUEST_CODE, which, null, tagObject);
                }
            }
        };
        if (args.getInt(ARG_POSITIVE) != 0) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(args.getInt(ARG_POSITIVE)), listener);
        }
        if (args.getInt(ARG_NEGATIVE) != 0) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(args.getInt(ARG_NEGATIVE)), listener);
        }
        // Cancelling by an outside touch calls onCancel, so the callback hears it as a
        // cancellation.
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELED_TOUCH_OUTSIDE, true));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Callback callback = getCallback();
                if (callback != null) {
                    // Receives the shown dialog, for example so it can use getButton() now that
                    // the buttons exist.
                    callback.onProgressDialogShow(d);
                }
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Runs the base class's handling first, then tells the callback with a null args Bundle.
        super.onCancel(dialog);
        Callback callback = getCallback();
        if (callback != null) {
            callback.onProgressDialogCancelled(REQUEST_CODE, null);
        }
    }

    /** One of the dialog's buttons (DialogInterface.BUTTON_*), null before it is shown. */
    public Button getButton(int which) {
        Dialog dialog = getDialog();
        // Null before onCreateDialog has run, after the dialog is gone, or when that button was
        // never added.
        return (dialog instanceof ProgressDialog) ? ((ProgressDialog) dialog).getButton(which) : null;
    }

    /** An object handed back to onProgressDialogSucceeded. */
    public void setTagObject(Object tagObject) {
        this.tagObject = tagObject;
    }

    private Callback getCallback() {
        // A fragment without arguments uses the callback. Taking the activity at call time means
        // that after recreation the new activity is the one told.
        boolean useCallback = getArguments() == null || getArguments().getBoolean(ARG_USE_CALLBACK, true);
        return (useCallback && getActivity() instanceof Callback) ? (Callback) getActivity() : null;
    }
}
