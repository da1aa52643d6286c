/*
 * Robolectric tests that open the settings screens from the login screen or from the browser menu,
 * and go through clearing the cache, choosing the search engine, screen lock, connections,
 * window-open domains and product info. Each step taps real preference rows. screen finds the
 * PreferenceFragmentCompat, find picks a row by key, rowOpening picks one by the activity its
 * intent opens, and click lays out the RecyclerView, scrolls to the row and clicks its view.
 * Dialogs are found by SSBPreferenceFragmentCompat's dialog tag, and press refuses disabled
 * buttons. The step helpers idle the main looper after acting, so assertions see each screen's
 * reaction.
 */
package jp.co.zensavia.securebrowserpro.configuration;

import static jp.co.zensavia.securebrowserpro.JobTestSupport.enter;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.keys;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.menu;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.returned;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.view.login.LoginBaseView;
import jp.co.zensavia.common.view.login.SelectConnectionView;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineGeolocation;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineWebView;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PassCodeLock;

/**
 * The settings jobs from the start: the login screen's settings button, or the browser's menu
 * after a login against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineWebView.class, EngineGeolocation.class})
public class SettingsJobTest {

    @Rule
    public final JobTestSupport app = new JobTestSupport();
    // Assigned by the tests that start from the browser, either directly or through
    // settingsFromBrowserMenu.
    private Activity_Browser browser;

    @Test
    public void mainSettingsWipeDataAndChooseTheAddressBarsSearchEngine() throws Exception {
        browser = app.loginTo(Activity_Browser.class);
        // The menu's settings row finishes the menu with result 106, and the browser then starts
        // the settings intent, which the test rebuilds by hand so that it can recreate the
        // activity.
        assertEquals(106, shadowOf(menu(browser, R.id.menuSetting)).getResultCode());
        ActivityController<Activity_MainPreference> controller = Robolectric.buildActivity(Activity_MainPreference.class,
                shadowOf(browser).getNextStartedActivity()).setup();
        Activity_MainPreference main = controller.get();
        // A file in the cache dir, whose absence after the confirmation shows that the clear-cache
        // row wiped the cache.
        File cached = new File(main.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile());

        click(main, find(main, R.string.key_clear_cache));
        press(dialog(main), DialogInterface.BUTTON_POSITIVE);
        assertFalse(cached.exists());
        main = controller.recreate().get(); // a rotation keeps the wipe for the browser

        ListPreference engine = find(main, R.string.key_search_engine);
        click(main, engine);
        ListView choices = ((AlertDialog) dialog(main)).getListView();
        // The position is looked up in the preference's own entries, so the test follows their
        // order instead of a fixed index.
        int bing = Arrays.asList(engine.getEntries()).indexOf("Bing");
        choices.performItemClick(null, bing, bing);
        JobTestSupport.idle();
        // The summary shows the chosen entry followed by its domain in parentheses.
        assertEquals("Bing (bing.com)", engine.getSummary().toString());

        main.onBackPressed();
        // Back returns to the browser with result 202; words typed there are then searched with
        // the chosen engine.
        assertEquals(202, returned(main, browser));

        enter(browser, "hello world");
        WebView web = browser.pagerAdapter.getCurrentWebView();
        // Typed words go into the search query with the space encoded as a plus sign.
        assertEquals("https://www.bing.com/search?q=hello+world", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void lockSettingsSetALockWayAndAskForItBeforeChangingIt() {
        Activity_MainPreference main = settingsFromBrowserMenu();
        click(main, find(main, R.string.key_screen_lock));
        Activity_LockPreference lock = started(main, Activity_LockPreference.class);
        click(lock, find(lock, R.string.key_screen_lock_way));
        Activity_LockWayPreference chooser = started(lock, Activity_LockWayPreference.class);
        // No lock is set yet, so the chooser shows no LockFragment asking for the current code.
        assertNull(chooser.getSupportFragmentManager().findFragmentByTag("LockFragment"));

        click(chooser, find(chooser, R.string.key_lock_way_pin));
        Activity_Lock input = started(chooser, Activity_Lock.class);
        // The same four digits followed by E are keyed twice, once to enter the PIN and once to
        // confirm it; both the input screen and the chooser then return 201.
        keys(input, "1234E1234E");
        assertEquals(201, returned(input, chooser));
        assertEquals(201, returned(chooser, lock));
        LockSharedPreferences prefs = new LockSharedPreferences(lock);
        assertEquals(LockSharedPreferences.LOCK_WAY.PIN, prefs.getLockWay());
        // The lock-way row's summary now shows the passCode string.
        assertEquals(lock.getString(R.string.passCode), find(lock, R.string.key_screen_lock_way).getSummary());

        click(lock, find(lock, R.string.key_screen_lock_way));
        chooser = started(lock, Activity_LockWayPreference.class);
        // With a PIN set, reopening the chooser first shows Fragment_PassCodeLock; keying the code
        // removes it, and only then can a choice be made.
        assertTrue(chooser.getSupportFragmentManager().findFragmentByTag("LockFragment") instanceof Fragment_PassCodeLock);
        keys(chooser, "1234E");
        assertNull(chooser.getSupportFragmentManager().findFragmentByTag("LockFragment"));
        // Choosing none clears both the lock way and the stored pass code.
        click(chooser, find(chooser, R.string.key_lock_way_none));
        assertEquals(LockSharedPreferences.LOCK_WAY.NONE, prefs.getLockWay());
        assertNull(prefs.getPassCode());

        lock.onBackPressed();
        assertEquals(201, returned(lock, main));
        // Back on the main screen, the lock row's summary reads invalid.
        assertEquals(main.getString(R.string.invalid), find(main, R.string.key_screen_lock).getSummary());
    }

    @Test
    public void connectionsAddedEditedAndDeletedAreWhatTheLoginScreenOffers() {
        Activity_MainPreference main = settingsFromLoginScreen();
        click(main, rowOpening(main, Activity_ConnectionsPreference.class));
        Activity_ConnectionsPreference list = started(main, Activity_ConnectionsPreference.class);
        // Ports are typed as text and stored as an int, e.g. "443" becomes 443.
        addConnection(list, "office", "gw.example", "443");
        addConnection(list, "branch", "gw2.example", "45443");
        AccessPointSharedPreferences stored = new AccessPointSharedPreferences(list);
        // Stored order follows the order of adding: office first, branch second.
        AccessPoint office = stored.getAccessPoints().get(0);
        AccessPoint branch = stored.getAccessPoints().get(1);
        assertEquals("gw.example", office.getData().getServer());
        assertEquals(443, office.getData().getPort());

        // Each connection's row on the list screen is keyed by its access point UID.
        click(list, screen(list).findPreference(office.getUId()));
        Activity_ConnectionInfoPreference info = started(list, Activity_ConnectionInfoPreference.class);
        click(info, find(info, R.string.key_connectionEdit));
        // Only the name changes; the edit dialog uses the same connectedName field as the add
        // dialog.
        type(dialog(info), R.id.connectedName, "head office");
        press(dialog(info), DialogInterface.BUTTON_POSITIVE);
        assertEquals("head office", find(info, R.string.key_connectionName).getSummary());
        info.onBackPressed();
        // The info screen returns 200, and the list row's title follows the new name.
        assertEquals(200, returned(info, list));
        assertEquals("head office", screen(list).findPreference(office.getUId()).getTitle());

        click(list, screen(list).findPreference(branch.getUId()));
        info = started(list, Activity_ConnectionInfoPreference.class);
        // Confirming the delete starts the connections list again from the info screen and removes
        // branch from storage.
        click(info, find(info, R.string.key_deleteConnect));
        press(dialog(info), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity_ConnectionsPreference.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertNull(stored.findAccessPoint(branch.getUId()));

        list.onBackPressed();
        returned(list, main);
        main.onBackPressed();
        returned(main, app.login);
        // Back at login, the select-connection view must show; its spinner offers only the
        // remaining, renamed connection.
        app.awaitView(LoginBaseView.LoginViewType.SELECT_CONNECT);
        Spinner offered = ((SelectConnectionView) app.loginView().findViewById(
                LoginBaseView.LoginViewType.SELECT_CONNECT.getResId())).connectionSpinner;
        assertEquals(1, offered.getCount());
        assertEquals("head office", ((AccessPoint) offered.getItemAtPosition(0)).getName());
    }

    @Test
    public void windowOpenDomainsKeepTheirPagesInTheSameTab() {
        Activity_MainPreference main = settingsFromBrowserMenu();
        click(main, rowOpening(main, Activity_WindowOpenPreference.class));
        Activity_WindowOpenPreference rules = started(main, Activity_WindowOpenPreference.class);
        // Turns same-tab opening on, limits it to listed domains, and adds a wildcard domain
        // through the add dialog's android.R.id.edit field.
        click(rules, find(rules, R.string.key_open_same_tab));
        click(rules, find(rules, R.string.key_specify_domain));
        click(rules, find(rules, R.string.key_add_domain));
        type(dialog(rules), android.R.id.edit, "*.standin.test");
        press(dialog(rules), DialogInterface.BUTTON_POSITIVE);
        // The new domain appears as the first row of the domain category.
        assertEquals("*.standin.test", ((PreferenceGroup) find(rules, R.string.key_category_domain)).getPreference(0).getTitle());
        rules.onBackPressed();
        main.onBackPressed();
        returned(main, browser);

        WebView web = browser.pagerAdapter.getCurrentWebView();
        // Calls onPageStarted directly: a host under the wildcard turns multiple-window support
        // off, and a host outside it turns it back on.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://intranet.standin.test/", null);
        assertFalse(web.getSettings().supportMultipleWindows());
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.example.com/", null);
        assertTrue(web.getSettings().supportMultipleWindows());
    }

    @Test
    public void productInfoShowsTheVersionAndMailsTheLogsWithTheCrashTraces() throws Exception {
        // An uncaught exception on a separate thread, joined before any screen opens, so that the
        // diagnostic zip checked below can hold its stack trace.
        Thread crashing = new Thread(() -> { throw new IllegalStateException("crash for the trace"); });
        crashing.start();
        crashing.join();

        Activity_MainPreference main = settingsFromLoginScreen();
        click(main, rowOpening(main, Activity_ProductInfoPreference.class));
        Activity_ProductInfoPreference about = started(main, Activity_ProductInfoPreference.class);
        // The version row's summary must equal a fixed product string.
        assertEquals("Zensavia SSB Ver.1.8.14", find(about, R.string.key_version_info).getSummary());
        click(about, find(about, R.string.key_privacy_policy));
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.vendor.example/privacy.html", privacy.getDataString());

        click(about, find(about, R.string.key_diagnostic_info));
        // Confirming the diagnostic dialog prepares the mail asynchronously; the one-slot array
        // lets the polling lambda keep the intent it found, since a lambda cannot assign a local
        // variable.
        press(dialog(about), DialogInterface.BUTTON_POSITIVE);
        Intent[] started = new Intent[1];
        app.await("the mail chooser", () -> (started[0] = shadowOf(about).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        // The chooser wraps a SEND intent that carries the zip as an octet-stream through the
        // app's file provider, with a subject that starts with the diagnostic prefix.
        Intent mail = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("application/octet-stream", mail.getType());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("jp.co.zensavia.securebrowserpro.fileprovider", zip.getAuthority());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("SSB diagnostic information - ssbp_and18140_diag_"));
        List<String> entries = new ArrayList<>();
        // the provider's "files" root is the files dir (content streams need module access this JVM lacks)
        File shared = new File(about.getFilesDir(), zip.getPath().substring("/files/".length()));
        // Collects every entry name, and each entry ending in .stacktrace must contain the
        // thread's crash message.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(shared))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e.getName());
                if (e.getName().endsWith(".stacktrace")) {
                    assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("crash for the trace"));
                }
            }
        }
        // The zip must hold the log CSV and the info text, plus at least one stack trace.
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList("ssbLog.csv", "ssbp_info.txt")));
        assertTrue(entries.toString(), entries.stream().anyMatch(n -> n.endsWith(".stacktrace")));
    }

    // ---- steps

    private Activity_MainPreference settingsFromLoginScreen() {
        // Starts the login screen; its settings button then opens the main settings.
        app.launch();
        app.loginView().settingButton.performClick();
        return started(app.login, Activity_MainPreference.class);
    }

    /** The list's add row, its dialog filled in and confirmed. */
    private static void addConnection(Activity_ConnectionsPreference list, String name, String server, String port) {
        click(list, find(list, R.string.key_addConnect));
        Dialog dialog = dialog(list);
        type(dialog, R.id.connectedName, name);
        type(dialog, R.id.server, server);
        type(dialog, R.id.port, port);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void type(Dialog dialog, int id, String text) {
        // Sets the text and then idles, so the dialog reacts to it before press checks that the
        // button is enabled.
        EditText field = dialog.findViewById(id);
        field.setText(text);
        JobTestSupport.idle();
    }

    /** Login, the browser's menu button, then the menu's settings row. */
    private Activity_MainPreference settingsFromBrowserMenu() {
        browser = app.loginTo(Activity_Browser.class);
        // The menu finishes with result 106, and the browser then starts the main settings screen.
        assertEquals(106, shadowOf(menu(browser, R.id.menuSetting)).getResultCode());
        return started(browser, Activity_MainPreference.class);
    }

    static PreferenceFragmentCompat screen(FragmentActivity activity) {
        // Returns the first PreferenceFragmentCompat among the activity's fragments; an activity
        // without one fails with an AssertionError.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) return (PreferenceFragmentCompat) f;
        }
        throw new AssertionError("no preference screen in " + activity.getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    static <P extends Preference> P find(FragmentActivity activity, int keyId) {
        // The key comes from a string resource; the unchecked cast lets callers assign
        // ListPreference or another subtype, and a wrong type throws ClassCastException at the
        // caller's assignment.
        P p = (P) screen(activity).findPreference(activity.getString(keyId));
        assertNotNull("no row " + activity.getString(keyId), p);
        return p;
    }

    /** The row of the screen whose intent opens the given screen. */
    static Preference rowOpening(FragmentActivity activity, Class<?> target) {
        // Searches only the top-level rows of the preference screen, skipping rows that have no
        // intent.
        PreferenceGroup group = screen(activity).getPreferenceScreen();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Intent intent = group.getPreference(i).getIntent();
            if (intent != null && target.getName().equals(intent.getComponent().getClassName())) {
                return group.getPreference(i);
            }
        }
        throw new AssertionError("no row opens " + target.getSimpleName());
    }

    /** Taps the row's view in the screen's list, as the user does. */
    static void click(FragmentActivity activity, Preference preference) {
        // A detached RecyclerView has no child views, so it is measured and laid out before
        // positions are mapped to view holders.
        RecyclerView list = screen(activity).getListView();
        layout(list);
        // The preference adapter maps the preference to its position; a negative position means
        // the row is not in the adapter, for example because it is hidden.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(preference);
        assertTrue("row not shown: " + preference.getKey(), position >= 0);
        // Scrolling and a second layout bind the row's view holder, so rows below the first
        // screenful can be clicked too.
        list.scrollToPosition(position);
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        JobTestSupport.idle();
    }

    private static void layout(View view) {
        // An exact 1080 by 1920 size gives the list room to lay out its rows without a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The preference dialog the screen shows. */
    static Dialog dialog(FragmentActivity activity) {
        // Only dialogs shown under SSBPreferenceFragmentCompat's dialog tag are found; with none,
        // the assertion fails.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SSBPreferenceFragmentCompat.DIALOG_FRAGMENT_TAG);
        assertNotNull("no preference dialog", f);
        return f.getDialog();
    }

    static void press(Dialog dialog, int which) {
        // Fails the test on a disabled button instead of clicking it with no effect.
        View button = ((AlertDialog) dialog).getButton(which);
        assertTrue("button disabled", button.isEnabled());
        button.performClick();
        JobTestSupport.idle();
    }
}
