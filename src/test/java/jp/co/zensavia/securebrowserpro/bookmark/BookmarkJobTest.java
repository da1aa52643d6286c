package jp.co.zensavia.securebrowserpro.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;
import jp.co.zensavia.securebrowserpro.browser.Activity_BrowserTest;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_Browser;

/**
 * The bookmark jobs from the start: login against the stand-ins, then the browser's bookmark button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Activity_BrowserTest.NullSafeWebView.class)
public class BookmarkJobTest {

    private final JobTestSupport app = new JobTestSupport();
    private Activity_Browser browser;

    @Before
    public void setUp() throws Exception {
        app.start();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void menuListsItsRowsAndReturnsDownloads() {
        Activity_Bookmark menu = openBookmarks();
        assertEquals(List.of("Company bookmarks", "My bookmarks", "SSO", "Downloads"), rows(menu));
        click(menu, "Downloads");
        Intent back = result(menu, 300);
        browser.onActivityResult(3, 300, back);
        assertEquals(jp.co.zensavia.securebrowserpro.download.Activity_Download.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commonBookmarksBrowseOpenCopyAndRefresh() throws Exception {
        Activity_Bookmark menu = openBookmarks();
        click(menu, "Company bookmarks");
        assertEquals(List.of("Intranet", "Manuals"), rows(menu));
        click(menu, "Manuals");
        assertEquals(List.of("Handbook"), rows(menu));
        // the title's breadcrumb back to the root
        menu.findViewById(R.id.actionbar_title).performClick();
        pick(menu, "backFolder", 0);
        assertEquals(List.of("Intranet", "Manuals"), rows(menu));
        longClick(menu, "Intranet");
        pick(menu, null, 1);
        assertEquals("http://intranet.standin.test/", clipboard(menu));

        // the gateway's policy gains a bookmark; refresh re-reads it through the gateway
        JsonObject added = JsonParser.parseString("{\"type\":1,\"order\":3,\"label\":\"Wiki\",\"URL\":\"http://wiki.standin.test/\"}").getAsJsonObject();
        JsonArray items = JsonParser.parseString("[]").getAsJsonArray();
        items.add(JsonParser.parseString("{\"type\":1,\"order\":1,\"label\":\"Intranet\",\"URL\":\"http://intranet.standin.test/\"}"));
        items.add(added);
        app.editJson("policy.json", "common-bookmark/item", items);
        menu.findViewById(R.id.refresh_btn).performClick();
        app.await("the refreshed list", () -> rows(menu).equals(List.of("Intranet", "Wiki")));
        longClick(menu, "Wiki");
        pick(menu, null, 0);
        Intent back = result(menu, Activity.RESULT_OK);
        int tabs = browser.pagerAdapter.getCount();
        browser.onActivityResult(3, Activity.RESULT_OK, back);
        JobTestSupport.idle();
        assertEquals(tabs + 1, browser.pagerAdapter.getCount());
        assertEquals("http://wiki.standin.test/", browser.pagerAdapter.getCurrentWebViewAddress());
    }

    @Test
    public void smartOnIdListsTheVaultsEntriesAndFillsThePickedForm() throws Exception {
        Activity_Bookmark menu = openBookmarks();
        click(menu, "SSO");
        assertEquals(List.of("Browser sign-in", "Substitute code"), rows(menu));
        click(menu, "Browser sign-in");
        assertEquals(List.of("Expenses"), rows(menu));
        // the vault gains an entry; refresh signs in to it again and lists both
        JsonArray entries = JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(
                new java.io.File(app.dataDir, "vault.json").toPath()))).getAsJsonObject().getAsJsonArray("user1");
        JsonObject second = entries.get(0).getAsJsonObject().deepCopy();
        second.getAsJsonObject("FORM_V1").addProperty("Name", "Timesheet");
        second.getAsJsonObject("FORM_V1").addProperty("URL", "http://timesheet.standin.test/");
        entries.add(second);
        app.editJson("vault.json", "user1", entries);
        menu.findViewById(R.id.refresh_btn).performClick();
        app.await("the refreshed entries", () -> rows(menu).equals(List.of("Expenses", "Timesheet")));

        click(menu, "Expenses");
        Intent back = result(menu, Activity.RESULT_OK);
        browser.onActivityResult(3, Activity.RESULT_OK, back);
        JobTestSupport.idle();
        String url = "http://expenses.standin.test/login";
        assertEquals(url, browser.pagerAdapter.getCurrentWebViewAddress());

        // the page finishes loading; its script hands the source back and asks for the form fill
        WebView web = ((Fragment_Browser) browser.pagerAdapter.currentFragment).getCopyOnlyWebView();
        ShadowWebView shadow = Shadow.extract(web);
        shadow.getWebViewClient().onPageFinished(web, url);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("execPass('" + url + "')"));
        Fragment_Browser page = (Fragment_Browser) shadow.getJavascriptInterface("browserFragment");
        page.setHtmlSource("<html><body><form><input name=\"userid\"><input type=\"password\" name=\"password\">"
                + "<input type=\"submit\" value=\"login\"></form></body></html>");
        page.execPass(url);
        JobTestSupport.idle();
        String fill = shadow.getLastEvaluatedJavascript();
        assertTrue(fill, fill.contains("getElementsByName('userid')") && fill.contains("value='user1'"));
        assertTrue(fill, fill.contains("getElementsByName('password')") && fill.contains("value='expenses-pass1'"));
    }

    // ---- steps

    private Activity_Bookmark openBookmarks() {
        browser = app.loginTo(Activity_Browser.class);
        browser.findViewById(R.id.browser_bookmark).performClick();
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(Activity_Bookmark.class.getName(), intent.getComponent().getClassName());
        Activity_Bookmark menu = Robolectric.buildActivity(Activity_Bookmark.class, intent).setup().get();
        JobTestSupport.idle();
        return menu;
    }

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
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.swipeListTitle);
            texts.add(String.valueOf(text.getText()));
        }
        return texts;
    }

    private static void click(Activity a, String label) {
        ListView list = list(a);
        int i = rows(a).indexOf(label);
        if (i < 0) fail(label + " not in " + rows(a));
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        JobTestSupport.idle();
    }

    private static void longClick(Activity a, String label) {
        ListView list = list(a);
        int i = rows(a).indexOf(label);
        if (i < 0) fail(label + " not in " + rows(a));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, list.getItemIdAtPosition(i));
        JobTestSupport.idle();
    }

    /** Picks row i of the shown list dialog (by tag, or the last dialog shown when tag is null). */
    private static void pick(FragmentActivity a, String tag, int i) {
        JobTestSupport.idle();
        DialogFragment dialog = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && (tag == null || tag.equals(f.getTag()))) dialog = (DialogFragment) f;
        }
        assertNotNull("no dialog " + tag, dialog);
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 1800);
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        JobTestSupport.idle();
    }

    private static String clipboard(Activity a) {
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        return String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    private static Intent result(Activity a, int code) {
        assertEquals(true, a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }
}
