package jp.co.zensavia.securebrowserpro.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
public class BrowseJobTest {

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

    private WebView web() {
        return browser.pagerAdapter.getCurrentWebView();
    }

    private void enter(String text) {
        EditText field = browser.findViewById(R.id.addressBar_url);
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        JobTestSupport.idle();
    }

    @Test
    public void addressEntryLoadsThroughTheProxy() throws Exception {
        System.out.println("BJ start url=" + shadowOf(web()).getLastLoadedUrl() + " data=" + shadowOf(web()).getLastLoadDataWithBaseURL());
        enter("hello world");
        System.out.println("BJ url=" + shadowOf(web()).getLastLoadedUrl() + " h=" + shadowOf(web()).getLastAdditionalHttpHeaders());

        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            byte[] b = "<html>page</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        page.start();
        try {
            String url = "http://localhost:" + page.getAddress().getPort() + "/page";
            enter(url);
            assertEquals(url, shadowOf(web()).getLastLoadedUrl());
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1235)));
            try (InputStream in = c.getInputStream()) {
                assertEquals("<html>page</html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            page.stop(0);
        }
    }
}
