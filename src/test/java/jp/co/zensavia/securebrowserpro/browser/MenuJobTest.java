package jp.co.zensavia.securebrowserpro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import jp.co.zensavia.common.view.browser.MenuView;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_AddBookmark;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_Bookmark;
import jp.co.zensavia.securebrowserpro.configuration.Activity_ConnectionInfoPreference;
import jp.co.zensavia.securebrowserpro.configuration.Activity_MainPreference;
import jp.co.zensavia.securebrowserpro.download.Activity_Download;
import jp.co.zensavia.securebrowserpro.login.Activity_Login;

/**
 * Issue 8, jobs 5 (history) and 6 (menu: phone screen, tablet popup, home-screen shortcuts,
 * companion apps), from the start: login against the stand-ins, then Activity_Browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrowseJobTest.EngineWebView.class, BrowseJobTest.EngineGeolocation.class})
public class MenuJobTest {

    private static final String PORTAL = "https://portal.standin.test/";

    private final JobTestSupport app = new JobTestSupport();
    private Activity_Browser browser;

    @Before
    public void setUp() throws Exception {
        app.start();
        app.setPolicy("general/portal", PORTAL);
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    private String loadedUrl() {
        return shadowOf(browser.pagerAdapter.getCurrentWebView()).getLastLoadedUrl();
    }

    /** The screen the browser started last, built and shown. */
    private <T extends Activity> T started(Class<T> type) {
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        JobTestSupport.idle();
        return screen;
    }

    private void returnFrom(Activity screen) {
        assertEquals(true, screen.isFinishing());
        shadowOf(browser).receiveResult(new Intent(browser, screen.getClass()),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        JobTestSupport.idle();
    }

    /** Opens the phone menu screen, picks an entry and hands its result back to the browser. */
    private void menu(MenuView.BROWSER_MENU_ITEM item) {
        browser.findViewById(R.id.browser_menu).performClick();
        Activity_Menu menu = started(Activity_Menu.class);
        menu.findViewById(R.id.menuBase).findViewWithTag(item).performClick();
        JobTestSupport.idle();
        returnFrom(menu);
    }

    /** Taps the row of a list screen that shows this text. */
    private static void pickRow(FragmentActivity screen, String text) {
        ListView list = ((ListFragment) screen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        ListAdapter rows = list.getAdapter();
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            String shown = texts(row);
            seen.append(shown).append(" | ");
            if (shown.contains(text)) {
                list.performItemClick(row, i, i);
                JobTestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + seen);
    }

    static String texts(View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + " ";
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private void pressOk(FragmentActivity screen, String tag) {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobTestSupport.idle();
    }

    @Test
    public void historyListsDatesThenPagesAndOpensThePick() {
        browser = app.loginTo(Activity_Browser.class);
        BrowseJobTest.enter(browser, "https://one.example/");
        BrowseJobTest.finishLoad(browser.pagerAdapter.getCurrentWebView());
        BrowseJobTest.enter(browser, "https://two.example/");
        BrowseJobTest.finishLoad(browser.pagerAdapter.getCurrentWebView());

        menu(MenuView.BROWSER_MENU_ITEM.HISTORY);
        Activity_BrowserHistory history = started(Activity_BrowserHistory.class);
        String today = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
        pickRow(history, today);
        pickRow(history, "https://one.example/");
        assertEquals(4864, shadowOf(history).getResultCode());
        returnFrom(history);
        assertEquals("https://one.example/", loadedUrl());
    }

    @Test
    public void phoneMenuEntriesReachTheirScreens() {
        browser = app.loginTo(Activity_Browser.class);
        menu(MenuView.BROWSER_MENU_ITEM.CONNECTION_INFO);
        started(Activity_ConnectionInfoPreference.class);
        menu(MenuView.BROWSER_MENU_ITEM.SETTING);
        started(Activity_MainPreference.class);
        menu(MenuView.BROWSER_MENU_ITEM.HOME);
        assertEquals(PORTAL, loadedUrl());
        menu(MenuView.BROWSER_MENU_ITEM.ADD_BOOKMARK);
        started(Activity_AddBookmark.class);

        browser.findViewById(R.id.browser_bookmark).performClick();
        Activity_Bookmark bookmarks = started(Activity_Bookmark.class);
        pickRow(bookmarks, browser.getString(R.string.ssb_download));
        returnFrom(bookmarks);
        started(Activity_Download.class);

        browser.findViewById(R.id.browser_menu).performClick();
        Activity_Menu menu = started(Activity_Menu.class);
        menu.findViewById(R.id.menuBase).findViewWithTag(MenuView.BROWSER_MENU_ITEM.LOGOUT).performClick();
        JobTestSupport.idle();
        pressOk(menu, "logoutDialog");
        returnFrom(menu);
        started(Activity_Login.class);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletPopupEntriesReachTheirScreens() {
        browser = app.loginTo(Activity_Browser.class);
        int[] items = {R.id.menuConnectionInfo, R.id.menuSetting, R.id.menuHistory};
        Class<?>[] screens = {Activity_ConnectionInfoPreference.class, Activity_MainPreference.class,
                Activity_BrowserHistory.class};
        for (int i = 0; i < items.length; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            browser.findViewById(R.id.browser_menu).performClick();
            JobTestSupport.idle();
            PopupWindow popup = shadowOf(browserContext()).getLatestPopupWindow();
            popup.getContentView().findViewById(items[i]).performClick();
            JobTestSupport.idle();
            assertEquals(screens[i].getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        }
        browser.findViewById(R.id.browser_menu).performClick();
        JobTestSupport.idle();
        shadowOf(browserContext()).getLatestPopupWindow().getContentView().findViewById(R.id.menuHome).performClick();
        JobTestSupport.idle();
        assertEquals(PORTAL, loadedUrl());
    }

    @Test
    public void homeScreenShortcutOpensThroughLogin() {
        app.login = Robolectric.buildActivity(Activity_Login.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ssbpsc://home/"))).setup().get();
        JobTestSupport.idle();
        app.typeConnection("standin", "127.0.0.1", app.standIns.getPort());
        app.pressOk();
        app.typeAccount(JobTestSupport.USER, JobTestSupport.PASSWORD);
        app.pressOk();
        browser = Robolectric.buildActivity(Activity_Browser.class, app.awaitNextStarted()).setup().get();
        app.closeLogin();
        JobTestSupport.idle();
        assertEquals(PORTAL, loadedUrl());
    }

    @Test
    public void companionAppsOpenAsPagesOrTheirOwnApp() throws Exception {
        String connection = "{\"config\":{\"connection\":[{\"protocol\":\"https\",\"host\":\"%s\",\"port\":%d}]}}";
        app.setPolicy("application/SecureFile", JsonParser.parseString(String.format(connection, "ssf.standin.test", 8443)));
        app.setPolicy("application/SecureDesktop", JsonParser.parseString(String.format(connection, "ssd.standin.test", 3389)));
        // the companion desktop app is installed, signed like this app
        ShadowPackageManager packages = shadowOf(browserContext().getPackageManager());
        Signature signature = new Signature(new byte[] {1, 2, 3});
        packages.getInternalMutablePackageInfo(browserContext().getPackageName()).signatures = new Signature[] {signature};
        PackageInfo desktop = new PackageInfo();
        desktop.packageName = "jp.co.zensavia.securedesktop.client";
        desktop.signatures = new Signature[] {signature};
        packages.installPackage(desktop);
        ComponentName desktopMain = new ComponentName(desktop.packageName, desktop.packageName + ".Main");
        packages.addActivityIfNotPresent(desktopMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(desktopMain, launcher);

        browser = app.loginTo(Activity_Browser.class);
        browser.findViewById(R.id.browser_bookmark).performClick();
        Activity_Bookmark bookmarks = started(Activity_Bookmark.class);
        pickRow(bookmarks, "SecureFile");
        returnFrom(bookmarks);
        assertEquals(2, browser.pagerAdapter.getCount());
        assertEquals("https://ssf.standin.test:8443/ssglogin", loadedUrl());

        browser.findViewById(R.id.browser_bookmark).performClick();
        bookmarks = started(Activity_Bookmark.class);
        pickRow(bookmarks, "SecureDesktop");
        returnFrom(bookmarks);
        Intent desktopStart = shadowOf(browser).getNextStartedActivity();
        assertEquals(desktopMain, desktopStart.getComponent());
        assertEquals(JobTestSupport.USER, desktopStart.getStringExtra("SSG_ID"));
        assertEquals("ssd.standin.test", desktopStart.getStringExtra("SDC_HOST"));
    }

    private static android.app.Application browserContext() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
