package jp.co.zensavia.securebrowserpro.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import jp.co.zensavia.common.view.login.LoginBaseView;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.R;

/**
 * Issue 8, job 2 (tabs) on a phone, from the start: new tab and close tab through the thumbnail
 * switcher (Activity_Thumbnail), and the tabs restored on the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrowseJobTest.EngineWebView.class, BrowseJobTest.EngineGeolocation.class})
public class TabsJobTest {

    private final JobTestSupport app = new JobTestSupport();
    private Activity_Browser browser;

    @Before
    public void setUp() throws Exception {
        app.start();
        browser = app.loginTo(Activity_Browser.class);
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    private void open(String url) {
        BrowseJobTest.enter(browser, url);
        BrowseJobTest.finishLoad(browser.pagerAdapter.getCurrentWebView());
    }

    /** Taps the tab-count button (a one-off click: the clock moves past its guard) and shows the switcher it starts. */
    private Activity_Thumbnail openSwitcher() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        browser.actionButton.performClick();
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(Activity_Thumbnail.class.getName(), intent.getComponent().getClassName());
        Activity_Thumbnail switcher = Robolectric.buildActivity(Activity_Thumbnail.class, intent).setup().get();
        JobTestSupport.idle();
        return switcher;
    }

    private void returnFrom(Activity screen) {
        assertEquals(true, screen.isFinishing());
        shadowOf(browser).receiveResult(new Intent(browser, screen.getClass()),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        JobTestSupport.idle();
    }

    private void tapOnItem(Activity_Thumbnail switcher, int position, int viewId) {
        RecyclerView list = switcher.findViewById(R.id.thumbnails);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void newTabAndCloseTabThroughTheSwitcher() {
        open("https://one.example/");
        Activity_Thumbnail switcher = openSwitcher();
        switcher.findViewById(R.id.thumbnail_addTab).performClick();
        returnFrom(switcher);
        assertEquals(2, browser.pagerAdapter.getCount());
        assertEquals(1, browser.pagerAdapter.getCurrentPosition());
        assertEquals("2", browser.actionButton.getText().toString());
        open("https://two.example/");

        // remove the second tab, then pick the first
        switcher = openSwitcher();
        tapOnItem(switcher, 1, R.id.thumbnail_remove);
        tapOnItem(switcher, 0, R.id.thumbnail_image);
        returnFrom(switcher);
        assertEquals(1, browser.pagerAdapter.getCount());
        assertEquals("https://one.example/", browser.pagerAdapter.getCurrentPageUrl());
        assertEquals("1", browser.actionButton.getText().toString());
    }

    @Test
    public void tabsAreRestoredOnTheNextStart() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(browser).edit()
                .putBoolean(browser.getString(R.string.key_restore_tabs), true).commit();
        open("https://one.example/");
        Activity_Thumbnail switcher = openSwitcher();
        switcher.findViewById(R.id.thumbnail_addTab).performClick();
        returnFrom(switcher);
        open("https://two.example/");

        // the next start while the session lasts: the login screen re-authenticates by itself
        app.launch();
        browser = Robolectric.buildActivity(Activity_Browser.class, app.awaitNextStarted()).setup().get();
        app.closeLogin();
        JobTestSupport.idle();
        assertEquals(2, browser.pagerAdapter.getCount());
        assertEquals("https://two.example/", shadowOf(browser.pagerAdapter.getCurrentWebView()).getLastLoadedUrl());
        browser.tabLayout.selectAt(0);
        JobTestSupport.idle();
        assertEquals("https://one.example/", shadowOf(browser.pagerAdapter.getCurrentWebView()).getLastLoadedUrl());
    }
}
