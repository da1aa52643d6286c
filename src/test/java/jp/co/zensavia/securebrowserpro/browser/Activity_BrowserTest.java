package jp.co.zensavia.securebrowserpro.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import jp.co.zensavia.securebrowserpro.SSBConst;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Activity_BrowserTest.NullSafeWebView.class)
public class Activity_BrowserTest {

    /** The platform WebView ignores restoreState(null), which a fragment's first onViewStateRestored passes. */
    @Implements(WebView.class)
    public static class NullSafeWebView extends ShadowWebView {
        @Implementation
        @Override
        protected WebBackForwardList restoreState(Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }

    @Test
    public void resultsReachTheHandlerOfTheirRequest() {
        Activity_Browser activity = Robolectric.buildActivity(Activity_Browser.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.pagerAdapter.getCount());

        // 19: a history pick loads in the current tab
        activity.onActivityResult(19, 4864, new Intent().putExtra(SSBConst.EXTRA_URL, "https://a.example/page"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.pagerAdapter.getCount());
        assertEquals("https://a.example/page", activity.pagerAdapter.getCurrentWebViewAddress());

        // 12: a picked download opens in a new tab
        activity.onActivityResult(12, 3072, new Intent().putExtra(SSBConst.EXTRA_URL, "/data/file.txt"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.pagerAdapter.getCount());

        // 1: "find in page" from the phone menu
        activity.onActivityResult(1, 103, new Intent());
        assertEquals(Activity_Browser.ScreenMode.FIND, activity.screenMode);
    }
}
