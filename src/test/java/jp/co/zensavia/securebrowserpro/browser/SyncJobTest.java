package jp.co.zensavia.securebrowserpro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.view.browser.MenuView;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_PersonalInfoSync;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_Menu;

/**
 * Issue 8, job 7 (personal-info sync with the web API stand-in), from the start: the settings
 * come down at login; the menu's sync asks what to do when the server has newer settings and
 * offers a retry when the web API can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrowseJobTest.EngineWebView.class, BrowseJobTest.EngineGeolocation.class})
public class SyncJobTest {

    private static final String SETTINGS = "{\"general\":{\"lastupdate\":\"%s\"},\"personal-bookmark\":{\"item\":["
            + "{\"type\":1,\"order\":0,\"label\":\"%s\",\"URL\":\"http://wiki.standin.test/\",\"id\":\"pb-1\"}]}}";

    private final JobTestSupport app = new JobTestSupport();
    private Activity_Browser browser;

    @Before
    public void setUp() throws Exception {
        app.start();
        File seed = new File(app.dataDir, "personal-info/" + JobTestSupport.USER + ".json");
        seed.getParentFile().mkdirs();
        Files.write(seed.toPath(), String.format(SETTINGS, "2024-04-01T09:00:00Z", "Team wiki").getBytes(StandardCharsets.UTF_8));
        browser = app.loginTo(Activity_Browser.class);
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    private String localSettings() {
        String uid = ((Application_SSB) browser.getApplication()).getConnectedAccessPointUID();
        return new Gson().toJson(new PersonalBookmark(browser, uid).getBookmarkData());
    }

    /** Opens the menu screen and taps its personal-info sync row. */
    private Activity_Menu sync() {
        browser.findViewById(R.id.browser_menu).performClick();
        Intent intent = shadowOf(browser).getNextStartedActivity();
        Activity_Menu menu = Robolectric.buildActivity(Activity_Menu.class, intent).setup().get();
        JobTestSupport.idle();
        menu.findViewById(R.id.menuPersonalInfoSync).performClick();
        return menu;
    }

    private boolean syncRowInError(Activity_Menu menu) {
        return ((MenuView) menu.findViewById(R.id.menuBase)).isError(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC);
    }

    @Test
    public void settingsComeDownOnLogin() {
        assertTrue(localSettings(), localSettings().contains("Team wiki"));
    }

    @Test
    public void newerSettingsOnTheServerAreAskedAboutAndDownloaded() throws Exception {
        // another device saves newer settings
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + app.standIns.webApi.getPort()
                + "/userinfo-service/personal-info/" + JobTestSupport.USER).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(String.format(SETTINGS, "2030-01-01T00:00:00Z", "From the tablet").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());

        Activity_Menu menu = sync();
        String tag = DialogFragment_PersonalInfoSync.class.getSimpleName();
        app.await("the sync choice", () -> menu.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment choice = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(tag);
        ((RadioButton) choice.getDialog().findViewById(R.id.personalInfoSync_download)).setChecked(true);
        choice.getDialog().findViewById(R.id.okButton).performClick();
        app.await("the download", () -> localSettings().contains("From the tablet"));
        assertTrue(!syncRowInError(menu));
    }

    @Test
    public void unreachableWebApiOffersTryAgain() throws Exception {
        int port = app.standIns.webApi.getPort();
        app.standIns.webApi.stop();
        Activity_Menu menu = sync();
        app.await("the failure dialog", () -> menu.getSupportFragmentManager().findFragmentByTag(Fragment_Menu.CONFIRM_USER_INFO_KEY) != null);
        assertTrue(syncRowInError(menu));

        app.standIns.webApi.start(port, app.dataDir);
        DialogFragment retry = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(Fragment_Menu.CONFIRM_USER_INFO_KEY);
        ((AlertDialog) retry.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.await("the retried sync", () -> !syncRowInError(menu));
        View row = menu.findViewById(R.id.menuPersonalInfoSync);
        assertTrue(row.isEnabled());
    }
}
