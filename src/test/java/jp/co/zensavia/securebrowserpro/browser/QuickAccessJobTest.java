package jp.co.zensavia.securebrowserpro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.R;

/**
 * Issue 8, job 4 (quick access), from the start: the start page built from the policy's initial
 * items, and its customisation screen (sort, reset order, select).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrowseJobTest.EngineWebView.class, BrowseJobTest.EngineGeolocation.class})
public class QuickAccessJobTest {

    private final JobTestSupport app = new JobTestSupport();
    private Activity_Browser browser;

    @Before
    public void setUp() throws Exception {
        app.start();
        // quick access on login and on new tabs, with two items of the policy's own
        app.setPolicy("common-policy/browser/browser-11", 1);
        app.setPolicy("common-policy/browser/browser-12", 1);
        app.editJson("policy.json", "quick-access/item", JsonParser.parseString(
                "[{\"label\":\"Intranet\",\"URL\":\"http://intranet.standin.test/\",\"order\":1},"
                        + "{\"label\":\"Manuals\",\"URL\":\"http://manuals.standin.test/\",\"order\":2}]"));
        browser = app.loginTo(Activity_Browser.class);
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /** The quick access page the current tab shows. */
    private String page() {
        WebView web = browser.pagerAdapter.getCurrentWebView();
        assertEquals("file:///android_asset/quickAccess/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the page's layout tile, picks select (0) or sort (1), and shows the customisation screen. */
    private Activity_QuickAccessCustom customise(int choice) {
        WebView web = browser.pagerAdapter.getCurrentWebView();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://qaCustom"));
        JobTestSupport.idle();
        DialogFragment list = null;
        for (Fragment f : browser.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) list = (DialogFragment) f;
        }
        ListView choices = ((AlertDialog) list.getDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(choice, null, choices), choice, choice);
        JobTestSupport.idle();
        Intent intent = shadowOf(browser).getNextStartedActivity();
        Activity_QuickAccessCustom screen = Robolectric.buildActivity(Activity_QuickAccessCustom.class, intent).setup().get();
        JobTestSupport.idle();
        return screen;
    }

    private void done(Activity_QuickAccessCustom screen) {
        screen.findViewById(R.id.actionbar_rightButton).performClick();
        JobTestSupport.idle();
        assertEquals(4096, shadowOf(screen).getResultCode());
        shadowOf(browser).receiveResult(new Intent(browser, Activity_QuickAccessCustom.class), 4096, null);
        JobTestSupport.idle();
    }

    @Test
    public void startPageFromThePolicyIsSortedResetAndSelected() {
        String page = page();
        assertTrue(page, page.indexOf("Intranet") >= 0 && page.indexOf("Intranet") < page.indexOf("Manuals"));

        Activity_QuickAccessCustom sort = customise(1);
        DragSortListView rows = sort.findViewById(android.R.id.list);
        rows.moveItem(0, 1);
        done(sort);
        page = page();
        assertTrue(page, page.indexOf("Manuals") < page.indexOf("Intranet"));

        sort = customise(1);
        sort.findViewById(R.id.actionbar_leftButton).performClick();
        JobTestSupport.idle();
        DialogFragment reset = (DialogFragment) sort.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) reset.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobTestSupport.idle();
        done(sort);
        page = page();
        assertTrue(page, page.indexOf("Intranet") < page.indexOf("Manuals"));

        Activity_QuickAccessCustom select = customise(0);
        ListView items = select.findViewById(android.R.id.list);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View row = items.getAdapter().getView(i, null, items);
            if (MenuJobTest.texts(row).contains("Manuals")) {
                items.performItemClick(row, i, i);
            }
        }
        done(select);
        assertFalse(page(), page().contains("Manuals"));
    }
}
