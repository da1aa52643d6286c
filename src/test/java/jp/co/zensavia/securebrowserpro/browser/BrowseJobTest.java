package jp.co.zensavia.securebrowserpro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import jp.co.zensavia.common.preferences.SearchEngineEntry;
import jp.co.zensavia.common.utils.HttpAuthenticator;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.R;

/**
 * Issue 8, jobs 1 (browse) and 3 (find in page, full screen), from the start: login against the stand-ins, then Activity_Browser.
 * Robolectric's WebView is the page engine: a load is checked by the URL and headers it was
 * given, and {@link #finishLoad} plays the engine's callbacks for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrowseJobTest.EngineWebView.class, BrowseJobTest.EngineGeolocation.class})
public class BrowseJobTest {

    /**
     * The engine's side that Robolectric leaves out: restoreState(null) is ignored, a certificate
     * is reported, and find-in-page requests are recorded.
     */
    @Implements(WebView.class)
    public static class EngineWebView extends ShadowWebView {
        static SslCertificate certificate;
        String findWord;
        WebView.FindListener findListener;
        int findNextForward;

        @Implementation
        protected void findAllAsync(String find) {
            findWord = find;
        }

        @Implementation
        protected void setFindListener(WebView.FindListener listener) {
            findListener = listener;
        }

        @Implementation
        protected void findNext(boolean forward) {
            if (forward) findNextForward++;
        }

        @Implementation
        @Override
        protected WebBackForwardList restoreState(Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }

        @Implementation
        protected SslCertificate getCertificate() {
            return certificate;
        }
    }

    /** The engine's location-permission store, which Robolectric does not provide. */
    @Implements(GeolocationPermissions.class)
    public static class EngineGeolocation {
        @Implementation
        protected static GeolocationPermissions getInstance() {
            return new GeolocationPermissions();
        }
    }

    private final JobTestSupport app = new JobTestSupport();
    private Activity_Browser browser;

    @Before
    public void setUp() throws Exception {
        app.start();
        browser = app.loginTo(Activity_Browser.class);
    }

    @After
    public void tearDown() throws Exception {
        EngineWebView.certificate = null;
        app.stop();
    }

    /** The engine's callbacks for the page last given to the WebView: started, visited, loaded, finished. */
    static void finishLoad(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        shadowOf(web).pushEntryToHistory(url);
        client.onPageStarted(web, url, null);
        client.doUpdateVisitedHistory(web, url, false);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        client.onPageFinished(web, url);
        JobTestSupport.idle();
    }

    /** Types into the address bar and presses Go, as the keyboard does (editor action, then Enter). */
    static void enter(Activity_Browser browser, String text) {
        EditText field = browser.findViewById(R.id.addressBar_url);
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        JobTestSupport.idle();
    }

    private WebView web() {
        return browser.pagerAdapter.getCurrentWebView();
    }

    private void press(String tag, int which) {
        Dialog d = ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((AlertDialog) d).getButton(which).performClick();
        JobTestSupport.idle();
    }

    @Test
    public void addressBarSearchesOrLoadsThroughTheProxyAndNavigates() throws Exception {
        String engine = SearchEngineEntry.getEntryValues()[1].toString();
        PreferenceManager.getDefaultSharedPreferences(browser).edit()
                .putString(browser.getString(R.string.key_search_engine), engine).commit();
        enter(browser, "hello  world");
        assertEquals("https://search." + engine + "/search?ei=UTF-8&p=hello+world", shadowOf(web()).getLastLoadedUrl());
        assertNotNull(shadowOf(web()).getLastAdditionalHttpHeaders().get("X-SSB-agent"));
        finishLoad(web());

        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            byte[] body = "<html>intranet page</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        try {
            String url = "http://localhost:" + site.getAddress().getPort() + "/page";
            enter(browser, url);
            assertEquals(url, shadowOf(web()).getLastLoadedUrl());
            // what the WebView fetches for it goes through the app's proxy and the gateway
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1235)));
            try (InputStream in = c.getInputStream()) {
                assertEquals("<html>intranet page</html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            finishLoad(web());
        } finally {
            site.stop(0);
        }

        browser.findViewById(R.id.addressBar_reload).performClick();
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        assertTrue(browser.backButton.isEnabled());
        browser.backButton.performClick();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
    }

    @Test
    public void sslErrorIsConfirmedOnceAndSslInfoShowsTheCertificate() {
        enter(browser, "https://secure.example/a");
        finishLoad(web());
        boolean[] proceeded = new boolean[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { proceeded[0] = true; }
            @Override public void cancel() { }
        };
        EngineWebView.certificate = new SslCertificate("CN=secure.example", "CN=Test CA", new Date(), new Date());
        SslError error = new SslError(SslError.SSL_UNTRUSTED, EngineWebView.certificate, "https://secure.example/a");
        WebViewClient client = shadowOf(web()).getWebViewClient();
        client.onReceivedSslError(web(), handler, error);
        JobTestSupport.idle();
        assertFalse(proceeded[0]);
        press("SslError_Dialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(proceeded[0]);

        // the same host is not asked again
        proceeded[0] = false;
        client.onReceivedSslError(web(), handler, error);
        assertTrue(proceeded[0]);

        browser.findViewById(R.id.addressBar_icon).performClick();
        JobTestSupport.idle();
        Dialog info = ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("SSL_info")).getDialog();
        assertEquals("secure.example", ((TextView) info.findViewById(R.id.ssl_cn)).getText().toString());
        assertEquals("Test CA", ((TextView) info.findViewById(R.id.ssl_issuedBy)).getText().toString());
        assertEquals(browser.getString(R.string.msg_ssl_invalid),
                ((TextView) info.findViewById(R.id.sslValidationMessage)).getText().toString());
    }

    @Test
    public void httpAuthCredentialsAreSentSavedAndReused() throws Exception {
        String[] sent = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { sent[0] = user; sent[1] = password; }
            @Override public void cancel() { }
        };
        shadowOf(web()).getWebViewClient().onReceivedHttpAuthRequest(web(), handler, "intra.example", "staff");
        JobTestSupport.idle();
        Dialog d = ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("HttpAuthDialog")).getDialog();
        ((EditText) d.findViewById(R.id.userHttpAuth)).setText("alice");
        ((EditText) d.findViewById(R.id.passHttpAuth)).setText("s3cret");
        press("HttpAuthDialog", DialogInterface.BUTTON_POSITIVE);
        assertEquals("alice", sent[0]);
        assertEquals("s3cret", sent[1]);

        // a later request to the same host and realm (a download) answers the challenge itself
        Request request = new Request.Builder().url("http://intra.example/file.pdf").build();
        Response challenge = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(401)
                .message("Unauthorized").header("WWW-Authenticate", "Basic realm=\"staff\"").build();
        Request retry = new HttpAuthenticator(browser).authenticate(null, challenge);
        assertEquals(okhttp3.Credentials.basic("alice", "s3cret"), retry.header("Authorization"));
    }

    /** Opens the phone menu and picks an entry, handing its result back to the browser. */
    static void menu(Activity_Browser browser, int itemId) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        browser.findViewById(R.id.browser_menu).performClick();
        Intent intent = shadowOf(browser).getNextStartedActivity();
        Activity_Menu menu = Robolectric.buildActivity(Activity_Menu.class, intent).setup().get();
        JobTestSupport.idle();
        menu.findViewById(itemId).performClick();
        JobTestSupport.idle();
        shadowOf(browser).receiveResult(intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        JobTestSupport.idle();
    }

    @Test
    public void findInPageAndFullScreenAndBack() {
        enter(browser, "https://one.example/");
        finishLoad(web());
        menu(browser, R.id.menuFindInPage);
        assertEquals(View.VISIBLE, browser.findInPageView.getVisibility());
        ((EditText) browser.findViewById(R.id.browser_findWord)).setText("intranet");
        EngineWebView engine = Shadow.extract(web());
        assertEquals("intranet", engine.findWord);
        TextView counter = browser.findViewById(R.id.browser_findResult);
        engine.findListener.onFindResultReceived(0, 3, true);
        assertEquals("1/3", counter.getText().toString());
        browser.findViewById(R.id.browser_findNext).performClick();
        assertEquals(1, engine.findNextForward);
        engine.findListener.onFindResultReceived(0, 0, true);
        assertEquals("0/0", counter.getText().toString());
        assertNotEquals(Color.TRANSPARENT, counter.getCurrentTextColor());
        browser.findViewById(R.id.browser_findClose).performClick();
        assertEquals(View.GONE, browser.findInPageView.getVisibility());

        menu(browser, R.id.menuFullScreen);
        assertEquals(View.GONE, browser.findViewById(R.id.toolbarLayout).getVisibility());
        assertTrue((browser.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        browser.findViewById(R.id.browser_fullScreenClose).performClick();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.toolbarLayout).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.browser_fullScreenClose).getVisibility());
    }

    @Test
    public void unreadableLocalFileShowsTheFileNotFoundPage() {
        shadowOf(web()).getWebViewClient().onReceivedError(web(), WebViewClient.ERROR_FILE_NOT_FOUND,
                "no such file", "file:///storage/emulated/0/Download/report.pdf");
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web()).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/fileNotFound/", page.baseUrl);
        assertTrue(page.data, page.data.contains("report.pdf"));
        assertTrue(page.data, page.data.contains(browser.getString(R.string.err_msg_fileUnavailable)));
    }
}
