/*
 * Drives the bookmark screens end to end under Robolectric, starting from a logged-in browser and
 * its bookmark button. The tests walk rows and dialogs through the private helpers, which measure
 * and lay out a screen's list at a fixed size before reading or clicking rows, because a ListView
 * that has not been laid out has no child views. Data changed through app.editJson in the policy
 * or vault JSON shows on screen only after the refresh button re-reads it, so those checks poll
 * with app.await. Saved personal bookmarks are read back as JSON from pbk/<uid>/<uid>.json under
 * the app's files directory, and each save is followed by synced before that read.
 */
package jp.co.zensavia.securebrowserpro.bookmark;

import static jp.co.zensavia.securebrowserpro.JobTestSupport.press;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.returned;
import static jp.co.zensavia.securebrowserpro.JobTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobeta.android.dslv.DragSortListView;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import javax.imageio.ImageIO;

import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.PersonalBookmarkItem;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnection;
import jp.co.zensavia.common.view.ActionBarCustomView;
import jp.co.zensavia.common.view.bookmark.EditPersonalBookmarkView;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineGeolocation;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineWebView;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_Browser;
import jp.co.zensavia.securebrowserpro.download.Activity_Download;

/**
 * The bookmark jobs from the start: login against the stand-ins, then the browser's bookmark button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineWebView.class, EngineGeolocation.class})
public class BookmarkJobTest {

    // Every test uses it to log in, edit the JSON data, or wait for background work; as a JUnit
    // rule it is applied around each test method.
    @Rule
    public final JobTestSupport app = new JobTestSupport();
    // Set by openBookmarks or by the touch-icon test's own login; later checks on the tab count
    // and the current address use this same instance.
    private Activity_Browser browser;

    @Test
    public void menuListsItsRowsAndReturnsDownloadsAndApps() throws Exception {
        // Set before login so the menu can offer the SecureFile row; the address check at the end
        // expects this entry's protocol, host and port.
        app.setPolicy("application/SecureFile/config/connection",
                JsonParser.parseString("[{\"host\":\"files.standin.test\",\"port\":8443,\"protocol\":\"https\"}]"));
        Activity_Bookmark menu = openBookmarks();
        // Rows are read from the laid-out list in display order, so this also pins the order of
        // the menu's five entries.
        assertEquals(List.of("Company bookmarks", "My bookmarks", "SSO", "Downloads", "SecureFile"), rows(menu));
        click(menu, "Downloads");
        // Picking Downloads makes the menu finish with code 300, after which the browser's next
        // started activity is the download screen rather than a new tab.
        assertEquals(300, returned(menu, browser));
        assertEquals(Activity_Download.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        // The menu has finished, so it is opened again from the bookmark button for the second
        // row.
        browser.findViewById(R.id.browser_bookmark).performClick();
        menu = started(browser, Activity_Bookmark.class);
        click(menu, "SecureFile");
        // Counted before the result is handed back so the check after it sees exactly one new tab.
        int tabs = browser.pagerAdapter.getCount();
        assertEquals(303, returned(menu, browser));
        assertEquals(tabs + 1, browser.pagerAdapter.getCount());
        // Only the prefix is checked: the new tab's address must begin with the configured
        // protocol, host and port.
        assertTrue(browser.pagerAdapter.getCurrentWebViewAddress().startsWith("https://files.standin.test:8443/"));
    }

    @Test
    public void commonBookmarksBrowseOpenCopyAndRefresh() throws Exception {
        Activity_Bookmark menu = openBookmarks();
        // Opening a folder replaces the rows in the same activity with that folder's children.
        click(menu, "Company bookmarks");
        assertEquals(List.of("Intranet", "Manuals"), rows(menu));
        click(menu, "Manuals");
        assertEquals(List.of("Handbook"), rows(menu));
        // the title's breadcrumb back to the root
        menu.findViewById(R.id.actionbar_title).performClick();
        // Row 0 of the breadcrumb dialog is the root, which brings back the two top-level entries.
        pick(menu, "backFolder", 0);
        assertEquals(List.of("Intranet", "Manuals"), rows(menu));
        // With a null tag, pick takes the last dialog fragment, here the item menu; its row 1
        // copies the bookmark's URL, which is then read from the clipboard's first item.
        longClick(menu, "Intranet");
        pick(menu, null, 1);
        assertEquals("http://intranet.standin.test/", clipboard(menu));

        // the gateway's policy gains a bookmark; refresh re-reads it through the gateway
        JsonElement items = JsonParser.parseString("[{\"type\":1,\"order\":1,\"label\":\"Intranet\",\"URL\":\"http://intranet.standin.test/\"},"
                + "{\"type\":1,\"order\":3,\"label\":\"Wiki\",\"URL\":\"http://wiki.standin.test/\"}]");
        // Nothing on screen changes from this write alone. The new list holds Intranet (order 1)
        // and Wiki (order 3) and no Manuals folder, so after the refresh the rows must be Intranet
        // then Wiki; the await polls because the re-read may not be finished when performClick
        // returns.
        app.editJson("policy.json", "common-bookmark/item", items);
        menu.findViewById(R.id.refresh_btn).performClick();
        app.await("the refreshed list", () -> rows(menu).equals(List.of("Intranet", "Wiki")));
        longClick(menu, "Wiki");
        // Row 0 of the item menu opens the bookmark, so the menu finishes with RESULT_OK and the
        // browser gains one tab showing the Wiki address.
        pick(menu, null, 0);
        int tabs = browser.pagerAdapter.getCount();
        assertEquals(Activity.RESULT_OK, returned(menu, browser));
        assertEquals(tabs + 1, browser.pagerAdapter.getCount());
        assertEquals("http://wiki.standin.test/", browser.pagerAdapter.getCurrentWebViewAddress());
    }

    @Test
    public void smartOnIdListsTheVaultsEntriesAndFillsThePickedForm() throws Exception {
        Activity_Bookmark menu = openBookmarks();
        // SSO lists two groups, and Browser sign-in holds the single Expenses entry from the
        // vault.json in app.dataDir.
        click(menu, "SSO");
        assertEquals(List.of("Browser sign-in", "Substitute code"), rows(menu));
        click(menu, "Browser sign-in");
        assertEquals(List.of("Expenses"), rows(menu));
        // the vault gains an entry; refresh signs in to it again and lists both
        JsonArray entries = JsonParser.parseString(new String(Files.readAllBytes(new File(app.dataDir, "vault.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("user1");
        // deepCopy keeps the original Expenses entry unchanged while the copy's FORM_V1 name and
        // URL are rewritten.
        JsonObject second = entries.get(0).getAsJsonObject().deepCopy();
        second.getAsJsonObject("FORM_V1").addProperty("Name", "Timesheet");
        second.getAsJsonObject("FORM_V1").addProperty("URL", "http://timesheet.standin.test/");
        entries.add(second);
        // The extended array replaces user1's entries; the screen shows them only after the
        // refresh, which is awaited.
        app.editJson("vault.json", "user1", entries);
        menu.findViewById(R.id.refresh_btn).performClick();
        app.await("the refreshed entries", () -> rows(menu).equals(List.of("Expenses", "Timesheet")));

        click(menu, "Expenses");
        // Picking an entry finishes the menu with RESULT_OK and loads the entry's login page in
        // the current tab.
        assertEquals(Activity.RESULT_OK, returned(menu, browser));
        String url = "http://expenses.standin.test/login";
        assertEquals(url, browser.pagerAdapter.getCurrentWebViewAddress());

        // the page finishes loading; its script hands the source back and asks for the form fill
        WebView web = ((Fragment_Browser) browser.pagerAdapter.currentFragment).getCopyOnlyWebView();
        // The shadow lets the test call the WebViewClient's callbacks and read the last script
        // evaluated in the page.
        ShadowWebView shadow = Shadow.extract(web);
        shadow.getWebViewClient().onPageFinished(web, url);
        // Finishing the page must evaluate a script that calls execPass with the page URL; only
        // that call's presence is checked.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("execPass('" + url + "')"));
        // The fragment is registered as the browserFragment JavaScript interface, so the test
        // plays the page's script by calling its methods directly.
        Fragment_Browser page = (Fragment_Browser) shadow.getJavascriptInterface("browserFragment");
        // The page source has a field named userid and a password field, which execPass fills from
        // the vault entry for this URL.
        page.setHtmlSource("<html><body><form><input name=\"userid\"><input type=\"password\" name=\"password\">"
                + "<input type=\"submit\" value=\"login\"></form></body></html>");
        page.execPass(url);
        // Work started by execPass must finish before the last evaluated script is the fill
        // script.
        JobTestSupport.idle();
        String fill = shadow.getLastEvaluatedJavascript();
        // The fill script must find the fields by name and set userid to user1 and password to
        // expenses-pass1; the script text is the failure message.
        assertTrue(fill, fill.contains("getElementsByName('userid')") && fill.contains("value='user1'"));
        assertTrue(fill, fill.contains("getElementsByName('password')") && fill.contains("value='expenses-pass1'"));
    }

    @Test
    public void addCurrentPageWithItsTouchIconSavesAndUploads() throws Exception {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
        site.createContext("/touch.png", exchange -> {
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            // The image is encoded into memory first so its exact length can be passed to
            // sendResponseHeaders.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        site.start();
        try {
            browser = app.loginTo(Activity_Browser.class);
            // The page is loaded before the menu so the add screen takes its URL from the current
            // tab.
            browser.loadUrl("http://intranet.standin.test/", false);
            JobTestSupport.idle();
            WebView web = ((Fragment_Browser) browser.pagerAdapter.currentFragment).getCopyOnlyWebView();
            ShadowWebView shadow = Shadow.extract(web);
            // The icon URL uses the port the server actually bound; true marks the icon as
            // precomposed.
            shadow.getWebChromeClient().onReceivedTouchIconUrl(web,
                    "http://localhost:" + site.getAddress().getPort() + "/touch.png", true);

            // the phone menu's "add bookmark"
            JobTestSupport.menu(browser, R.id.menuAddBookmark);
            Activity_AddBookmark add = started(browser, Activity_AddBookmark.class);
            EditPersonalBookmarkView edit = add.findViewById(R.id.editPersonalBookmarkViewGroup);
            // The icon may arrive after the screen opens, so the test waits for the edit view to
            // report it before saving.
            app.await("the touch icon", edit::hasTouchIcon);
            assertEquals("http://intranet.standin.test/", edit.getURL());
            ((TextView) edit.findViewById(R.id.titleEditText)).setText("Intranet");
            ((ActionBarCustomView) add.findViewById(R.id.listViewHeader)).getRightButton().performClick();
            // The add screen must be finishing with RESULT_OK after the right header button saves.
            result(add, Activity.RESULT_OK);

            // Personal bookmarks are kept per access point: the tree in pbk/<uid>/<uid>.json and
            // icons under pbk/<uid>/icon/.
            String uid = ((Application_SSB) add.getApplication()).getConnectedAccessPointUID();
            File dir = new File(add.getFilesDir(), "pbk/" + uid);
            JsonObject saved = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, uid + ".json").toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject item = saved.getAsJsonObject("bookmark").getAsJsonArray("items").get(0).getAsJsonObject();
            assertEquals("Intranet", item.get("title").getAsString());
            assertTrue(item.get("hasTouchIcon").getAsBoolean());
            // lastmodified must be a UTC time to the second, in the form yyyy-MM-ddTHH:mm:ssZ.
            assertTrue(saved.get("lastmodified").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
            // The icon file is named after the saved item's id and may appear later than the JSON,
            // so it is awaited.
            app.await("the icon under the bookmark's id", () -> new File(dir, "icon/" + item.get("id").getAsString() + ".png").isFile());
            // uploaded through the web API's personal-info sync
            app.await("the upload", () -> app.personalInfoOnServer().contains("\"Intranet\""));
        } finally {
            // Stopped in finally with no delay, so a failed assertion does not leave the server
            // running.
            site.stop(0);
        }
    }

    @Test
    public void personalBookmarksFolderEditReorderAndDelete() throws Exception {
        Activity_Bookmark menu = openBookmarks();
        String uid = ((Application_SSB) menu.getApplication()).getConnectedAccessPointUID();
        // Four items are written straight into the connected access point's file before the screen
        // opens, so it reads A to D from disk.
        PersonalBookmark seed = new PersonalBookmark(menu, uid);
        for (String t : new String[] {"A", "B", "C", "D"}) {
            seed.getBookmark().addItem(new PersonalBookmarkItem(t, "http://" + t + ".standin.test/", 0));
        }
        seed.saveDataToFile();
        click(menu, "My bookmarks");
        // The menu only starts the personal bookmark screen; building it here with its own
        // controller lets the test recreate it later.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        ActivityController<Activity_PersonalBookmark> controller = Robolectric.buildActivity(Activity_PersonalBookmark.class, intent).setup();
        Activity_PersonalBookmark pb = controller.get();
        assertEquals(List.of("A", "B", "C", "D"), rows(pb));

        // swipe delete: a cancelled one leaves A, a confirmed one takes B only
        swipeDelete(pb, "A");
        // The negative button of the confirm dialog cancels, so A stays.
        press(pb, "confirm", DialogInterface.BUTTON_NEGATIVE);
        swipeDelete(pb, "B");
        press(pb, "confirm", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("A", "C", "D"), rows(pb));
        // Each save starts a web API sync; waiting for it before reading the file keeps the read
        // from racing the save.
        synced();
        assertEquals(List.of("A", "C", "D"), savedTitles(pb, uid));

        // a delete asked before a rotation and confirmed after it still reaches the saved tree
        swipeDelete(pb, "C");
        // recreate rebuilds the activity as on rotation; the confirm dialog comes back with the
        // new instance, whose positive press must still delete C.
        pb = controller.recreate().get();
        press(pb, "confirm", DialogInterface.BUTTON_POSITIVE);
        synced();
        assertEquals(List.of("A", "D"), savedTitles(pb, uid));

        // new folder (phone: its own screen)
        pb.findViewById(R.id.personalBmkFooter_makeFolderButton).performClick();
        // On a phone the folder form is its own activity, returning RESULT_OK to the bookmark
        // screen.
        Activity_AddFolder addFolder = started(pb, Activity_AddFolder.class);
        ((TextView) addFolder.findViewById(R.id.titleEditText)).setText("Docs");
        ((ActionBarCustomView) addFolder.findViewById(R.id.listViewHeader)).getRightButton().performClick();
        assertEquals(Activity.RESULT_OK, returned(addFolder, pb));
        // The new folder is added after the existing items.
        assertEquals(List.of("A", "D", "Docs"), rows(pb));
        synced();

        // edit A: new title, moved into Docs through the folder picker
        longClick(pb, "A");
        // Row 3 of the item menu opens the edit screen.
        pick(pb, null, 3);
        Activity_EditBookmark edit = started(pb, Activity_EditBookmark.class);
        ((TextView) edit.findViewById(R.id.titleEditText)).setText("A2");
        edit.findViewById(R.id.folderSpinner).performClick();
        // Row 1 of the folder picker is the pick that moves A into Docs, as the rows checked below
        // show.
        pick(edit, "FolderSpinnerDialog", 1);
        ((ActionBarCustomView) edit.findViewById(R.id.listViewHeader)).getRightButton().performClick();
        assertEquals(Activity.RESULT_OK, returned(edit, pb));
        // A has left the top level, so only D and Docs remain; inside Docs it shows under its new
        // title A2.
        assertEquals(List.of("D", "Docs"), rows(pb));
        synced();
        click(pb, "Docs");
        assertEquals(List.of("A2"), rows(pb));
        // The left action bar button goes back up to the top level before edit mode starts.
        pb.findViewById(R.id.actionbar_leftButton).performClick();
        JobTestSupport.idle();

        // edit mode: drag Docs to the top, then check D and delete it
        pb.findViewById(R.id.personalBmkFooter_editButton).performClick();
        ((DragSortListView) list(pb)).moveItem(1, 0);
        // Completing edit mode saves the dragged order: moving row 1 (Docs) to position 0 turns D,
        // Docs into Docs, D.
        pb.findViewById(R.id.personalBmkFooter_completionBtn).performClick();
        synced();
        assertEquals(List.of("Docs", "D"), savedTitles(pb, uid));
        pb.findViewById(R.id.personalBmkFooter_editButton).performClick();
        // In edit mode a row click checks the row instead of opening it; the delete button then
        // asks for confirmation.
        click(pb, "D");
        pb.findViewById(R.id.personalBmkFooter_deleteBtn).performClick();
        press(pb, "confirm", DialogInterface.BUTTON_POSITIVE);
        synced();
        assertEquals(List.of("Docs"), savedTitles(pb, uid));

        // Done: the menu passes the "refresh quick access" result on to the browser
        pb.findViewById(R.id.personalBmkFooter_completionBtn).performClick();
        pb.findViewById(R.id.actionbar_rightButton).performClick();
        // The personal screen finishes with 65533, and the menu, once it receives that result,
        // must finish with the same code and the extra set to true.
        assertEquals(65533, returned(pb, menu));
        assertTrue(result(menu, 65533).getBooleanExtra(SSBConst.EXTRA_REFRESH_QUICK_ACCESS, false));
    }

    // ---- steps

    private Activity_Bookmark openBookmarks() {
        // Logs in and keeps the browser in the field for the later tab checks.
        browser = app.loginTo(Activity_Browser.class);
        browser.findViewById(R.id.browser_bookmark).performClick();
        return started(browser, Activity_Bookmark.class);
    }

    // Runs pending work, then measures and lays out the list at exactly 1080 by 1920 so rows,
    // click and longClick have child views to read.
    private static ListView list(Activity a) {
        JobTestSupport.idle();
        ListView list = a.findViewById(android.R.id.list);
        assertNotNull(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> rows(Activity a) {
        ListView list = list(a);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Menu rows are plain TextViews, while swipe rows keep their title in swipeListTitle.
            // Only the children laid out within the 1920-pixel height are read.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.swipeListTitle);
            texts.add(String.valueOf(text.getText()));
        }
        return texts;
    }

    private static void click(Activity a, String label) {
        ListView list = list(a);
        // The index in rows matches the child index because both come from the same laid-out
        // children; an unknown label fails with the rows seen.
        int i = rows(a).indexOf(label);
        if (i < 0) fail(label + " not in " + rows(a));
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        JobTestSupport.idle();
    }

    private static void longClick(Activity a, String label) {
        ListView list = list(a);
        int i = rows(a).indexOf(label);
        if (i < 0) fail(label + " not in " + rows(a));
        // Calls the list's long-click listener directly with the row's view, position and adapter
        // id, without playing a touch gesture.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, list.getItemIdAtPosition(i));
        JobTestSupport.idle();
    }

    /** Picks row i of the shown list dialog (by tag, or the last dialog shown when tag is null). */
    private static void pick(FragmentActivity a, String tag, int i) {
        JobTestSupport.idle();
        DialogFragment dialog = null;
        // The last matching fragment in the manager's list is kept, so with a null tag a later
        // dialog wins over an earlier one.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && (tag == null || tag.equals(f.getTag()))) dialog = (DialogFragment) f;
        }
        assertNotNull("no dialog " + tag, dialog);
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // The dialog's list is measured with an AT_MOST height so it sizes to its rows, then laid
        // out so getChildAt(i) has a view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 1800);
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        JobTestSupport.idle();
    }

    private static String clipboard(Activity a) {
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the primary clip's first item.
        return String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    /** Waits for the web API sync that a save starts. */
    private void synced() {
        // The sync counts as done once the web API connection's singleton no longer reports itself
        // started.
        app.await("the sync", () -> !WebAPIConnection.getInstance().isStarted());
    }

    private static void swipeDelete(Activity a, String label) {
        ListView list = list(a);
        // Clicks the delete button in the row's back layer directly, without playing the swipe
        // that reveals it.
        list.getChildAt(rows(a).indexOf(label)).findViewById(R.id.swipeListBack_deleteButton).performClick();
        JobTestSupport.idle();
    }

    private static List<String> savedTitles(Activity a, String uid) throws IOException {
        // Reads only the top level of the saved tree, in file order; items inside folders, such as
        // A2 in Docs, are not listed.
        JsonObject saved = JsonParser.parseString(new String(Files.readAllBytes(
                new File(a.getFilesDir(), "pbk/" + uid + "/" + uid + ".json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        List<String> titles = new ArrayList<>();
        for (JsonElement item : saved.getAsJsonObject("bookmark").getAsJsonArray("items")) {
            titles.add(item.getAsJsonObject().get("title").getAsString());
        }
        return titles;
    }

    private static Intent result(Activity a, int code) {
        // Asserts the activity is finishing with the given code and returns its result intent so
        // callers can check extras.
        assertEquals(true, a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }
}
