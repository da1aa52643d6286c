package jp.co.zensavia.securebrowserpro.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import jp.co.zensavia.common.preferences.DownloadSharedPreferences;
import jp.co.zensavia.common.utils.DownloadItem;
import jp.co.zensavia.common.utils.DownloadUtils;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_Bookmark;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;
import jp.co.zensavia.securebrowserpro.browser.Activity_DownloadFileChooser;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_HttpAuth;
import jp.co.zensavia.securebrowserpro.download.fragments.DialogFragment_inputPassword;
import jp.co.zensavia.securebrowserpro.download.fragments.Fragment_Download;
import jp.co.zensavia.securebrowserpro.viewer.Activity_DocViewer;

/**
 * The download and viewer jobs from the start: login against the stand-in gateway, then a link in
 * the browser (fetched through the app's local proxy and the gateway from a page server on
 * 127.0.0.1) or the downloads row of the bookmark menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadJobTest.NullSafeWebView.class)
public class DownloadJobTest {

    /** The platform WebView ignores restoreState(null), as a fragment's first onViewStateRestored passes. */
    @Implements(WebView.class)
    public static class NullSafeWebView extends ShadowWebView {
        @Implementation
        @Override
        protected WebBackForwardList restoreState(Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }

    private static final byte[] PDF = "%PDF-1.4 minutes".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] LOG = "12:00 started\n".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] CHALLENGE = {1, 2, 3, 4, 5, 6, 7, 8};

    private final JobTestSupport app = new JobTestSupport();
    private HttpServer pages;
    private Activity_Browser browser;

    @Before
    public void setUp() throws Exception {
        app.start();
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Basic realm "intra": alice/secret; the name only in the RFC 5987 form
        pages.createContext("/basic/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!("Basic " + java.util.Base64.getEncoder().encodeToString("alice:secret".getBytes())).equals(auth)) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"intra\"");
                send(ex, 401, null, null, new byte[0]);
            } else {
                send(ex, 200, "application/pdf", "attachment; filename*=UTF-8''%E8%B3%87%E6%96%99.pdf", PDF);
            }
        });
        // NTLM (as IIS offers it) for bob/pass2; a log file typed text/plain with a charset
        pages.createContext("/ntlm/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            System.out.println("NTLMDBG " + auth);
            byte[] msg = auth != null && auth.startsWith("NTLM ") ? jcifs.util.Base64.decode(auth.substring(5)) : null;
            if (msg != null && msg[8] == 1) {
                Type2Message type2 = new Type2Message(new Type1Message(msg), CHALLENGE, null);
                ex.getResponseHeaders().add("WWW-Authenticate", "NTLM " + jcifs.util.Base64.encode(type2.toByteArray()));
                send(ex, 401, null, null, new byte[0]);
            } else if (msg != null && msg[8] == 3 && ntlmPasswordIs("bob", "pass2", new Type3Message(msg))) {
                send(ex, 200, "text/plain; charset=UTF-8", "attachment; filename=\"server.log\"", LOG);
            } else {
                ex.getResponseHeaders().add("WWW-Authenticate", "Negotiate");
                ex.getResponseHeaders().add("WWW-Authenticate", "NTLM");
                send(ex, 401, null, null, new byte[0]);
            }
        });
        pages.start();
    }

    @After
    public void tearDown() throws Exception {
        pages.stop(0);
        app.stop();
    }

    private static boolean ntlmPasswordIs(String user, String password, Type3Message type3) {
        byte[] lm = type3.getLMResponse();
        String domain = type3.getDomain() == null ? "" : type3.getDomain();
        byte[] expected = NtlmPasswordAuthentication.getLMv2Response(domain, user, password, CHALLENGE,
                Arrays.copyOfRange(lm, 16, 24));
        return user.equals(type3.getUser()) && Arrays.equals(expected, lm);
    }

    private static void send(HttpExchange ex, int code, String type, String disposition, byte[] body) throws java.io.IOException {
        if (type != null) ex.getResponseHeaders().add("Content-Type", type);
        if (disposition != null) ex.getResponseHeaders().add("Content-Disposition", disposition);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    // ---- job 1: download through the proxy ----

    @Test
    public void fileLinksDownloadThroughTheProxyWithBasicAndNtlmIntoTheDownloadsList() throws Exception {
        browser = app.loginTo(Activity_Browser.class);
        WebView web = browser.getWebView(0);
        // the pages asked for credentials first; the user answered the browser's dialog
        answerHttpAuth(web, "intra", "alice", "secret");
        answerHttpAuth(web, "", "bob", "pass2");

        download(web, "/basic/minutes", "attachment; filename*=UTF-8''%E8%B3%87%E6%96%99.pdf", "application/pdf", 1);
        download(web, "/ntlm/log", "attachment; filename=\"server.log\"", "text/plain; charset=UTF-8", 2);

        File dl = new File(browser.getFilesDir(), "dl");
        assertArrayEquals(PDF, Files.readAllBytes(new File(dl, "資料.pdf").toPath()));
        assertArrayEquals(LOG, Files.readAllBytes(new File(dl, "server.log").toPath()));
        List<DownloadItem> items = new DownloadSharedPreferences(browser).getDownloadItems();
        assertEquals(Arrays.asList("server.log", "資料.pdf"), displayNames(items));
        assertEquals(url("/ntlm/log"), items.get(0).getFromUrl());
        assertEquals(DownloadItem.Type.PDF, items.get(1).getType());
    }

    private void answerHttpAuth(WebView web, String realm, String user, String password) {
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler(), "127.0.0.1", realm);
        JobTestSupport.idle();
        DialogFragment_HttpAuth dialog = (DialogFragment_HttpAuth) latestDialogFragment(DialogFragment_HttpAuth.class);
        dialog.usernameField.setText(user);
        ((android.widget.EditText) dialog.getDialog().findViewById(R.id.passHttpAuth)).setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void download(WebView web, String path, String disposition, String type, int expectedCount) {
        ShadowToast.reset();
        shadowOf(web).getDownloadListener().onDownloadStart(url(path), "Mozilla/5.0", disposition, type, 0);
        app.await("download of " + path, () -> ShadowToast.getLatestToast() != null
                || new DownloadSharedPreferences(browser).getDownloadItems().size() == expectedCount);
        assertNull("download failed: " + ShadowToast.getTextOfLatestToast(), ShadowToast.getLatestToast());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + pages.getAddress().getPort() + path;
    }

    // ---- helpers for the downloads screen ----

    /** Login, then the bookmark menu's Download row: the downloads screen the browser starts. */
    private Activity_Download openDownloadsFromBookmarkMenu() {
        if (browser == null) browser = app.loginTo(Activity_Browser.class);
        browser.findViewById(R.id.browser_bookmark).performClick();
        ShadowActivity.IntentForResult toBookmarks = shadowOf(browser).getNextStartedActivityForResult();
        Activity_Bookmark bookmarks = Robolectric.buildActivity(Activity_Bookmark.class, toBookmarks.intent).setup().get();
        JobTestSupport.idle();
        ListFragment menu = (ListFragment) bookmarks.getSupportFragmentManager().findFragmentById(android.R.id.content);
        clickListRow(menu.getListView(), bookmarks.getString(R.string.ssb_download));
        assertEquals(SSBConst.RESULT_SHOW_DOWNLOAD, shadowOf(bookmarks).getResultCode());
        shadowOf(browser).receiveResult(toBookmarks.intent, shadowOf(bookmarks).getResultCode(), shadowOf(bookmarks).getResultIntent());
        ShadowActivity.IntentForResult toDownloads = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(Activity_Download.class.getName(), toDownloads.intent.getComponent().getClassName());
        downloadsIntent = toDownloads.intent;
        downloads = Robolectric.buildActivity(Activity_Download.class, downloadsIntent).setup();
        JobTestSupport.idle();
        return downloads.get();
    }

    private Intent downloadsIntent;
    private ActivityController<Activity_Download> downloads;

    private Fragment_Download list() {
        return (Fragment_Download) downloads.get().getSupportFragmentManager().findFragmentByTag("FragmentDownload");
    }

    private List<String> shown() {
        List<DownloadItem> items = new ArrayList<>();
        for (int i = 0; i < list().adapter.getCount(); i++) items.add(list().adapter.getItem(i));
        return displayNames(items);
    }

    private static List<String> displayNames(List<DownloadItem> items) {
        List<String> names = new ArrayList<>();
        for (DownloadItem item : items) names.add(item.getDisplayName());
        return names;
    }

    /** A file in the downloads folder, recorded in the list as the browser records a download. */
    private File seed(String name, byte[] content, int year) throws Exception {
        File dir = new File(app.login.getFilesDir(), "dl");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        DownloadItem item = new DownloadItem(name, "http://intranet.standin.test/" + name, file.getPath(), file.length());
        item.setDownloadDateTime(new GregorianCalendar(year, 0, 1).getTime());
        new DownloadUtils(app.login).addDownloadItemList(item);
        return file;
    }

    private static byte[] zip(String password, String... namesAndTexts) throws Exception {
        File f = File.createTempFile("dl", ".zip");
        f.delete();
        ZipFile zip = new ZipFile(f);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            ZipParameters p = new ZipParameters();
            p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            p.setFileNameInZip(namesAndTexts[i]);
            p.setSourceExternalStream(true);
            if (password != null) {
                p.setEncryptFiles(true);
                p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                p.setPassword(password);
            }
            zip.addStream(new java.io.ByteArrayInputStream(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8)), p);
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        f.delete();
        return bytes;
    }

    private void clickRow(String name) {
        clickListRow(list().getListView(), name);
    }

    private static void clickListRow(ListView lv, String text) {
        JobTestSupport.idle();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            String label = item instanceof DownloadItem ? ((DownloadItem) item).getDisplayName() : null;
            android.view.View row = lv.getChildAt(i - lv.getFirstVisiblePosition());
            if (label == null && row != null) label = texts(row);
            if (label != null && label.contains(text)) {
                lv.performItemClick(row, i, lv.getItemIdAtPosition(i));
                JobTestSupport.idle();
                return;
            }
        }
        fail("no row " + text);
    }

    private static String texts(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i))).append('|');
        }
        return b.toString();
    }

    /** The row's item menu (the row's swipe "other" button), then the entry with that label. */
    private void itemMenu(String name, int entry) {
        int pos = shown().indexOf(name);
        list().getSwipeItemAt(pos - list().getListView().getFirstVisiblePosition()).otherButton.performClick();
        JobTestSupport.idle();
        choose(downloads.get().getString(entry));
    }

    /** The header's list menu, then the entry with that label. */
    private void listMenu(int entry) {
        list().headerView.getRightImageButton().performClick();
        JobTestSupport.idle();
        choose(downloads.get().getString(entry));
    }

    private static void choose(String label) {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                lv.performItemClick(null, i, i);
                JobTestSupport.idle();
                return;
            }
        }
        fail("no menu entry " + label);
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        JobTestSupport.idle();
    }

    private DialogFragment latestDialogFragment(Class<? extends DialogFragment> type) {
        Activity host = downloads != null && !downloads.get().isFinishing() ? downloads.get() : browser;
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) host).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (DialogFragment) f;
        }
        for (androidx.fragment.app.Fragment f : browser.getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment c : f.getChildFragmentManager().getFragments()) if (type.isInstance(c)) return (DialogFragment) c;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
