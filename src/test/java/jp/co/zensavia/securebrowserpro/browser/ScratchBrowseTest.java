package jp.co.zensavia.securebrowserpro.browser;

import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Activity_BrowserTest.NullSafeWebView.class)
public class ScratchBrowseTest {
    private final JobTestSupport app = new JobTestSupport();
    private Activity_Browser browser;

    @Before public void setUp() throws Exception { app.start(); browser = app.loginTo(Activity_Browser.class); }
    @After public void tearDown() throws Exception { app.stop(); }

    static String P(Object o) { System.out.println("SB " + o); return String.valueOf(o); }

    @Test
    public void explore() throws Exception {
        WebView web = browser.pagerAdapter.getCurrentWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        P("client=" + client);
        web.loadUrl("https://secure.example/a");
        JobTestSupport.idle();
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        JobTestSupport.idle();
        P("addr=" + browser.getAddressText() + " url=" + web.getUrl());
        // ssl error
        final boolean[] res = new boolean[2];
        SslErrorHandler h = new SslErrorHandler() {
            @Override public void proceed() { res[0] = true; }
            @Override public void cancel() { res[1] = true; }
        };
        SslCertificate cert = new SslCertificate("secure.example", "Test CA", new Date(), new Date());
        client.onReceivedSslError(web, h, new SslError(SslError.SSL_UNTRUSTED, cert, "https://secure.example/a"));
        JobTestSupport.idle();
        Fragment f = browser.getSupportFragmentManager().findFragmentByTag("SslError_Dialog");
        P("sslDialog=" + f);
        Fragment tabF = browser.pagerAdapter.currentFragment;
        P("tabF childs=" + tabF.getChildFragmentManager().getFragments() + " parent=" + tabF.getParentFragmentManager().getFragments());
        if (f instanceof DialogFragment) {
            ((androidx.appcompat.app.AlertDialog) ((DialogFragment) f).getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            JobTestSupport.idle();
        }
        P("proceed=" + res[0] + " cancel=" + res[1] + " state=" + browser.addressBarView.isContainsSslError());
        // http auth
        final String[] cred = new String[2];
        HttpAuthHandler ah = new HttpAuthHandler() {
            @Override public void proceed(String u, String p) { cred[0] = u; cred[1] = p; }
            @Override public void cancel() { cred[0] = "cancel"; }
        };
        client.onReceivedHttpAuthRequest(web, ah, "secure.example", "intra");
        JobTestSupport.idle();
        Fragment af = browser.getSupportFragmentManager().findFragmentByTag("HttpAuthDialog");
        P("authDialog=" + af);
        if (af instanceof DialogFragment) {
            android.app.Dialog d = ((DialogFragment) af).getDialog();
            ((EditText) d.findViewById(R.id.userHttpAuth)).setText("alice");
            ((EditText) d.findViewById(R.id.passHttpAuth)).setText("secret");
            ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            JobTestSupport.idle();
        }
        P("cred=" + cred[0] + "/" + cred[1] + " saved=" + new jp.co.zensavia.common.preferences.HttpAuthSharedPreferences(browser).getAuthInfo());
        // file not found
        client.onReceivedError(web, WebViewClient.ERROR_FILE_NOT_FOUND, "not found", "file:///sdcard/x/missing.pdf");
        JobTestSupport.idle();
        P("errpage=" + (shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().baseUrl + " " + shadowOf(web).getLastLoadDataWithBaseURL().data));
        // reload / back / forward
        browser.findViewById(R.id.addressBar_reload).performClick();
        P("reloads=" + shadowOf(web).getReloadInvocations());
        web.loadUrl("https://secure.example/b");
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        JobTestSupport.idle();
        P("back enabled=" + browser.backButton.isEnabled() + " canGoBack=" + web.canGoBack());
        browser.backButton.performClick();
        P("goBack=" + shadowOf(web).getGoBackInvocations());
        // ssl info
        browser.findViewById(R.id.addressBar_icon).performClick();
        JobTestSupport.idle();
        P("sslinfo=" + browser.getSupportFragmentManager().findFragmentByTag("SSL_info"));
    }
}
