package jp.co.zensavia.securebrowserpro.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.co.zensavia.common.utils.BrowserHistoryDBAdapter;
import jp.co.zensavia.securebrowserpro.SSBConst;

@RunWith(RobolectricTestRunner.class)
public class Activity_BrowserHistoryTest {

    @Test
    public void pickedEntryIsReturnedToTheBrowser() {
        BrowserHistoryDBAdapter db = new BrowserHistoryDBAdapter(RuntimeEnvironment.getApplication());
        db.addWebHistory("https://a.example/page", "A");
        db.closeDB();

        Activity_BrowserHistory activity = Robolectric.buildActivity(Activity_BrowserHistory.class).setup().get();

        // date list -> entries of that date -> the entry
        ListFragment dates = (ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        dates.onListItemClick(dates.getListView(), null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListFragment entries = (ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        entries.onListItemClick(entries.getListView(), null, 0, 0);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(4864, shadow.getResultCode());
        assertEquals("https://a.example/page", shadow.getResultIntent().getStringExtra(SSBConst.EXTRA_URL));
        assertEquals(true, activity.isFinishing());
    }
}
