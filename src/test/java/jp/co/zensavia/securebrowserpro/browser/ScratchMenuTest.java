package jp.co.zensavia.securebrowserpro.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import jp.co.zensavia.common.view.browser.MenuView;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.login.Activity_Login;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Activity_BrowserTest.NullSafeWebView.class)
public class ScratchMenuTest {
    private final JobTestSupport app = new JobTestSupport();
    private Activity_Browser browser;

    @Before public void setUp() throws Exception { app.start(); }
    @After public void tearDown() throws Exception { app.stop(); }

    static String P(Object o) { System.out.println("SM " + o); return String.valueOf(o); }

    Intent pick(MenuView.BROWSER_MENU_ITEM item) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        browser.findViewById(R.id.browser_menu).performClick();
        Intent i = shadowOf(browser).getNextStartedActivity();
        Activity_Menu m = Robolectric.buildActivity(Activity_Menu.class, i).setup().get();
        JobTestSupport.idle();
        m.findViewById(R.id.menuBase).findViewWithTag(item).performClick();
        JobTestSupport.idle();
        ShadowActivity s = shadowOf(m);
        P(item + " -> result " + s.getResultCode() + " finishing=" + m.isFinishing());
        shadowOf(browser).receiveResult(i, s.getResultCode(), s.getResultIntent());
        JobTestSupport.idle();
        Intent next = shadowOf(browser).getNextStartedActivity();
        P("   next=" + next + " url=" + shadowOf(browser.pagerAdapter.getCurrentWebView()).getLastLoadedUrl() + " mode=" + browser.screenMode);
        return next;
    }

    @Test
    public void explore() throws Exception {
        browser = app.loginTo(Activity_Browser.class);
        for (MenuView.BROWSER_MENU_ITEM item : new MenuView.BROWSER_MENU_ITEM[] {
                MenuView.BROWSER_MENU_ITEM.CONNECTION_INFO, MenuView.BROWSER_MENU_ITEM.HOME,
                MenuView.BROWSER_MENU_ITEM.HISTORY, MenuView.BROWSER_MENU_ITEM.SETTING,
                MenuView.BROWSER_MENU_ITEM.ADD_BOOKMARK, MenuView.BROWSER_MENU_ITEM.FIND_IN_PAGE}) {
            pick(item);
        }
        browser.findViewById(R.id.browser_bookmark).performClick();
        P("bookmark next=" + shadowOf(browser).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tablet() throws Exception {
        browser = app.loginTo(Activity_Browser.class);
        P("isTablet=" + browser.isTablet);
        browser.findViewById(R.id.browser_menu).performClick();
        JobTestSupport.idle();
        P("qa showing=" + browser.quickAction);
        View v = browser.quickAction == null ? null : null;
    }

    @Test
    public void shortcut() throws Exception {
        app.login = Robolectric.buildActivity(Activity_Login.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ssbpsc://home/"))).setup().get();
        JobTestSupport.idle();
        app.typeConnection("standin", "127.0.0.1", app.standIns.getPort());
        app.pressOk();
        app.typeAccount(JobTestSupport.USER, JobTestSupport.PASSWORD);
        app.pressOk();
        Intent next = app.awaitNextStarted();
        browser = Robolectric.buildActivity(Activity_Browser.class, next).setup().get();
        JobTestSupport.idle();
        P("shortcut url=" + shadowOf(browser.pagerAdapter.getCurrentWebView()).getLastLoadedUrl());
    }
}
