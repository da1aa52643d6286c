/*
 * Shows an about screen whose preference fragment displays a product and version summary, opens a
 * privacy page in a browser, and exports diagnostic logs so they can be sent by mail. Switching
 * the diagnostic preference on restarts a loader. onCreateLoader shows a non-cancelable spinner
 * tagged CREATE_DIAGNOSTIC_DIALOG_TAG and builds an ExportLogTaskLoader, and onLoadFinished
 * destroys the loader, dismisses that dialog and then starts a send chooser or reports failure. A
 * failure that arrives while the fragment is not resumed is kept in mIsCreateMail_failed and shown
 * as a toast later, either by the fragment's onResume when no "LockFragment" is present or by the
 * activity's onUnlocked.
 */
package jp.co.zensavia.securebrowserpro.configuration;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.Preference;

import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.ExportLogTaskLoader;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;

public class Activity_ProductInfoPreference extends SSBLockActivity implements ProgressDialogFragment.Callback {

    /**
     * Shared tag for the progress dialog: onCreateLoader shows the dialog under it, onLoadFinished
     * looks it up to dismiss it, and onCreate dismisses a restored copy after recreation.
     */
    public static final String CREATE_DIAGNOSTIC_DIALOG_TAG
            = Activity_ProductInfoPreference.class.getName() + ".createDiagnosticInfoDialog";

    public static String getDiagnosticDialogTag() { return CREATE_DIAGNOSTIC_DIALOG_TAG; }

    public static class Fragment_ProductInfoPreference extends SSBPreferenceFragmentCompat
            implements LoaderManager.LoaderCallbacks<ExportLogTaskLoader.ExportLogResult>,
            Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

