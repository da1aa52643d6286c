/*
 * Robolectric tests that drive the browser's history, menu, home-screen shortcut, companion-app
 * and quick access flows through the JobTestSupport rule, which logs in and hands back the running
 * Activity_Browser. Each test first builds its scene (policy values, installed packages, loaded
 * pages), then clicks views or menu entries. It then checks which screen JobTestSupport.started
 * reports and which URL the current tab loaded. The private helpers pickRow, bookmarks, tiles,
 * customise and done wrap the repeated taps and checks. Each test assigns browser before it calls
 * any helper that reads it.
 */
package jp.co.zensavia.securebrowserpro.browser;

import static jp.co.zensavia.securebrowserpro.JobTestSupport.enter;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.menu;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.press;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.returned;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.started;
import static jp.co.zensavia.securebrowserpro.browser.BrowseJobTest.finishLoad;
import static jp.co.zensavia.securebrowserpro.browser.BrowseJobTest.loadedUrl;
import static jp.co.zensavia.securebrowserpro.browser.BrowseJobTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.gson.JsonParser;
import com.mobeta.android.dslv.DragSortListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import jp.co.zensavia.common.view.browser.MenuView;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineGeolocation;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineWebView;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_Bookmark;
import jp.co.zensavia.securebrowserpro.configuration.Activity_ConnectionInfoPreference;
import jp.co.zensavia.securebrowserpro.configuration.Activity_MainPreference;
import jp.co.zensavia.securebrowserpro.download.Activity_Download;
import jp.co.zensavia.securebrowserpro.login.Activity_Login;

