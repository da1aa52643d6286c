/*
 * Robolectric tests of how a session ends. Two cases are logout from the browser's menu: one with
 * personal settings that failed to sync, one with a newer copy on the server. Two are forced
 * logouts at the login screen: one for an ended connectable time, one for a changed policy. setUp
 * loads a policy and logs in to Activity_Browser through the JobTestSupport rule. The steps share
 * webApiPort: saveSettingsWhileWebApiIsDown stops the web API and records its port, and
 * startWebApi must come after it to bring the API back on that port. Dialogs are found by fragment
 * tag and driven by pressing their buttons.
 */
package jp.co.zensavia.common;

import static jp.co.zensavia.securebrowserpro.JobTestSupport.returned;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.view.browser.MenuView;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineGeolocation;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineWebView;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;
import jp.co.zensavia.securebrowserpro.browser.Activity_Menu;
import jp.co.zensavia.securebrowserpro.login.Activity_Login;
import jp.co.zensavia.securebrowserpro.login.fragments.Fragment_Login;

/**
 * Logout from the browser's menu after a login against the stand-ins: the personal settings are
 * synced with the web API first, then the screens unwind to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineWebView.class, EngineGeolocation.class})
public class LogoutJobTest {

    @Rule
    public final JobTestSupport app = new JobTestSupport();
    private Activity_Browser browser;
    private Application_SSB application;

    @Before
    public void setUp() throws Exception {
        // Every test starts logged in on the browser with this policy, and application is used to
        // check the connection.
        app.setPolicy("common-policy/ssg/ssg-6", true);
        browser = app.loginTo(Activity_Browser.class);
        application = (Application_SSB) browser.getApplication();
    }

    @Test
    public void failedSyncOffersTryAgainAndCancelKeepsTheSession() throws Exception {
        saveSettingsWhileWebApiIsDown();
        Activity_Menu menu = logoutFromMenu();
        // The first logout meets the sync-failed dialog. Its neutral button and then back must
        // leave the menu with the browser open and the session still connected.
        press(awaitDialog(menu, SSBLockActivity.getSaveConfirmLogoutTag()), DialogInterface.BUTTON_NEUTRAL);
        menu.onBackPressed();
        returned(menu, browser);
        assertFalse(browser.isFinishing());
        assertTrue(application.isConnected());

        menu = logoutFromMenu();
        // The dialog is taken before the web API restarts, so pressing its positive button tries
        // again against a reachable API and the logout goes through.
        CommonDialogFragment failed = awaitDialog(menu, SSBLockActivity.getSaveConfirmLogoutTag());
        startWebApi();
        press(failed, DialogInterface.BUTTON_POSITIVE);
        unwindToLogin(menu);
    }

    @Test
    public void newerSettingsOnTheServerAreOverwrittenOnRequest() throws Exception {
        saveSettingsWhileWebApiIsDown();
        startWebApi();
        // The local last-modified time is read before the server receives a copy with a later
        // lastupdate, so the logout must ask whether to overwrite.
        String local = new PersonalBookmark(browser, application.getConnectedAccessPointUID()).getLastModifiedToString();
        app.postPersonalInfo("{\"general\":{\"lastupdate\":\"2030-01-01T00:00:00Z\"}}");

        Activity_Menu menu = logoutFromMenu();
        press(awaitDialog(menu, SSBLockActivity.getSaveOverwriteLogoutTag()), DialogInterface.BUTTON_POSITIVE);
        unwindToLogin(menu);
        // After the overwrite, the server's general.lastupdate is the local time read above.
        assertEquals(local, serverCopy().getAsJsonObject("general").get("lastupdate").getAsString());
    }

    @Test
    public void loginScreenEndsASessionPastItsConnectableTimeAndSaysWhy() throws Exception {
        // unsynced settings: the forced logout syncs them first, then the login screen stays
        saveSettingsWhileWebApiIsDown();
        startWebApi();
        SSGPolicyUtil.ConnectableTimeZoneInfo ended = new SSGPolicyUtil.ConnectableTimeZoneInfo();
        ended.isLogin = true;
        // The connectable time ended 60000 ms, one minute, ago while logged in.
        ended.connectableDate = new Date(System.currentTimeMillis() - 60000);
        application.setConnecatableTimeZoneInfo(ended);

        Activity_Login login = app.launch();
        // The login screen ends the session by itself. The test waits for that, then checks that
        // Fragment_Login stays shown and that the reason names the ended time as HH:mm.
        app.await("the logout", () -> !application.isConnected());
        JobTestSupport.idle();
        assertFalse(login.isFinishing());
        assertTrue(login.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof Fragment_Login);
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(ended.connectableDate);
        assertEquals(login.getString(R.string.msg_logout_force_connectable_time, time), app.awaitDialog("logoutReason"));
    }

    @Test
    public void changedPolicyEndsTheSessionAtTheNextStartAndSaysWhy() throws Exception {
        // Both the policy and the profile get a later lastupdate before the next launch, which
        // must show the policy-changed reason and leave no session.
        app.editJson("policy.json", "general/lastupdate", "2030-01-01T00:00:00Z");
        app.editJson("profile/user1.json", "profile-info/lastupdate", "2030-01-01T00:00:00Z");
        app.launch();
        assertEquals(app.login.getString(R.string.msg_logout_policy_changed), app.awaitDialog("logoutReason"));
        assertFalse(application.isConnected());
    }

    // ---- steps

    /** The personal settings are saved locally while the web API can't be reached: they stay unsynced. */
    private void saveSettingsWhileWebApiIsDown() {
        // The port is kept for startWebApi. Until this line runs, the field is 0.
        webApiPort = app.standIns.webApi.getPort();
        app.standIns.webApi.stop();
        new PersonalBookmark(browser, application.getConnectedAccessPointUID()).saveDataAndUpload();
        String failed = browser.getString(R.string.msg_personalInfoSync_failed);
        // The upload failure shows as a toast, so waiting for it means the sync attempt has ended.
        app.await("the failed upload", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // Comparing with Boolean.FALSE also fails on null.
        assertEquals(Boolean.FALSE, application.getConnectedAccessPoint().isSyncedPersonalInfo());
    }

    private int webApiPort;

    private void startWebApi() throws IOException {
        app.standIns.webApi.start(webApiPort, app.dataDir);
    }

    /** The browser's menu button, the menu's logout row and its confirmation. */
    private Activity_Menu logoutFromMenu() {
        Activity_Menu menu = JobTestSupport.menu(browser, MenuView.BROWSER_MENU_ITEM.LOGOUT);
        // The menu's logoutDialog asks first, and its positive button starts the logout.
        press(dialog(menu, "logoutDialog"), DialogInterface.BUTTON_POSITIVE);
        return menu;
    }

    /** The finished menu hands its result to the browser, which must log out to the login screen. */
    private void unwindToLogin(Activity_Menu menu) {
        app.await("the menu's logout", menu::isFinishing);
        // The browser must get result code 65535 back from the menu, finish, and start
        // Activity_Login with the session gone.
        assertEquals(65535, returned(menu, browser));
        assertTrue(browser.isFinishing());
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(Activity_Login.class.getName(), next.getComponent().getClassName());
        assertFalse(application.isConnected());
    }

    private static CommonDialogFragment dialog(AppCompatActivity activity, String tag) {
        CommonDialogFragment d = (CommonDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag in the message when no such fragment is shown.
        assertNotNull("no dialog " + tag, d);
        return d;
    }

    private CommonDialogFragment awaitDialog(AppCompatActivity activity, String tag) {
        // Polls until a fragment with the tag exists, since the dialogs appear only after the
        // logout's sync work.
        app.await("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return dialog(activity, tag);
    }

    private static void press(CommonDialogFragment dialog, int which) {
        CommonDialogFragment.getDialog(dialog).getButton(which).performClick();
        JobTestSupport.idle();
    }

    /** What the web API keeps as user1's personal settings. */
    private JsonObject serverCopy() {
        // The settings sit under the "personal-info" member of the server's JSON.
        return JsonParser.parseString(app.personalInfoOnServer()).getAsJsonObject().getAsJsonObject("personal-info");
    }
}
