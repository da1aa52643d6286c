package jp.co.zensavia.securebrowserpro.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.zensavia.common.preferences.DownloadSharedPreferences;
import jp.co.zensavia.common.utils.DownloadItem;
import jp.co.zensavia.common.utils.DownloadUtils;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineGeolocation;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineWebView;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_Bookmark;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;
import jp.co.zensavia.securebrowserpro.browser.Activity_DownloadFileChooser;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_HttpAuth;
import jp.co.zensavia.securebrowserpro.download.fragments.DialogFragment_NameChange;
import jp.co.zensavia.securebrowserpro.download.fragments.DialogFragment_inputPassword;
import jp.co.zensavia.securebrowserpro.download.fragments.Fragment_Download;
import jp.co.zensavia.securebrowserpro.viewer.Activity_DocViewer;

/**
 * The download and viewer jobs from the start: login against the stand-in gateway, then
 * a link in the browser (fetched through the app's local proxy and the gateway from a page server
 * on 127.0.0.1) or the Download row of the bookmark menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineWebView.class, EngineGeolocation.class})
public class DownloadJobTest {

    // Compared byte for byte with the saved file; its length is also checked in the size the file
    // provider reports.
    private static final byte[] PDF = "%PDF-1.4 minutes".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] LOG = "12:00 started\n".getBytes(StandardCharsets.US_ASCII);
    // A fixed server challenge, so ntlmPasswordIs can recompute the LMv2 response the client
    // should have built from it.
    private static final byte[] CHALLENGE = {1, 2, 3, 4, 5, 6, 7, 8};

    @Rule
    public final JobTestSupport app = new JobTestSupport();
    // Bound to port 0 in setUp, so the system picks a free port; url() reads that port back.
    private HttpServer pages;
    private Activity_Browser browser;
    private ActivityController<Activity_Download> downloads;

    @Before
    public void setUp() throws Exception {
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Basic, realm "intra", alice/secret; the file's name only in the RFC 5987 form
        pages.createContext("/basic/", ex -> {
            // Built anew for each request; any other Authorization value, or none, falls through
            // to the 401 challenge.
            String basic = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
            // The redirect branch must come first, because an authorized /basic/moved would
            // otherwise match the next branch and get the file.
            if (basic.equals(ex.getRequestHeaders().getFirst("Authorization")) && ex.getRequestURI().getPath().equals("/basic/moved")) {
                // on to the file under another host name, which asks again
                ex.getResponseHeaders().add("Location", url("/basic/minutes").replace("127.0.0.1", "localhost"));
                send(ex, 302, null, null, new byte[0]);
            } else if (basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                // The name is only in the percent-encoded UTF-8 filename* form, with no plain
                // filename, and the test expects the file saved as 資料.pdf.
                send(ex, 200, "application/pdf", "attachment; filename*=UTF-8''%E8%B3%87%E6%96%99.pdf", PDF);
            } else {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"intra\"");
                send(ex, 401, null, null, new byte[0]);
            }
        });
        // NTLM as IIS offers it, or alone under /ntlm-only/, bob/pass2 (checked against the LMv2
        // response); a text/plain with a charset
        for (String context : new String[] {"/ntlm/", "/ntlm-only/"}) pages.createContext(context, ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Null when the header is missing or uses another scheme; both cases end in the 401
            // offer.
            byte[] msg = auth != null && auth.startsWith("NTLM ") ? jcifs.util.Base64.decode(auth.substring(5)) : null;
            // In an NTLMSSP message, byte 8 follows the 8-byte signature and holds the message
            // type: 1 opens the handshake and is answered with a Type 2 carrying CHALLENGE.
            if (msg != null && msg[8] == 1) {
                // The Type 2 is built from the client's Type 1, so its flags follow what the
                // client asked for.
                Type2Message type2 = new Type2Message(new Type1Message(msg), CHALLENGE, null);
                ex.getResponseHeaders().add("WWW-Authenticate", "NTLM " + jcifs.util.Base64.encode(type2.toByteArray()));
                send(ex, 401, null, null, new byte[0]);
            } else if (msg != null && msg[8] == 3 && ntlmPasswordIs("bob", "pass2", new Type3Message(msg))) {
                send(ex, 200, "text/plain; charset=UTF-8", "attachment; filename=\"server.log\"", LOG);
            } else {
                // /ntlm/ lists Negotiate before NTLM, and /ntlm-only/ lists NTLM alone; the client
                // must reach the NTLM handshake in both cases.
                if (context.equals("/ntlm/")) ex.getResponseHeaders().add("WWW-Authenticate", "Negotiate");
                ex.getResponseHeaders().add("WWW-Authenticate", "NTLM");
                send(ex, 401, null, null, new byte[0]);
            }
        });
        // Handlers run on the server's own dispatcher thread, so the app's requests are answered
        // while the test thread waits.
        pages.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        pages.stop(0);
    }

    // ---- download through the proxy ----

    @Test
    public void fileLinksDownloadThroughTheProxyWithBasicAndNtlmIntoTheDownloadsList() throws Exception {
        browser = app.loginTo(Activity_Browser.class);
        WebView web = browser.getWebView(0);
        // each page asks for credentials (answered in the browser's dialog), then a link on it gives a file
        web.loadUrl(url("/basic/"));
        answerHttpAuth(web, "intra", "alice", "secret");
        // expectedCount is the list size after this download, so it grows with each call: 1 here,
        // then 2 and 3.
        download(web, "/basic/minutes", "attachment; filename*=UTF-8''%E8%B3%87%E6%96%99.pdf", "application/pdf", 1);
        web.loadUrl(url("/ntlm/"));
        answerHttpAuth(web, "", "bob", "pass2");
        download(web, "/ntlm/log", "attachment; filename=\"server.log\"", "text/plain; charset=UTF-8", 2);

        // Downloads land in files-dir/dl under the name taken from Content-Disposition.
        File dl = new File(browser.getFilesDir(), "dl");
        assertArrayEquals(PDF, Files.readAllBytes(new File(dl, "資料.pdf").toPath()));
        assertArrayEquals(LOG, Files.readAllBytes(new File(dl, "server.log").toPath()));
        List<DownloadItem> items = new DownloadSharedPreferences(browser).getDownloadItems();
        // Entries keep the order they were added in, and the first one is typed PDF.
        assertEquals(Arrays.asList("資料.pdf", "server.log"), names(items));
        assertEquals(DownloadItem.Type.PDF, items.get(0).getType());
        assertEquals(url("/ntlm/log"), items.get(1).getFromUrl());
        // a server that offers NTLM alone gets the handshake too
        download(web, "/ntlm-only/log", "attachment; filename=\"server.log\"", "text/plain; charset=UTF-8", 3);
        // a redirect to another host gets none of the first host's credentials
        ShadowToast.reset();
        // Called directly rather than through download(), because a failure toast is the expected
        // outcome here; the disposition is null.
        shadowOf(web).getDownloadListener().onDownloadStart(url("/basic/moved"), "Mozilla/5.0", null, "application/pdf", 0);
        // Waits only for some toast; the next line checks that it is the download failure.
        app.await("the refused download", () -> ShadowToast.getLatestToast() != null);
        assertEquals(browser.getString(R.string.downloadFailed), ShadowToast.getTextOfLatestToast());
    }

    // ---- the downloads screen ----

    @Test
    public void downloadsScreenBrowsesSortsRenamesDeletesAndOpens() throws Exception {
        // before the first download: the empty screen survives a rotation (its clean-up runs on a thread)
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Kept so the process-wide handler can be restored once the rotation check is over.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on the clean-up thread would not fail the test by itself, so it is caught
        // here and asserted null below.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
        openDownloadsFromBookmarkMenu();
        downloads.recreate();
        // A fixed pause gives the background clean-up time to run (or crash) before the handler is
        // restored.
        Thread.sleep(500);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertNull(crash.get());
        assertEquals(Arrays.asList(), shown());

        // Each year sets that file's download date to 1 January, which fixes the newest-first
        // order checked below.
        seed("old.txt", "text".getBytes(StandardCharsets.UTF_8), 2020);
        File pdf = seed("new.pdf", PDF, 2021);
        // The nested entry makes "inner" appear as a folder when the zip is browsed.
        seed("docs.zip", zip(null, "inner/x.txt", "x", "y.pdf", "y"), 2019);
        File folder = new File(pdf.getParentFile(), "fold");
        folder.mkdir();
        Files.write(new File(folder, "f.txt").toPath(), LOG);
        // Recorded with no URL or size, under a name ending in "/". The screen still shows it as
        // "fold".
        DownloadItem fold = new DownloadItem("fold/", null, folder.getPath(), null); // as an extraction records it
        fold.setDownloadDateTime(new GregorianCalendar(2018, 0, 1).getTime());
        new DownloadUtils(browser).addDownloadItemList(fold);

        openDownloadsFromBookmarkMenu();
        // Dates are 2021, 2020, 2019 and 2018, so the rows come out in that order.
        assertEquals(Arrays.asList("new.pdf", "old.txt", "docs.zip", "fold"), shown()); // newest first
        clickRow("fold");
        assertEquals(Arrays.asList("f.txt"), shown());
        // The left header button goes up one level, from the folder back to the top list.
        list().headerView.getLeftButton().performClick();
        clickRow("docs.zip");
        assertEquals(Arrays.asList("inner", "y.pdf"), shown());
        clickRow("inner");
        assertEquals(Arrays.asList("x.txt"), shown());
        list().headerView.getLeftButton().performClick();
        // Two steps up, from inner to the zip and then to the top. At the top, the left button's
        // label turns to close.
        list().headerView.getLeftButton().performClick();
        assertEquals(downloads.get().getString(R.string.close), list().headerView.getLeftButton().getText().toString());

        listMenu(R.string.sortByName);
        // By name, "fold" sorts by its shown name, without the slash.
        assertEquals(Arrays.asList("docs.zip", "fold", "new.pdf", "old.txt"), shown());

        // a single delete cancelled, then a row further down renamed
        itemMenu("docs.zip", R.string.ssb_delete);
        // Cancelling must leave docs.zip in place; the later lists still show it.
        press(DialogInterface.BUTTON_NEGATIVE);
        itemMenu("new.pdf", R.string.ssb_rename);
        ((DialogFragment_NameChange) dialogFragment(downloads.get(), DialogFragment_NameChange.class)).mName_editText.setText("minutes.pdf");
        press(DialogInterface.BUTTON_POSITIVE);
        // Renaming changes the file on disk as well as the list entry.
        assertTrue(new File(pdf.getParentFile(), "minutes.pdf").isFile());
        assertEquals(Arrays.asList("docs.zip", "fold", "minutes.pdf", "old.txt"), shown());

        // "delete all" cancelled, then one row deleted: only that row goes
        listMenu(R.string.deleteAll);
        press(DialogInterface.BUTTON_NEGATIVE);
        itemMenu("minutes.pdf", R.string.ssb_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("docs.zip", "fold", "old.txt"), shown());
        assertFalse(new File(pdf.getParentFile(), "minutes.pdf").exists());

        // In multi-select mode a row click toggles that row's selection instead of opening it.
        listMenu(R.string.multiSelect);
        clickRow("docs.zip");
        clickRow("fold");
        list().deleteButton.performClick();
        // Lets the confirmation dialog appear before its button is pressed.
        JobTestSupport.idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("old.txt"), shown());
        // Deleting the folder entry removes the directory along with its file, and the stored list
        // drops both entries.
        assertFalse(folder.exists());
        assertEquals(Arrays.asList("old.txt"), names(new DownloadSharedPreferences(browser).getDownloadItems()));

        // Done, then open: a text file goes back to the browser, which shows it in a new tab
        list().headerView.getRightButton().performClick();
        clickRow("old.txt");
        // returned() hands the downloads screen's result to the browser and gives back its result
        // code; the browser then adds a second tab.
        assertEquals(3072, JobTestSupport.returned(downloads.get(), browser));
        assertEquals(2, Activity_Browser.getPagerAdapter(browser).getCount());
        WebView tab = browser.getWebView(Activity_Browser.getPagerAdapter(browser).getCurrentPosition());
        assertEquals("file://" + new File(pdf.getParentFile(), "old.txt").getPath(), shadowOf(tab).getLastLoadedUrl());

        // Opens a fresh downloads activity; confirming "delete all" must empty both the screen and
        // the stored list.
        openDownloadsFromBookmarkMenu();
        listMenu(R.string.deleteAll);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(), shown());
        assertEquals(0, new DownloadSharedPreferences(browser).getDownloadItems().size());
    }

    // ---- unzip with a password ----

    @Test
    public void passwordZipExtractsWithTheRightPasswordOnly() throws Exception {
        browser = app.loginTo(Activity_Browser.class);
        // Both entries use standard zip encryption with the same password.
        File zip = seed("secret.zip", zip("pw", "one.txt", "first", "two.txt", "second"), 2021);
        openDownloadsFromBookmarkMenu();

        // A wrong password ends in the invalid-password toast and creates no folder.
        extractAllWithPassword("secret.zip", "wrong");
        assertEquals(downloads.get().getString(R.string.msg_invalidPassword), ShadowToast.getTextOfLatestToast());
        // The extraction folder is named after the zip, without ".zip".
        assertFalse(new File(zip.getParentFile(), "secret").exists());

        extractAllWithPassword("secret.zip", "pw");
        // After a successful extraction the screen shows the new folder, with its name as the
        // header title.
        assertEquals("secret", list().getHeaderTitle());
        assertEquals(new TreeSet<>(Arrays.asList("one.txt", "two.txt")), new TreeSet<>(shown()));
        File two = new File(zip.getParentFile(), "secret/two.txt");
        assertEquals("second", new String(Files.readAllBytes(two.toPath()), StandardCharsets.UTF_8));
        // The extracted folder is recorded as a new entry after the zip.
        assertEquals(Arrays.asList("secret.zip", "secret"), names(new DownloadSharedPreferences(browser).getDownloadItems()));
    }

    // ---- viewers, DocuWorks, and a page's upload field ----

    @Test
    public void downloadedFilesOpenInTheViewersAndFillAPagesUploadField() throws Exception {
        app.setPolicy("common-policy/browser/browser-15", true); // DocuWorks files allowed
        app.setPolicy("common-policy/browser/browser-16", 2);    // uploads come from the download folder
        browser = app.loginTo(Activity_Browser.class);
        File pdf = seed("manual.pdf", PDF, 2021);
        seed("plan.xdw", LOG, 2020);
        openDownloadsFromBookmarkMenu();

        // a PDF goes to the built-in viewer (DocViewerTest follows it into Activity_DocViewer)
        clickRow("manual.pdf");
        // The PDF is started for a result, with the file's own URI as data.
        ShadowActivity.IntentForResult viewer = shadowOf(downloads.get()).getNextStartedActivityForResult();
        assertEquals(29, viewer.requestCode);
        assertEquals(Activity_DocViewer.class.getName(), viewer.intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(pdf), viewer.intent.getData());
        // Cancelling the viewer brings the downloads screen back for the next click.
        shadowOf(downloads.get()).receiveResult(viewer.intent, Activity.RESULT_CANCELED, null);

        // a DocuWorks file goes to the external viewer as a shared, read-only copy
        clickRow("plan.xdw");
        // The external viewer is started by an explicit component, with a result expected.
        ShadowActivity.IntentForResult docuWorks = shadowOf(downloads.get()).getNextStartedActivityForResult();
        assertEquals(11, docuWorks.requestCode);
        assertEquals("jp.co.fujixerox.docuworks.android.viewer.activity.MainActivity", docuWorks.intent.getComponent().getClassName());
        assertEquals(1, docuWorks.intent.getIntExtra("ADDITIONAL_PROHIBIT", 0));
        // The flags are exactly the read grant, so no write permission goes with the URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, docuWorks.intent.getFlags());
        // The URI must resolve through the app's file provider to a file with the same name and
        // size.
        assertEquals("plan.xdw " + LOG.length, served(docuWorks.intent.getData()));
        shadowOf(downloads.get()).receiveResult(docuWorks.intent, Activity.RESULT_CANCELED, null);
        downloads.get().finish();

        // a page's file input: the chooser offers the download folder, and the picked file is handed over
        WebView web = browser.getWebView(0);
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> callback = picked::set;
        // Passing null file-chooser params means the browser builds the pick intent itself.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        // The browser starts a chooser that wraps the real pick intent in EXTRA_INTENT.
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Resolving through the package manager checks that the manifest routes the pick intent to
        // the app's own chooser.
        ResolveInfo target = browser.getPackageManager().resolveActivity(pick, 0);
        assertNotNull("nothing answers " + pick.getAction(), target);
        assertEquals(Activity_DownloadFileChooser.class.getName(), target.activityInfo.name);
        ActivityController<Activity_DownloadFileChooser> files =
                Robolectric.buildActivity(Activity_DownloadFileChooser.class, pick.setClassName(browser, target.activityInfo.name));
        // Sets the browser as the caller, as a real startActivityForResult would.
        shadowOf(files.get()).setCallingPackage(browser.getPackageName());
        files.setup();
        clickListRow(((ListFragment) files.get().getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView(), "manual.pdf");
        assertEquals(5376, shadowOf(files.get()).getResultCode());
        // The chooser's result code and intent are passed back to the browser unchanged, with the
        // chooser intent as the one that was started.
        shadowOf(browser).receiveResult(chooser, 5376, shadowOf(files.get()).getResultIntent());
        JobTestSupport.idle();
        // Exactly one URI reaches the page's callback.
        assertEquals(1, picked.get().length);
        assertEquals("manual.pdf " + PDF.length, served(picked.get()[0]));
    }

    // ---- pages and files ----

    private static boolean ntlmPasswordIs(String user, String password, Type3Message type3) {
        // An LMv2 response is a 16-byte HMAC followed by the client's 8-byte challenge.
        byte[] lm = type3.getLMResponse();
        String domain = type3.getDomain() == null ? "" : type3.getDomain();
        // Bytes 16 to 24 hold the client challenge, so the expected response can be rebuilt from
        // the user, the domain, the password and both challenges.
        byte[] expected = NtlmPasswordAuthentication.getLMv2Response(domain, user, password, CHALLENGE,
                Arrays.copyOfRange(lm, 16, 24));
        // A right response under another user name still fails.
        return user.equals(type3.getUser()) && Arrays.equals(expected, lm);
    }

    private static void send(HttpExchange ex, int code, String type, String disposition, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().add("Content-Type", type);
        if (disposition != null) ex.getResponseHeaders().add("Content-Disposition", disposition);
        // HttpServer takes -1 to mean no body at all; 0 would start a chunked body instead.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        // Closing the body stream ends the exchange.
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    private String url(String path) {
        // Reads the bound port, so it works only after setUp has created the server.
        return "http://127.0.0.1:" + pages.getAddress().getPort() + path;
    }

    /** The WebView asks for credentials; the user answers the browser's dialog. */
    private void answerHttpAuth(WebView web, String realm, String user, String password) {
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler(), "127.0.0.1", realm);
        // Lets the browser add its auth dialog fragment before it is looked up.
        JobTestSupport.idle();
        DialogFragment_HttpAuth dialog = (DialogFragment_HttpAuth) dialogFragment(browser, DialogFragment_HttpAuth.class);
        dialog.usernameField.setText(user);
        ((EditText) dialog.getDialog().findViewById(R.id.passHttpAuth)).setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The WebView reports a link's response as a download; waits for the list entry (or a failure toast). */
    private void download(WebView web, String path, String disposition, String type, int expectedCount) {
        // Cleared so a toast from an earlier step cannot end the wait.
        ShadowToast.reset();
        shadowOf(web).getDownloadListener().onDownloadStart(url(path), "Mozilla/5.0", disposition, type, 0);
        // Stops on a failure toast or once the list reaches expectedCount. The next assertion then
        // reports the toast text if there was one.
        app.await("download of " + path, () -> ShadowToast.getLatestToast() != null
                || new DownloadSharedPreferences(browser).getDownloadItems().size() == expectedCount);
        assertNull("download failed: " + ShadowToast.getTextOfLatestToast(), ShadowToast.getLatestToast());
    }

    /** A file in the downloads folder, recorded as the browser records a finished download. */
    private File seed(String name, byte[] content, int year) throws Exception {
        // The same folder real downloads are saved to.
        File file = new File(new File(browser.getFilesDir(), "dl"), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        // The recorded size is the file's length on disk.
        DownloadItem item = new DownloadItem(name, "http://intranet.standin.test/" + name, file.getPath(), file.length());
        // GregorianCalendar months start at 0, so this is 1 January of the year.
        item.setDownloadDateTime(new GregorianCalendar(year, 0, 1).getTime());
        new DownloadUtils(browser).addDownloadItemList(item);
        return file;
    }

    // Arguments come in name/text pairs; an odd count throws at namesAndTexts[i + 1].
    private static byte[] zip(String password, String... namesAndTexts) throws Exception {
        File f = File.createTempFile("zip4j", ".zip");
        // Only a free name is wanted, so zip4j starts a new archive rather than reading the empty
        // temp file as one.
        f.delete();
        ZipFile zip = new ZipFile(f);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            ZipParameters p = new ZipParameters();
            p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            p.setFileNameInZip(namesAndTexts[i]);
            // Each entry is fed from a stream and stored under the name set above.
            p.setSourceExternalStream(true);
            // A null password leaves the entries unencrypted.
            if (password != null) {
                p.setEncryptFiles(true);
                p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                p.setPassword(password);
            }
            zip.addStream(new ByteArrayInputStream(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8)), p);
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        f.delete();
        return bytes;
    }

    /** Name and size of the file the app's FileProvider serves at uri. */
    private String served(Uri uri) {
        assertEquals("jp.co.zensavia.securebrowserpro.fileprovider", uri.getAuthority());
        try (Cursor c = browser.getContentResolver().query(uri, null, null, null, null)) {
            // Fails with the URI when the provider returns no cursor or no row.
            assertTrue("not served: " + uri, c != null && c.moveToFirst());
            // Gives "name size", e.g. "manual.pdf 16" for the 16-byte PDF body.
            return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " " + c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
        }
    }

    // ---- the downloads screen ----

    /** (Login, then) the bookmark menu's Download row: the downloads screen the browser starts. */
    private void openDownloadsFromBookmarkMenu() {
        // Logs in only when the test has not already done so, so the same browser is reused.
        if (browser == null) browser = app.loginTo(Activity_Browser.class);
        browser.findViewById(R.id.browser_bookmark).performClick();
        // started() builds the bookmark activity that the browser launched.
        Activity_Bookmark bookmarks = JobTestSupport.started(browser, Activity_Bookmark.class);
        ListFragment menu = (ListFragment) bookmarks.getSupportFragmentManager().findFragmentById(android.R.id.content);
        clickListRow(menu.getListView(), bookmarks.getString(R.string.ssb_download));
        // The bookmark screen's result goes back to the browser, which then starts the downloads
        // screen.
        assertEquals(SSBConst.RESULT_SHOW_DOWNLOAD, JobTestSupport.returned(bookmarks, browser));
        Intent downloadsIntent = shadowOf(browser).getNextStartedActivity();
        assertEquals(Activity_Download.class.getName(), downloadsIntent.getComponent().getClassName());
        // Each call replaces the downloads field; the old controller is not destroyed.
        downloads = Robolectric.buildActivity(Activity_Download.class, downloadsIntent).setup();
        JobTestSupport.idle();
    }

    private Fragment_Download list() {
        return (Fragment_Download) downloads.get().getSupportFragmentManager().findFragmentByTag("FragmentDownload");
    }

    private List<String> shown() {
        List<DownloadItem> items = new ArrayList<>();
        // The adapter holds only the current level's items, whether the top list, a folder or a
        // zip's contents.
        for (int i = 0; i < list().adapter.getCount(); i++) items.add(list().adapter.getItem(i));
        return names(items);
    }

    private static List<String> names(List<DownloadItem> items) {
        List<String> names = new ArrayList<>();
        // The display name, e.g. "fold" for the entry recorded as "fold/".
        for (DownloadItem item : items) names.add(item.getDisplayName());
        return names;
    }

    private void clickRow(String name) {
        clickListRow(list().getListView(), name);
    }

    /** Clicks the row that shows text (a download item's name, or a text of the row's views). */
    private static void clickListRow(ListView lv, String text) {
        JobTestSupport.idle();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            // Child indexes are relative to the first visible row, so an off-screen row gives
            // null.
            View row = lv.getChildAt(i - lv.getFirstVisiblePosition());
            // DownloadItem rows match by display name; other rows by all their views' texts joined
            // with '|'.
            String label = item instanceof DownloadItem ? ((DownloadItem) item).getDisplayName() : row == null ? "" : texts(row);
            // A substring match, and the first matching row wins.
            if (label.contains(text)) {
                lv.performItemClick(row, i, lv.getItemIdAtPosition(i));
                JobTestSupport.idle();
                return;
            }
        }
        // Reached only when no row matched.
        fail("no row " + text);
    }

    private static String texts(View v) {
        // Starts with the view's own text if it is a TextView, then adds each child's texts, each
        // after a '|'.
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append('|').append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The row's item menu (its swipe "other" button), then the entry with that label. */
    private void itemMenu(String name, int entry) {
        // The swipe row index is relative to the first visible row, just as in clickListRow.
        list().getSwipeItemAt(shown().indexOf(name) - list().getListView().getFirstVisiblePosition()).otherButton.performClick();
        JobTestSupport.idle();
        choose(downloads.get().getString(entry));
    }

    /** The header's list menu, then the entry with that label. */
    private void listMenu(int entry) {
        // The header's right image button opens the list menu.
        list().headerView.getRightImageButton().performClick();
        JobTestSupport.idle();
        choose(downloads.get().getString(entry));
    }

    private static void choose(String label) {
        // Expects the latest dialog to be an AlertDialog showing a list; any other dialog throws.
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                // The click needs no row view, and the position is reused as the id.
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

    private static Fragment dialogFragment(FragmentActivity host, Class<? extends Fragment> type) {
        // Returns the first fragment of the type; the message below names the missing type.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** "Extract all" from the zip's item menu, the folder name as offered, then the password; waits for the result. */
    private void extractAllWithPassword(String zipName, String password) {
        ShadowToast.reset();
        // The positive press accepts the folder name as offered before the password is asked.
        itemMenu(zipName, R.string.extractAll);
        press(DialogInterface.BUTTON_POSITIVE);
        ((DialogFragment_inputPassword) dialogFragment(downloads.get(), DialogFragment_inputPassword.class)).passwordEditText.setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
        // Ends on a toast (a wrong password) or when the zip row is gone because the extracted
        // folder is shown instead.
        app.await("extraction", () -> ShadowToast.getLatestToast() != null || !shown().contains(zipName));
    }
}
