/*
 * Robolectric tests for personal settings: their download at login, a menu sync that finds newer
 * settings on the server, a failed sync and its retry, and the vault's sub-code page. setUp writes
 * a personal-info file for the test user under app.dataDir, the folder the web API is restarted
 * on, turns the mars policy flag on, and logs in, so every test starts in the browser.
 * localSettings reads the copy stored for the connected access point through PersonalBookmark and
 * serialises it with Gson, so tests compare plain JSON text. Asynchronous results are waited for
 * with app.await.
 */
package jp.co.zensavia.securebrowserpro.browser;

import static jp.co.zensavia.securebrowserpro.JobTestSupport.menu;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.press;
import static jp.co.zensavia.securebrowserpro.browser.BrowseJobTest.loadedUrl;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.view.browser.MenuView;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineGeolocation;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineWebView;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_PersonalInfoSync;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_Menu;

/**
 * The personal-info sync job (with the web API stand-in) and the SSO vault's job (the vault's
 * sub-code page; the form fill is in BookmarkJobTest), from the start: login against the
 * stand-ins, then Activity_Browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineWebView.class, EngineGeolocation.class})
public class SyncJobTest {

    // Personal-info JSON holding a lastupdate timestamp and one personal bookmark; the first %s is
    // the timestamp and the second is the bookmark label, so a later timestamp marks a copy as
    // newer.
    private static final String SETTINGS = "{\"general\":{\"lastupdate\":\"%s\"},\"personal-bookmark\":{\"item\":["
            + "{\"type\":1,\"order\":0,\"label\":\"%s\",\"URL\":\"http://wiki.standin.test/\",\"id\":\"pb-1\"}]}}";

    @Rule
    public final JobTestSupport app = new JobTestSupport();
    private Activity_Browser browser;

    @Before
    public void setUp() throws Exception {
        // Named after the test user under personal-info in app.dataDir, which is the folder the
        // web API serves, so this is the server's copy that login downloads.
        File seed = new File(app.dataDir, "personal-info/" + JobTestSupport.USER + ".json");
        seed.getParentFile().mkdirs();
        // Seeded with the earlier timestamp and the label Team wiki, which settingsComeDownOnLogin
        // then finds locally.
        Files.write(seed.toPath(), String.format(SETTINGS, "2024-04-01T09:00:00Z", "Team wiki").getBytes());
        // Set before loginTo, so the login already sees the flag.
        app.setPolicy("common-policy/mars/mars-1", true);
        browser = app.loginTo(Activity_Browser.class);
    }

    private String localSettings() {
        // Local settings are keyed by the connected access point's UID, so this reads the copy
        // belonging to the current login.
        String uid = ((Application_SSB) browser.getApplication()).getConnectedAccessPointUID();
        return new Gson().toJson(new PersonalBookmark(browser, uid).getBookmarkData());
    }

    private static boolean syncRowInError(Activity_Menu menu) {
        // The menu view keeps a separate error mark on the sync row; the tests read it to tell
        // failure from success.
        return ((MenuView) menu.findViewById(R.id.menuBase)).isError(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC);
    }

    @Test
    public void settingsComeDownOnLogin() {
        assertTrue(localSettings(), localSettings().contains("Team wiki"));
    }

    @Test
    public void newerSettingsOnTheServerAreAskedAboutAndDownloaded() throws Exception {
        // another device saves newer settings
        app.postPersonalInfo(String.format(SETTINGS, "2030-01-01T00:00:00Z", "From the tablet"));

        // Unlike MenuJobTest, this opens the menu by view id; the Activity_Menu it returns hosts
        // the sync dialogs.
        Activity_Menu menu = menu(browser, R.id.menuPersonalInfoSync);
        String tag = DialogFragment_PersonalInfoSync.class.getSimpleName();
        // Because the server copy is newer, the sync shows a choice dialog tagged with
        // DialogFragment_PersonalInfoSync's simple name, which appears asynchronously.
        app.await("the sync choice", () -> menu.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment choice = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(tag);
        ((RadioButton) choice.getDialog().findViewById(R.id.personalInfoSync_download)).setChecked(true);
        choice.getDialog().findViewById(R.id.okButton).performClick();
        app.await("the download", () -> localSettings().contains("From the tablet"));
        assertFalse(syncRowInError(menu));
    }

    @Test
    public void unreachableWebApiOffersTryAgain() throws Exception {
        // The port is remembered so the web API can be restarted at the same address the app
        // already uses.
        int port = app.standIns.webApi.getPort();
        app.standIns.webApi.stop();
        Activity_Menu menu = menu(browser, R.id.menuPersonalInfoSync);
        // With the API stopped, the sync ends in a dialog tagged CONFIRM_USER_INFO_KEY and the
        // menu marks the sync row as in error.
        app.await("the failure dialog", () -> menu.getSupportFragmentManager().findFragmentByTag(Fragment_Menu.CONFIRM_USER_INFO_KEY) != null);
        assertTrue(syncRowInError(menu));

        app.standIns.webApi.start(port, app.dataDir);
        // The restarted API serves the same data folder; the dialog's positive button retries, and
        // the error mark clears once the retry succeeds.
        press(menu, Fragment_Menu.CONFIRM_USER_INFO_KEY, DialogInterface.BUTTON_POSITIVE);
        app.await("the retried sync", () -> !syncRowInError(menu));
    }

    @Test
    public void subCodePageOpensWithTheVaultSession() {
        WebView web = browser.pagerAdapter.getCurrentWebView();
        // Feeds the smartOnCode intent URL to the WebViewClient; the tab then loads the vault's
        // subcode page on the vault's own port, which is polled because the load is asynchronous.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://smartOnCode/");
        String subCode = "http://api.standin.test:" + app.standIns.vault.getPort() + "/subcode";
        app.await("the sub-code page", () -> subCode.equals(loadedUrl(browser)));
        // The vault's _mars_session cookie must be in CookieManager for the API host after that
        // load.
        String cookie = CookieManager.getInstance().getCookie("api.standin.test");
        assertTrue(cookie, cookie != null && cookie.contains("_mars_session="));
    }
}
