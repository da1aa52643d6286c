package jp.co.zensavia.securebrowserpro.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_Thumbnail;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Activity_BrowserTest.NullSafeWebView.class)
public class ScratchTabsTest {
    private final JobTestSupport app = new JobTestSupport();
    private Activity_Browser browser;

    @Before public void setUp() throws Exception { app.start(); browser = app.loginTo(Activity_Browser.class); }
    @After public void tearDown() throws Exception { app.stop(); }

    static String P(Object o) { System.out.println("ST " + o); return String.valueOf(o); }

    Activity_Thumbnail thumbs() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        browser.actionButton.performClick();
        JobTestSupport.idle();
        Intent i = shadowOf(browser).getNextStartedActivity();
        P("started " + i + " extras=" + i.getExtras());
        Activity_Thumbnail t = Robolectric.buildActivity(Activity_Thumbnail.class, i).setup().get();
        JobTestSupport.idle();
        return t;
    }

    void back(Activity a, int req) {
        ShadowActivity s = shadowOf(a);
        P("result " + s.getResultCode() + " " + (s.getResultIntent() == null ? null : s.getResultIntent().getExtras()));
        shadowOf(browser).receiveResult(new Intent(browser, a.getClass()), s.getResultCode(), s.getResultIntent());
        JobTestSupport.idle();
    }

    @Test
    public void explore() throws Exception {
        WebView web = browser.pagerAdapter.getCurrentWebView();
        web.loadUrl("https://one.example/");
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        JobTestSupport.idle();
        P("tabs=" + browser.pagerAdapter.getCount() + " btn=" + browser.actionButton.getText());
        Activity_Thumbnail t = thumbs();
        t.findViewById(R.id.thumbnail_addTab).performClick();
        back(t, 8);
        P("tabs=" + browser.pagerAdapter.getCount() + " cur=" + browser.pagerAdapter.getCurrentPosition() + " btn=" + browser.actionButton.getText());
        web = browser.pagerAdapter.getCurrentWebView();
        P("newtab url=" + shadowOf(web).getLastLoadedUrl());
        web.loadUrl("https://two.example/");
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        JobTestSupport.idle();
        t = thumbs();
        Fragment_Thumbnail ft = (Fragment_Thumbnail) t.getSupportFragmentManager().findFragmentByTag("Thumbnail");
        P("items=" + ft.adapter.getItemCount() + " rv children=" + ft.recyclerView.getChildCount());
        ft.adapter.removeThumbnailItem(t, 1);
        JobTestSupport.idle();
        P("removed=" + ft.getRemovePointList());
        // pick the one left
        if (ft.recyclerView.getChildCount() > 0) ft.recyclerView.getChildAt(0).performClick();
        else t.onBackPressed();
        JobTestSupport.idle();
        back(t, 8);
        P("tabs=" + browser.pagerAdapter.getCount() + " url=" + browser.pagerAdapter.getCurrentPageUrl());
        P("restore prefs=" + new jp.co.zensavia.common.preferences.CommonSharedPreferences(browser).getRestoreTabItems().size());
    }
}
