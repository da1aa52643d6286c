package jp.co.zensavia.securebrowserpro.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;
import jp.co.zensavia.securebrowserpro.browser.Activity_BrowserTest;
import jp.co.zensavia.securebrowserpro.login.Activity_LockSet;
import jp.co.zensavia.securebrowserpro.login.Activity_Login;
import jp.co.zensavia.securebrowserpro.login.fragments.Fragment_Login;

/**
 * The lock jobs from the start: the first lock set after a login against the stand-in gateway,
 * then, once the app has been in the background, the unlock on the relaunched login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Activity_BrowserTest.NullSafeWebView.class)
public class LockJobTest {

    private final JobTestSupport app = new JobTestSupport();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Application_SSB application = (Application_SSB) RuntimeEnvironment.getApplication();
    private final LockSharedPreferences prefs = new LockSharedPreferences(context);

    @Before
    public void setUp() throws Exception {
        app.start();
        app.setPolicy("common-policy/passcode/passcode-1", true);
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void passcodeSetAtLoginLocksTheAppAndTheRightCodeUnlocksIt() throws Exception {
        app.setPolicy("common-policy/passcode/passcode-2", 1);
        app.setPolicy("common-policy/passcode/passcode-6", 6);
        Activity_LockSet set = app.loginTo(Activity_LockSet.class);
        keys(set, "12345");
        assertFalse("shorter than the policy's minimum", set.findViewById(R.id.numEnter).isEnabled());
        keys(set, "6E123456E");
        assertEquals(LockSharedPreferences.LOCK_WAY.PIN, prefs.getLockWay());
        assertEquals("123456", prefs.getPassCode());
        assertNotEquals("stored encrypted", "123456", raw("pass_code"));
        toBrowserAndBackground(set);

        Activity_Login login = app.launch();
        keys(login, "654321E");
        assertEquals(login.getString(R.string.err_msg_failCount, 1), text(login, R.id.description));
        assertEquals(1, prefs.getFailedCount());
        // an eleventh digit empties the entry; the code typed after it unlocks
        keys(login, "12345678901123456E");
        assertTrue(login.getSupportFragmentManager().findFragmentByTag("Login") instanceof Fragment_Login);
        assertEquals(0, prefs.getFailedCount());
        assertEquals(Activity_Browser.class.getName(), app.awaitNextStarted().getComponent().getClassName());
    }

    /**
     * Starts the browser the last screen opened and ends the finished screens (as the system
     * does), then sends the app to the background (Home): it locks.
     */
    private void toBrowserAndBackground(Activity last) {
        Intent next = shadowOf(last).getNextStartedActivity();
        assertEquals(Activity_Browser.class.getName(), next.getComponent().getClassName());
        ActivityController<Activity_Browser> browser = Robolectric.buildActivity(Activity_Browser.class, next).setup();
        for (Activity finished : new Activity[] {app.login, last}) {
            assertTrue(finished.isFinishing());
            ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(finished), "controller")).pause().stop().destroy();
        }
        assertFalse(application.isLocked());
        browser.pause().stop();
        JobTestSupport.idle();
        assertEquals(Application_SSB.AppStatus.BACKGROUND, application.getAppStatus());
        assertTrue(application.isLocked());
    }

    /** Presses the keypad's keys: digits, E = Enter. */
    private static void keys(Activity activity, String keys) {
        int[] digits = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
                R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};
        for (char c : keys.toCharArray()) {
            activity.findViewById(c == 'E' ? R.id.numEnter : digits[c - '0']).performClick();
            JobTestSupport.idle();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String raw(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
}