/**
 * The quick access, history and menu jobs (menu: phone screen, tablet popup,
 * home-screen shortcut, companion apps), from the start: login against the stand-ins, then
 * Activity_Browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineWebView.class, EngineGeolocation.class})
public class MenuJobTest {

    // The portal address written to the policy before each test; the phone HOME entry, the tablet
    // home entry and the ssbpsc shortcut are each asserted to load exactly this string.
    private static final String PORTAL = "https://portal.standin.test/";

    // JUnit rule through which each test writes policy, logs in, reaches screens and polls with
    // await; its login field is also assigned directly in the shortcut test.
    @Rule
    public final JobTestSupport app = new JobTestSupport();
    // The browser screen of the current test; bookmarks, tiles and customise read it, so it must
    // be assigned before they run.
    private Activity_Browser browser;

    @Before
    public void setUp() throws Exception {
        // Runs before any test body, and so before the login, which therefore already sees this
        // portal in the policy.
        app.setPolicy("general/portal", PORTAL);
    }

    /** Taps the row of a list screen that shows this text. */
    private static void pickRow(FragmentActivity screen, String text) {
        // Assumes the list screen hosts a ListFragment in android.R.id.content; any other fragment
        // there throws ClassCastException.
        ListView list = ((ListFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh row view from the adapter instead of reading on-screen children, so
            // rows outside the visible area can still be matched by text.
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                // The first row whose texts contain the string wins; its index is passed as both
                // position and id, and the looper is idled so the screen reacts before the caller
                // goes on.
                list.performItemClick(row, i, i);
                JobTestSupport.idle();
                return;
            }
        }
        // Reached when no row contains the text, e.g. when the history screen has no group for the
        // current year.
        throw new AssertionError("no row " + text);
    }

    /** The bookmark button's screen, one of its rows picked. */
    private void bookmarks(String row) {
        // The bookmark button opens Activity_Bookmark; after the picked row acts, that screen is
        // expected to finish back into the browser.
        browser.findViewById(R.id.browser_bookmark).performClick();
        Activity_Bookmark bookmarks = started(browser, Activity_Bookmark.class);
        pickRow(bookmarks, row);
        returned(bookmarks, browser);
    }

    @Test
    public void historyListsDatesThenPagesAndOpensThePick() {
        // Two pages are loaded in the same tab, and each load is completed so that it is recorded
        // before the history opens.
        browser = app.loginTo(Activity_Browser.class);
        for (String url : new String[] {"https://one.example/", "https://two.example/"}) {
            enter(browser, url);
            finishLoad(browser.pagerAdapter.getCurrentWebView());
        }
        menu(browser, MenuView.BROWSER_MENU_ITEM.HISTORY);
        Activity_BrowserHistory history = started(browser, Activity_BrowserHistory.class);
        // The first history list groups by date, so the group whose row text contains today's
        // four-digit year is tapped before the page row.
        pickRow(history, new SimpleDateFormat("yyyy").format(new Date()));
        pickRow(history, "https://one.example/");
        returned(history, browser);
        // Still one tab: the picked history entry loads into the current tab. The companion test
        // below instead ends with two tabs.
        assertEquals(1, browser.pagerAdapter.getCount());
        assertEquals("https://one.example/", loadedUrl(browser));
    }

    @Test
    public void phoneMenuEntriesReachTheirScreens() {
        browser = app.loginTo(Activity_Browser.class);
        // Each menu call opens the menu on the given entry, and started checks that the browser
        // then launched the named screen.
        menu(browser, MenuView.BROWSER_MENU_ITEM.CONNECTION_INFO);
        started(browser, Activity_ConnectionInfoPreference.class);
        menu(browser, MenuView.BROWSER_MENU_ITEM.SETTING);
        started(browser, Activity_MainPreference.class);
        menu(browser, MenuView.BROWSER_MENU_ITEM.HOME);
        assertEquals(PORTAL, loadedUrl(browser));
        // The download screen is reached through the bookmark screen's row labelled with the
        // ssb_download string.
        bookmarks(browser.getString(R.string.ssb_download));
        started(browser, Activity_Download.class);

        // Logout asks first, through a dialog tagged logoutDialog on the menu screen; its positive
        // button closes the menu, and the browser then starts the login screen.
        Activity_Menu menu = menu(browser, MenuView.BROWSER_MENU_ITEM.LOGOUT);
        press(menu, "logoutDialog", DialogInterface.BUTTON_POSITIVE);
        returned(menu, browser);
        started(browser, Activity_Login.class);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletPopupEntriesReachTheirScreens() {
        browser = app.loginTo(Activity_Browser.class);
        for (int entry : new int[] {R.id.menuHistory, R.id.menuHome}) {
            browser.findViewById(R.id.browser_menu).performClick();
            JobTestSupport.idle();
            // Robolectric keeps the most recent popup window, so each pass clicks the entry inside
            // the popup that this pass's menu click just opened.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(entry).performClick();
            JobTestSupport.idle();
        }
        // Both effects are checked only after the loop: the history click started its screen and
        // the home click loaded the portal.
        started(browser, Activity_BrowserHistory.class);
        assertEquals(PORTAL, loadedUrl(browser));
    }

    @Test
    public void homeScreenShortcutOpensThroughLogin() {
        // Builds the login screen straight from a VIEW intent carrying the ssbpsc home URI, as a
        // launcher shortcut would, and stores it in app.login so that signIn acts on it.
        app.login = Robolectric.buildActivity(Activity_Login.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ssbpsc://home/"))).setup().get();
        JobTestSupport.idle();
        app.signIn(JobTestSupport.USER, JobTestSupport.PASSWORD);
        browser = app.nextScreen(Activity_Browser.class);
        // After sign-in the browser follows the shortcut's home target and loads the portal.
        assertEquals(PORTAL, loadedUrl(browser));
    }

    @Test
    public void companionAppsOpenAsPagesOrTheirOwnApp() throws Exception {
        // Policy template for a companion app: one https connection whose host fills %s and whose
        // port fills %d.
        String connection = "{\"config\":{\"connection\":[{\"protocol\":\"https\",\"host\":\"%s\",\"port\":%d}]}}";
        // The SecureFile entry with port 8443 gives the page URL asserted below: the protocol,
        // host and port, then the ssglogin path.
        app.setPolicy("application/SecureFile", JsonParser.parseString(String.format(connection, "ssf.standin.test", 8443)));
        app.setPolicy("application/SecureDesktop", JsonParser.parseString(String.format(connection, "ssd.standin.test", 3389)));
        // the companion desktop app is installed, signed like this app
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // One signature array is given to both this app and the companion package, so their
        // signatures compare equal.
        Signature[] signed = {new Signature(new byte[] {1, 2, 3})};
        // Changes the package info that Robolectric already holds for this app, instead of
        // installing a second copy.
        packages.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = signed;
        PackageInfo desktop = new PackageInfo();
        desktop.packageName = "jp.co.zensavia.securedesktop.client";
        desktop.signatures = signed;
        packages.installPackage(desktop);
        // Registers a MAIN/LAUNCHER activity for the companion, so a launcher lookup on that
        // package resolves to desktopMain.
        ComponentName desktopMain = new ComponentName(desktop.packageName, desktop.packageName + ".Main");
        packages.addActivityIfNotPresent(desktopMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(desktopMain, launcher);

        browser = app.loginTo(Activity_Browser.class);
        bookmarks("SecureFile");
        // SecureFile opens as a page in a new tab, so the count goes from one to two.
        assertEquals(2, browser.pagerAdapter.getCount());
        assertEquals("https://ssf.standin.test:8443/ssglogin", loadedUrl(browser));
        bookmarks("SecureDesktop");
        // SecureDesktop instead launches the installed app, passing the login user and the policy
        // host as extras; the policy port is not checked.
        Intent desktopStart = shadowOf(browser).getNextStartedActivity();
        assertEquals(desktopMain, desktopStart.getComponent());
        assertEquals(JobTestSupport.USER, desktopStart.getStringExtra("SSG_ID"));
        assertEquals("ssd.standin.test", desktopStart.getStringExtra("SDC_HOST"));
    }

    // ---- quick access; each customisation is uploaded (the sync after a change)

    /** The tiles of the quick access page the current tab shows, in page order. */
    private String tiles() {
        // Quick access is drawn with loadDataWithBaseURL over the asset folder rather than loaded
        // from a URL, so the last such call holds the page's HTML.
        ShadowWebView.LoadDataWithBaseURL page =
                shadowOf(browser.pagerAdapter.getCurrentWebView()).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/quickAccess/", page.baseUrl);
        // Extracts only the two labels that the quick access test configures, in page order, each
        // followed by a space; Intranet then Manuals gives "Intranet Manuals ".
        Matcher m = Pattern.compile("Intranet|Manuals").matcher(page.data);
        StringBuilder tiles = new StringBuilder();
        while (m.find()) tiles.append(m.group()).append(' ');
        return tiles.toString();
    }

    /** Taps the page's layout tile, picks select (0) or sort (1), and shows the customisation screen. */
    private Activity_QuickAccessCustom customise(int choice) {
        WebView web = browser.pagerAdapter.getCurrentWebView();
        // Feeds the qaCustom intent URL to the WebViewClient, as a tap on the page's layout tile
        // would, and asserts that the client consumed it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://qaCustom"));
        JobTestSupport.idle();
        DialogFragment list = null;
        // Keeps the last DialogFragment among the browser's fragments, taken to be the choice list
        // the URL opened; with none, list stays null and the next line throws.
        for (Fragment f : browser.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) list = (DialogFragment) f;
        }
        ListView choices = ((AlertDialog) list.getDialog()).getListView();
        // Clicks row 0 (select) or row 1 (sort) of that list, then idles so that the customisation
        // screen launches.
        choices.performItemClick(choices.getAdapter().getView(choice, null, choices), choice, choice);
        JobTestSupport.idle();
        return started(browser, Activity_QuickAccessCustom.class);
    }

    /** Saves the customisation, back in the browser; then the web API keeps the change. */
    private void done(Activity_QuickAccessCustom screen, String shown, String kept) {
        // The right action-bar button saves; the screen must finish into the browser with result
        // 4096, and the tab's tiles must then match shown.
        screen.findViewById(R.id.actionbar_rightButton).performClick();
        assertEquals(4096, returned(screen, browser));
        assertEquals(shown, tiles());
        // The upload runs after the save, so the web API's stored personal info is polled until it
        // contains the JSON fragment given as kept.
        app.await("the upload of " + kept, () -> app.personalInfoOnServer().contains(kept));
    }

    @Test
    public void quickAccessStartPageFromThePolicyIsSortedResetAndSelected() throws Exception {
        // quick access on login and on new tabs, with two items of the policy's own
        app.setPolicy("common-policy/browser/browser-11", 1);
        app.setPolicy("common-policy/browser/browser-12", 1);
        // Replaces quick-access/item in policy.json with Intranet (order 1) and Manuals (order 2),
        // which the first tiles call reads back in that order.
        app.editJson("policy.json", "quick-access/item", JsonParser.parseString(
                "[{\"label\":\"Intranet\",\"URL\":\"http://intranet.standin.test/\",\"order\":1},"
                        + "{\"label\":\"Manuals\",\"URL\":\"http://manuals.standin.test/\",\"order\":2}]"));
        browser = app.loginTo(Activity_Browser.class);
        assertEquals("Intranet Manuals ", tiles());
        // the menu entries that need an editable address are off on the quick access page
        browser.findViewById(R.id.browser_menu).performClick();
        Activity_Menu menu = started(browser, Activity_Menu.class);
        assertFalse(menu.findViewById(R.id.menuFullScreen).isEnabled());
        assertFalse(menu.findViewById(R.id.menuFindInPage).isEnabled());

        Activity_QuickAccessCustom sort = customise(1);
        ((DragSortListView) sort.findViewById(android.R.id.list)).moveItem(0, 1);
        done(sort, "Manuals Intranet ", "\"label\":\"Manuals\",\"order\":1");

        sort = customise(1);
        // Sort mode again: the left button asks to reset, the positive button of the dialog tagged
        // dialog confirms, and the policy order Intranet, Manuals comes back.
        sort.findViewById(R.id.actionbar_leftButton).performClick();
        JobTestSupport.idle();
        press(sort, "dialog", DialogInterface.BUTTON_POSITIVE);
        done(sort, "Intranet Manuals ", "\"label\":\"Intranet\",\"order\":1");

        Activity_QuickAccessCustom select = customise(0);
        // Select mode: tapping Manuals switches it off, so only Intranet stays on the page and
        // Manuals is uploaded with visible false.
        pickRow(select, "Manuals");
        done(select, "Intranet ", "\"visible\":false,\"label\":\"Manuals\"");
    }
}