        /**
         * Set only when an export fails while the fragment is not resumed; onResume or onUnlocked,
         * whichever runs first with the screen unlocked, shows the deferred toast and clears it.
         */
        public boolean mIsCreateMail_failed = false;
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preference_product_info, rootKey);

            Preference versionPreference = findPreference(R.string.key_version_info);
            if (versionPreference != null) {
                versionPreference.setSummary(createProductInfo(getString(R.string.company_name),
                        getString(R.string.app_name)));
            }
            Preference diagnosticPreference = findPreference(R.string.key_diagnostic_info);
            if (diagnosticPreference != null) {
                // A change listener is used, not a click listener, because onPreferenceChange
                // always returns false, so the stored value never changes and the preference acts
                // as a trigger.
                diagnosticPreference.setOnPreferenceChangeListener(this);
            }
            Preference privacyPreference = findPreference(R.string.key_privacy_policy);
            if (privacyPreference != null) {
                privacyPreference.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            // Only a change to true starts an export; restartLoader drops any earlier loader with
            // the same id, so each request starts a fresh export.
            if ((newValue instanceof Boolean) && ((boolean) newValue)) {
                SSBLog.d("send diagnostic information");
                getLoaderManager().restartLoader(SSBConst.LOADER_ID_EXPORT_LOG, null, this);
            }
            return false;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Only the privacy preference is given this listener in onCreatePreferences; true is
            // returned for any key.
            if(preference.getKey().equals(getString(R.string.key_privacy_policy))) {
                Intent browser = new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.vendor.example/privacy.html")) ;
                startActivity(browser);
            }
            return true;
        }

        @Override
        public Loader<ExportLogTaskLoader.ExportLogResult> onCreateLoader(int id, Bundle args) {
            // The spinner appears once for each loader creation; the cast requires the hosting
            // activity to be Activity_ProductInfoPreference, and cancelable(false) keeps it on
            // screen until onLoadFinished dismisses it.
            new ProgressDialogFragment.Builder((Activity_ProductInfoPreference) getActivity())
                    .message(R.string.msg_create_diagnosticInfo)
                    .progressStyle(ProgressDialog.STYLE_SPINNER)
                    .cancelable(false)
                    .canceledTouchOutside(false)
                    .tag(getDiagnosticDialogTag())
                    .show();

            ActivityManager am = (ActivityManager)getActivity().
                    getSystemService(Activity.ACTIVITY_SERVICE);
            // Memory classes, in megabytes as ActivityManager reports them, and the default
            // display's metrics are gathered on the calling thread and passed to the loader's
            // constructor.
            int smallMemoryClass = am.getMemoryClass();
            int largeMemoryClass = am.getLargeMemoryClass();

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            return new ExportLogTaskLoader(getContext(),
                    smallMemoryClass, largeMemoryClass, metrics);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // permissions and grantResults are parallel arrays; for request code 100 the export
            // restarts only when WRITE_EXTERNAL_STORAGE is granted, and any other entry is
            // ignored.
            switch (requestCode) {
                case 100:
                    for ( int i = 0 ; i < permissions.length ; i++) {
                        String permission = permissions[i];
                        int grantResult = grantResults[i];

                        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if(grantResult == PackageManager.PERMISSION_GRANTED) {
                                getLoaderManager().restartLoader(SSBConst.LOADER_ID_EXPORT_LOG, null, this);
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // While a fragment tagged "LockFragment" is present, the deferred toast is held back
            // and the flag stays set, so onUnlocked can show it after unlock.
            if (getFragmentManager().findFragmentByTag("LockFragment") == null) {
                if(mIsCreateMail_failed) {
                    mIsCreateMail_failed = false;
                    Toast.makeText(getContext(), getString(R.string.err_msg_failed_createDiagnostic), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onLoadFinished(Loader<ExportLogTaskLoader.ExportLogResult> loader,
                                   final ExportLogTaskLoader.ExportLogResult data) {

            // The loader is destroyed at once so that the loader manager does not deliver this
            // same result again later.
            getLoaderManager().destroyLoader(loader.getId());

            // Dismissal returns quietly if the dialog fragment is gone or has no dialog, as
            // happens when onCreate has already dismissed it after recreation.
            getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Fragment dialog = fm.findFragmentByTag(getDiagnosticDialogTag());
                    if (!(dialog instanceof DialogFragment)) {
                        return;
                    }
                    Dialog dlg = ((DialogFragment) dialog).getDialog();
                    if (dlg == null) {
                        return;
                    }
                    dlg.dismiss();
                }
            });

            // The handler is bound to the looper of the calling thread; posting defers the
            // isResumed check and the reaction until the current callback has finished.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SSBLog.d("isResumed(%b)", isResumed());
                    // On success an ACTION_SEND intent carries the log URI in EXTRA_STREAM with
                    // read permission granted; the subject becomes mail_subject, then " - ", then
                    // the log file name; the chooser gets no title.
                    if (isResumed() && data != null && data.isSuccess()) {

                        Intent intent = new Intent(Intent.ACTION_SEND, data.getMailUri());
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_SUBJECT,
                                getString(R.string.mail_subject) + " - " + data.getMailLogFileName());
                        intent.putExtra(Intent.EXTRA_TEXT, data.getMailText());
                        intent.setType("application/octet-stream");
                        intent.putExtra(Intent.EXTRA_STREAM, data.getMailUri());
                        startActivity(Intent.createChooser(intent, null));
                    } else {
                        if (isResumed()) {
                            Toast.makeText(getContext(), R.string.err_msg_failed_createDiagnostic,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            mIsCreateMail_failed = true;
                        }
                    }
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<ExportLogTaskLoader.ExportLogResult> loader) {
        }
    }

    /**
     * Joins the two names and a fixed version literal with spaces and "Ver."; for example "X" and
     * "Y" give "X Y Ver." followed by that literal.
     */
    public static String createProductInfo(String companyName, String productName) {
        return String.format("%s %s Ver.%s", companyName, productName,
                "1.8.14");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.about);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(10);
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The fragment is tagged with its simple class name so onUnlocked can find it; it is
        // replaced on every onCreate, including recreation.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new Fragment_ProductInfoPreference(), Fragment_ProductInfoPreference.class.getSimpleName()).commit();

        // After recreation a restored progress dialog is dismissed so that a spinner from the
        // previous instance does not stay on screen.
        if (savedInstanceState != null) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment dialog = fm.findFragmentByTag(CREATE_DIAGNOSTIC_DIALOG_TAG);

            if (dialog instanceof DialogFragment) {
                ((DialogFragment) dialog).dismiss();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onUnlocked() {
        boolean unlocked = super.onUnlocked();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(Fragment_ProductInfoPreference.class.getSimpleName());
        if (fragment != null && (fragment instanceof Fragment_ProductInfoPreference)) {
            final Fragment_ProductInfoPreference productInfoPreference = (Fragment_ProductInfoPreference) fragment;

            if (productInfoPreference.mIsCreateMail_failed) {
                Toast.makeText(this, getString(R.string.err_msg_failed_createDiagnostic), Toast.LENGTH_SHORT).show();
                productInfoPreference.mIsCreateMail_failed = false;
            }
        }
        return unlocked;
    }

    @Override
    public boolean backPressed() {
        return false;
    }

    @Override
    public boolean logout() {
        return false;
    }

    /**
     * The progress callbacks are left empty because onLoadFinished dismisses the dialog directly.
     */
    @Override
    public void onProgressDialogShow(DialogInterface dialog) {
    }

    @Override
    public void onProgressDialogSucceeded(int requestCode, int resultCode, Bundle args,
                                          Object object) {

    }

    @Override
    public void onProgressDialogCancelled(int requestCode, Bundle args) {
    }
}
