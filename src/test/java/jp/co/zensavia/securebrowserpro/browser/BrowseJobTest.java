/*
 * Exercises the browser screen's address bar, SSL and HTTP-auth prompts, error page, find in page,
 * full screen and the phone's tab switcher, each test starting logged in from setUp. Page loads
 * are checked by the URL and headers the WebView shadow last received, and finishLoad plays the
 * load callbacks in order so the browser updates its history, progress and buttons. Prompts are
 * dialog fragments found by tag and answered with press, while the tab switcher is a separate
 * activity whose result is handed back with returned. Restart and recreate tests replace the
 * browser field with the new instance.
 */
package jp.co.zensavia.securebrowserpro.browser;

import static jp.co.zensavia.securebrowserpro.JobTestSupport.enter;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.menu;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.press;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.returned;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Date;

import okhttp3.Credentials;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import jp.co.zensavia.common.preferences.SearchEngineEntry;
import jp.co.zensavia.common.utils.HttpAuthenticator;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineGeolocation;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineWebView;
import jp.co.zensavia.securebrowserpro.R;

/**
 * The browse jobs (browse, tabs on a phone, find in page and full screen) from the
 * start: login against the stand-ins, then Activity_Browser. Robolectric's WebView stands for the
 * page engine: a load is checked by the URL and headers it was given, and {@link #finishLoad}
 * plays the engine's callbacks. The static helpers here serve the other job tests of this package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineWebView.class, EngineGeolocation.class})
public class BrowseJobTest {

    // Supplies login, relaunch and waiting; its nextController gives the browser's activity
    // controller for recreating it.
    @Rule
    public final JobTestSupport app = new JobTestSupport();
    private Activity_Browser browser;

    @Before
    public void setUp() {
        // Each test begins with one tab; the tab counts checked later are relative to this.
        browser = app.loginTo(Activity_Browser.class);
    }

    // ---- steps shared by the job tests of this package

    /** The engine's callbacks for the page last given to the WebView: started, visited, loaded, finished. */
    static void finishLoad(WebView web) {
        // The URL last given to the WebView is the page whose load is finished.
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Added to the shadow's back-forward history before the callbacks, so after two finished
        // loads the back button can be enabled.
        shadowOf(web).pushEntryToHistory(url);
        client.onPageStarted(web, url, null);
        client.doUpdateVisitedHistory(web, url, false);
        // Progress 100 is reported before onPageFinished, in the order a real load gives them.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        client.onPageFinished(web, url);
        // Lets any work the callbacks post finish before the test checks the screen.
        JobTestSupport.idle();
    }

    private void open(String url) {
        // enter types the URL into the address bar; the load is then finished on the current tab's
        // WebView.
        enter(browser, url);
        finishLoad(browser.pagerAdapter.getCurrentWebView());
    }

    static String loadedUrl(Activity_Browser browser) {
        return shadowOf(browser.pagerAdapter.getCurrentWebView()).getLastLoadedUrl();
    }

    /** All texts a view shows. */
    static String texts(View view) {
        // A TextView yields its text plus a space, a group yields its children's texts depth
        // first, and any other view yields an empty string; a layout holding "a" and "b" gives "a
        // b ".
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    // ---- the jobs

    @Test
    public void addressBarSearchesOrLoadsThroughTheProxyAndNavigates() throws Exception {
        // Entry 1 of the search engine list is stored as the preference, and the expected query
        // URL is built from the same value.
        String engine = SearchEngineEntry.getEntryValues()[1].toString();
        PreferenceManager.getDefaultSharedPreferences(browser).edit()
                .putString(browser.getString(R.string.key_search_engine), engine).commit();
        // The double space comes out as a single plus: "hello  world" becomes p=hello+world.
        enter(browser, "hello  world");
        WebView web = browser.pagerAdapter.getCurrentWebView();
        assertEquals("https://search." + engine + "/search?ei=UTF-8&p=hello+world", loadedUrl(browser));
        // Only the presence of the X-SSB-agent header on this load is checked, not its value.
        assertNotNull(shadowOf(web).getLastAdditionalHttpHeaders().get("X-SSB-agent"));
        finishLoad(web);

        // Port 0 lets the system pick a free port; every path is answered with the six bytes
        // "intra!", matching the length sent in the headers.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("intra!".getBytes());
            exchange.close();
        });
        site.start();
        try {
            String url = "http://localhost:" + site.getAddress().getPort() + "/page";
            enter(browser, url);
            assertEquals(url, loadedUrl(browser));
            // what the WebView fetches for it goes through the app's proxy and the gateway
            try (InputStream in = new URL(url).openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1235))).getInputStream()) {
                assertEquals("intra!", new String(in.readAllBytes()));
            }
            finishLoad(web);
        } finally {
            site.stop(0);
        }

        // Reload and back go to the same WebView; back is enabled because two loads have been
        // finished in this tab.
        browser.findViewById(R.id.addressBar_reload).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(browser.backButton.isEnabled());
        browser.backButton.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void sslErrorIsConfirmedOnceAndSslInfoShowsTheCertificate() {
        open("https://secure.example/a");
        WebView web = browser.pagerAdapter.getCurrentWebView();
        // An array lets the anonymous handler record the proceed call, since a captured local must
        // be effectively final.
        boolean[] proceeded = new boolean[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { proceeded[0] = true; }
            @Override public void cancel() { }
        };
        // Stored on the engine shadow and used for the error too, so the info dialog below shows
        // this subject and issuer.
        EngineWebView.certificate = new SslCertificate("CN=secure.example", "CN=Test CA", new Date(), new Date());
        SslError error = new SslError(SslError.SSL_UNTRUSTED, EngineWebView.certificate, "https://secure.example/a");
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
        JobTestSupport.idle();
        // The first error for a host only shows SslError_Dialog; nothing proceeds until its
        // positive button.
        assertFalse(proceeded[0]);
        press(browser, "SslError_Dialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(proceeded[0]);
        // the same host is not asked again
        proceeded[0] = false;
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
        // A second error for the same host proceeds at once, so no dialog is answered here.
        assertTrue(proceeded[0]);

        browser.findViewById(R.id.addressBar_icon).performClick();
        JobTestSupport.idle();
        Dialog info = ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("SSL_info")).getDialog();
        // texts adds a space after each text, so the expected string is CN, issuer and the
        // invalid-certificate message, each followed by one space.
        assertEquals("secure.example Test CA " + browser.getString(R.string.msg_ssl_invalid) + " ",
                texts(info.findViewById(R.id.ssl_cn)) + texts(info.findViewById(R.id.ssl_issuedBy))
                        + texts(info.findViewById(R.id.sslValidationMessage)));
    }

    @Test
    public void httpAuthCredentialsAreSentSavedAndReused() throws Exception {
        // Records what the dialog passed to the handler, as user:password.
        String[] sent = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { sent[0] = user + ":" + password; }
            @Override public void cancel() { }
        };
        WebView web = browser.pagerAdapter.getCurrentWebView();
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "intra.example", "staff");
        JobTestSupport.idle();
        Dialog d = ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("HttpAuthDialog")).getDialog();
        ((EditText) d.findViewById(R.id.userHttpAuth)).setText("alice");
        ((EditText) d.findViewById(R.id.passHttpAuth)).setText("s3cret");
        press(browser, "HttpAuthDialog", DialogInterface.BUTTON_POSITIVE);
        assertEquals("alice:s3cret", sent[0]);

        // a later request to the same host and realm (a download) answers the challenge itself
        Request request = new Request.Builder().url("http://intra.example/file.pdf").build();
        Response challenge = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(401)
                .message("Unauthorized").header("WWW-Authenticate", "Basic realm=\"staff\"").build();
        // HttpAuthenticator answers the 401 for host intra.example and realm staff, so its retry
        // must carry the same Basic header that Credentials.basic builds from alice and s3cret.
        Request retry = new HttpAuthenticator(browser).authenticate(null, challenge);
        assertEquals(Credentials.basic("alice", "s3cret"), retry.header("Authorization"));
    }

    @Test
    public void unreadableLocalFileShowsTheFileNotFoundPage() {
        WebView web = browser.pagerAdapter.getCurrentWebView();
        // The error for a local file is answered by an HTML page given through
        // loadDataWithBaseURL, read back from the shadow's last such load.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_FILE_NOT_FOUND,
                "no such file", "file:///storage/emulated/0/Download/report.pdf");
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/fileNotFound/", page.baseUrl);
        // The page must name the file and show the file-unavailable message; the page data is the
        // failure message.
        assertTrue(page.data, page.data.contains("report.pdf")
                && page.data.contains(browser.getString(R.string.err_msg_fileUnavailable)));
    }

    @Test
    public void findInPageAndFullScreenAndBack() {
        open("https://one.example/");
        WebView web = browser.pagerAdapter.getCurrentWebView();
        menu(browser, R.id.menuFindInPage);
        assertEquals(View.VISIBLE, browser.findInPageView.getVisibility());
        ((EditText) browser.findViewById(R.id.browser_findWord)).setText("intranet");
        // The engine shadow records the typed word and the find listener the browser set on the
        // WebView.
        EngineWebView engine = Shadow.extract(web);
        assertEquals("intranet", engine.findWord);
        TextView counter = browser.findViewById(R.id.browser_findResult);
        // Active match 0 of 3 shows as 1/3, but no matches show as 0/0 rather than 1/0.
        engine.findListener.onFindResultReceived(0, 3, true);
        assertEquals("1/3", counter.getText().toString());
        engine.findListener.onFindResultReceived(0, 0, true);
        assertEquals("0/0", counter.getText().toString());
        assertNotEquals(Color.TRANSPARENT, counter.getCurrentTextColor());
        browser.findViewById(R.id.browser_findClose).performClick();
        assertEquals(View.GONE, browser.findInPageView.getVisibility());

        menu(browser, R.id.menuFullScreen);
        assertEquals(View.GONE, browser.findViewById(R.id.toolbarLayout).getVisibility());
        // Full screen hides the toolbar and sets FLAG_FULLSCREEN on the window; closing must bring
        // the toolbar back and hide its own close button.
        assertTrue((browser.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        browser.findViewById(R.id.browser_fullScreenClose).performClick();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.toolbarLayout).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.browser_fullScreenClose).getVisibility());
    }

    // ---- tabs on a phone (thumbnail switcher), restore on the next start

    /** The tab-count button starts the switcher. */
    private Activity_Thumbnail switcher() {
        // This button's label is the tab count, which the tab tests read back.
        browser.actionButton.performClick();
        return started(browser, Activity_Thumbnail.class);
    }

    private void newTab() {
        Activity_Thumbnail switcher = switcher();
        // Adding a tab finishes the switcher; once the result is handed back, the browser has a
        // second tab selected at position 1.
        switcher.findViewById(R.id.thumbnail_addTab).performClick();
        returned(switcher, browser);
    }

    private static void tap(Activity_Thumbnail switcher, int position, int viewId) {
        RecyclerView list = switcher.findViewById(R.id.thumbnails);
        // findViewHolderForAdapterPosition finds only holders the list has bound, so positions are
        // taken from the small tab list shown.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        JobTestSupport.idle();
    }

    @Test
    public void newTabAndCloseTabThroughTheSwitcher() {
        open("https://one.example/");
        newTab();
        assertEquals(2, browser.pagerAdapter.getCount());
        assertEquals(1, browser.pagerAdapter.getCurrentPosition());
        assertEquals("2", browser.actionButton.getText().toString());
        open("https://two.example/");

        // swipe away the second tab, then pick the first
        Activity_Thumbnail switcher = switcher();
        // Removing tab 1 leaves only tab 0, and tapping its image picks it and finishes the
        // switcher.
        tap(switcher, 1, R.id.thumbnail_remove);
        tap(switcher, 0, R.id.thumbnail_image);
        returned(switcher, browser);
        assertEquals(1, browser.pagerAdapter.getCount());
        assertEquals("https://one.example/", browser.pagerAdapter.getCurrentPageUrl());
        assertEquals("1", browser.actionButton.getText().toString());
    }

    @Test
    public void tabsAreRestoredOnTheNextStart() {
        // Committed before the tabs open so the relaunch below reads it.
        PreferenceManager.getDefaultSharedPreferences(browser).edit()
                .putBoolean(browser.getString(R.string.key_restore_tabs), true).commit();
        open("https://one.example/");
        newTab();
        open("https://two.example/");

        // the next start while the session lasts: the login screen re-authenticates by itself
        app.launch();
        // The relaunch ends on a new browser instance whose two restored tabs keep the second one
        // current, showing its last page.
        browser = app.nextScreen(Activity_Browser.class);
        assertEquals(2, browser.pagerAdapter.getCount());
        assertEquals("https://two.example/", loadedUrl(browser));
    }

    @Test
    public void recreatedBrowserHasItsTabs() {
        open("https://one.example/");
        newTab();
        // Recreating through the controller plays a configuration change within the same session.
        app.nextController.recreate();
        browser = (Activity_Browser) app.nextController.get();
        // the recreated browser reconnects to the gateway, then sets up its pages
        app.await("the pages after the reconnect", () -> Activity_Browser.getLoadingProgressBar(browser).getVisibility() == View.GONE);
        // After the reconnect both tabs are back and the tab-count button again reads 2.
        assertEquals(2, browser.pagerAdapter.getCount());
        assertEquals("2", browser.actionButton.getText().toString());
    }
}
