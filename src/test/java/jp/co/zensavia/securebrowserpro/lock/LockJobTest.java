/*
 * Robolectric tests that drive the lock screens end to end through the JobTestSupport rule. A
 * login yields the intent for Activity_LockSet, and screen() builds that activity and every later
 * one, recording each in screens. toBrowser() then starts the browser the last screen asked for
 * and closes every recorded screen, so a test must build its screens with screen() before it calls
 * toBrowser. keys, draw and password feed input the way a finger would, and the assertions read
 * the stored lock settings through LockSharedPreferences or, through raw(), as they sit in the
 * default preferences.
 */
package jp.co.zensavia.securebrowserpro.lock;

import static jp.co.zensavia.securebrowserpro.JobTestSupport.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.view.lock.PatternView;
import jp.co.zensavia.common.view.login.LoginBaseView;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineGeolocation;
import jp.co.zensavia.securebrowserpro.JobTestSupport.EngineWebView;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;
import jp.co.zensavia.securebrowserpro.login.Activity_LockSet;
import jp.co.zensavia.securebrowserpro.login.Activity_Login;
import jp.co.zensavia.securebrowserpro.login.Activity_useFingerprint;
import jp.co.zensavia.securebrowserpro.login.fragments.Fragment_Login;

/**
 * The lock jobs from the start: the first lock set after a login against the stand-in gateway,
 * then, once the app has been in the background, the unlock on the relaunched login screen or
 * over the screen it comes back to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineWebView.class, EngineGeolocation.class})
public class LockJobTest {

    // As a JUnit rule it is set up around each test, so every test gets its own app, its own
    // policy entries and its own gateway.
    @Rule
    public final JobTestSupport app = new JobTestSupport();
    private final Context context = RuntimeEnvironment.getApplication();
    // The same application object as context, cast so that its lock and connection state can be
    // asserted.
    private final Application_SSB application = (Application_SSB) RuntimeEnvironment.getApplication();
    // Reads the same stored lock settings the app writes, so getPassCode and getPattern return
    // what the screens saved.
    private final LockSharedPreferences prefs = new LockSharedPreferences(context);
    // Every activity built by screen(), in build order; toBrowser() asserts that each one is
    // finishing and then closes it.
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Every test starts with this policy entry set; the tests add further entries before they
        // log in.
        app.setPolicy("common-policy/passcode/passcode-1", true);
    }

    @Test
    public void passcodeSetAtLoginLocksTheAppAndTheRightCodeUnlocksIt() throws Exception {
        app.setPolicy("common-policy/passcode/passcode-2", 1);
        // The assertion below shows that 6 is the minimum length here: with five digits typed, the
        // enter key stays disabled.
        app.setPolicy("common-policy/passcode/passcode-6", 6);
        Activity set = screen(Activity_LockSet.class, app.login());
        keys(set, "12345");
        assertFalse("shorter than the policy's minimum", set.findViewById(R.id.numEnter).isEnabled());
        // The sixth digit completes 123456, the first E submits it, and 123456E confirms it on the
        // second entry, after which the PIN is saved.
        keys(set, "6E123456E");
        assertEquals(LockSharedPreferences.LOCK_WAY.PIN, prefs.getLockWay());
        assertEquals("123456", prefs.getPassCode());
        // raw() bypasses LockSharedPreferences, so this compares the value as it is stored, not
        // the decoded one.
        assertNotEquals("stored encrypted", "123456", raw("pass_code"));
        toBrowserAndBackground(set);

        Activity_Login login = app.launch();
        // A wrong code raises the stored failure count to 1, and the description shows that count
        // through err_msg_failCount.
        keys(login, "654321E");
        assertEquals(login.getString(R.string.err_msg_failCount, 1), text(login, R.id.description));
        assertEquals(1, prefs.getFailedCount());
        // an eleventh digit empties the entry; the code typed after it unlocks
        keys(login, "12345678901123456E");
        // The login fragment replaces the lock once the right code is entered, and the failure
        // count is reset to 0.
        assertTrue(login.getSupportFragmentManager().findFragmentByTag("Login") instanceof Fragment_Login);
        assertEquals(0, prefs.getFailedCount());
        assertFalse("unlocked", application.isLocked());
        assertEquals(Activity_Browser.class.getName(), app.awaitNextStarted().getComponent().getClassName());
    }

    @Test
    public void backInTheForegroundTheBrowserShowsTheLockAndTheRightCodeReturnsToIt() throws Exception {
        ActivityController<Activity_Browser> controller = toBrowserAndBackground(pinSetAtLogin());
        Activity_Browser browser = controller.get();
        // Kept so the test can check that the unlock after the rotation leaves every tab in place.
        int tabs = browser.pagerAdapter.getCount();

        // the launcher or recent apps bring the browser back
        controller.restart().resume();
        // Lets the queued work of the restart run, so that the lock fragment is attached before it
        // is looked up.
        JobTestSupport.idle();
        assertNotNull(browser.getSupportFragmentManager().findFragmentByTag("LockFragment"));
        keys(browser, "654321E");
        assertEquals(browser.getString(R.string.err_msg_failCount, 1), text(browser, R.id.description));
        // a rotation is handled in place, the lock with it
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // assertSame shows the controller kept the same activity instance through the rotation, so
        // the failure count from before still applies.
        assertSame(browser, controller.get());
        keys(browser, "123456E");
        // The right code removes the lock fragment but leaves the browser open, rather than
        // starting it again.
        assertNull(browser.getSupportFragmentManager().findFragmentByTag("LockFragment"));
        assertFalse(application.isLocked());
        assertFalse(browser.isFinishing());
        assertEquals(tabs, browser.pagerAdapter.getCount());
    }

    @Test
    public void configurationChangeThatRebuildsTheScreenDoesNotLock() throws Exception {
        ActivityController<Activity_Browser> controller = toBrowser(pinSetAtLogin());
        // recreate() destroys and rebuilds the activity, which must not count as leaving the
        // foreground and so must not lock.
        controller.recreate();
        assertEquals(Application_SSB.AppStatus.FOREGROUND, application.getAppStatus());
        assertFalse(application.isLocked());
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("LockFragment"));
    }

    /** Logs in where the policy asks for a PIN and sets 123456; returns the lock-set screen. */
    private Activity pinSetAtLogin() throws Exception {
        app.setPolicy("common-policy/passcode/passcode-2", 1);
        Activity set = screen(Activity_LockSet.class, app.login());
        // The first 123456E is the entry and the second is the confirmation.
        keys(set, "123456E123456E");
        return set;
    }

    @Test
    public void patternSetAtLoginIsWipedWithTheDataAtThePolicysMaximumOfFailures() throws Exception {
        app.setPolicy("common-policy/passcode/passcode-2", 2);
        // The test expects the second wrong pattern below to reach the maximum of failures set
        // here.
        app.setPolicy("common-policy/passcode/passcode-4", 2);
        Activity set = screen(Activity_LockSet.class, app.login());
        // Three cells, (0,0) (1,0) (2,0), are refused as too short; the four-cell pattern below is
        // accepted.
        draw(set, 0, 0, 1, 0, 2, 0);
        assertEquals(set.getString(R.string.msg_pattern_isToShort), text(set, R.id.description));
        draw(set, 0, 0, 1, 0, 2, 0, 2, 1);
        set.findViewById(R.id.okButton).performClick();
        // The same four cells drawn again and confirmed with OK; only then are the lock way and
        // the pattern stored.
        draw(set, 0, 0, 1, 0, 2, 0, 2, 1);
        set.findViewById(R.id.okButton).performClick();
        JobTestSupport.idle();
        assertEquals(LockSharedPreferences.LOCK_WAY.PATTERN, prefs.getLockWay());
        // The stored form lists each cell as (column,row) in the order drawn.
        assertEquals("(0,0)(1,0)(2,0)(2,1)", prefs.getPattern());
        toBrowserAndBackground(set);

        Activity_Login login = app.launch();
        // Runs down the first column instead of along the first row, so it is wrong; this is
        // failure 1.
        draw(login, 0, 0, 0, 1, 0, 2, 1, 2);
        assertEquals(login.getString(R.string.err_msg_failCount, 1), text(login, R.id.description));
        draw(login, 0, 0, 0, 1, 0, 2, 1, 2);
        // The second failure reaches the maximum: a toast is shown, the lock, the pattern and the
        // stored account are wiped, the connection is dropped, and the login fragment fills the
        // screen.
        assertEquals(login.getString(R.string.err_msg_failCountOver), ShadowToast.getTextOfLatestToast());
        assertEquals(LockSharedPreferences.LOCK_WAY.NONE, prefs.getLockWay());
        assertNull(prefs.getPattern());
        assertNull(raw("user_account"));
        assertFalse(application.isConnected());
        assertFalse(application.isLocked());
        assertTrue(login.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof Fragment_Login);
    }

    @Test
    public void chosenPasswordFollowsThePolicysRulesAndFingerprintUnlocksTheApp() throws Exception {
        app.setPolicy("common-policy/passcode/passcode-2", 3);
        app.setPolicy("common-policy/passcode/passcode-5", true);
        app.setPolicy("common-policy/passcode/passcode-6", 8);
        app.setPolicy("common-policy/passcode/passcode-7", true);
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        app.launch();
        app.signIn(JobTestSupport.USER, JobTestSupport.PASSWORD);
        app.awaitView(LoginBaseView.LoginViewType.SELECT_LOCK);
        // Choosing the password check box makes the lock set screen start with Action_PASSWORD, as
        // the assertion below checks.
        app.login.findViewById(R.id.passwordCheckBox).performClick();
        app.pressOk();
        Intent next = app.awaitNextStarted();
        assertEquals(Activity_LockSet.Action_PASSWORD, next.getAction());
        Activity set = screen(Activity_LockSet.class, next);
        String rule = set.getString(R.string.err_msg_doseNotMeetRequirements);
        // All three must be refused with the same requirements message; "Ab1!" has 4 characters,
        // fewer than the 8 set above.
        for (String refused : new String[] {"Ab1!", "abcdefgh", "Xuser1-9z"}) {
            password(set, refused);
            assertEquals(refused, rule, text(set, R.id.errorMessageTextView));
        }
        // The first entry, then the confirmation; after both, the password lock is saved.
        password(set, "Abcd1234");
        password(set, "Abcd1234");
        assertEquals(LockSharedPreferences.LOCK_WAY.PASSWORD, prefs.getLockWay());
        assertEquals("Abcd1234", prefs.getPassword());

        // The password screen starts the fingerprint screen next, and screen() asserts that class.
        Activity fingerprint = screen(Activity_useFingerprint.class, shadowOf(set).getNextStartedActivity());
        fingerprint.findViewById(R.id.useFingerprintSwitch).performClick();
        fingerprint.findViewById(R.id.okButton).performClick();
        assertTrue(prefs.isUseFingerPrint());
        toBrowserAndBackground(fingerprint);

        Activity_Login login = app.launch();
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("LockFragment"));
        // Reports success to the prompt the lock fragment opened; idle() delivers the callback,
        // which removes the lock and starts the browser.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JobTestSupport.idle();
        assertNull(login.getSupportFragmentManager().findFragmentByTag("LockFragment"));
        assertEquals(Activity_Browser.class.getName(), app.awaitNextStarted().getComponent().getClassName());
    }

    /** Builds (created, started, resumed) the screen the intent names, which must be of that class. */
    private Activity screen(Class<? extends Activity> type, Intent intent) {
        // Precondition: the intent must name this class, so a flow that took another branch fails
        // here and not later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        // Recorded so that toBrowser() can check that the screen finished and then close it.
        screens.add(screen);
        app.closeLogin();
        // Runs the work queued by setup() and closeLogin() before the screen is used.
        JobTestSupport.idle();
        return screen.get();
    }

    /** Starts the browser the last screen opened and ends the finished screens, as the system does. */
    private ActivityController<Activity_Browser> toBrowser(Activity last) {
        // Takes the intent from the last screen's shadow; the assertion fails if that screen
        // started anything other than the browser.
        Intent next = shadowOf(last).getNextStartedActivity();
        assertEquals(Activity_Browser.class.getName(), next.getComponent().getClassName());
        ActivityController<Activity_Browser> browser = Robolectric.buildActivity(Activity_Browser.class, next).setup();
        // The system would destroy screens that called finish(), so each is asserted to be
        // finishing and then closed.
        for (ActivityController<?> finished : screens) {
            assertTrue(finished.get().isFinishing());
            finished.close();
        }
        // The app is still in the foreground, so it must not be locked yet.
        assertFalse(application.isLocked());
        return browser;
    }

    /** {@link #toBrowser}, then the app goes to the background (Home): it locks. */
    private ActivityController<Activity_Browser> toBrowserAndBackground(Activity last) {
        ActivityController<Activity_Browser> browser = toBrowser(last);
        // Pausing and then stopping the only screen is what Home does; idle() lets the app see
        // that it is in the background, where it locks.
        browser.pause().stop();
        JobTestSupport.idle();
        assertEquals(Application_SSB.AppStatus.BACKGROUND, application.getAppStatus());
        assertTrue(application.isLocked());
        return browser;
    }

    /** Draws through the pattern grid's cells (column, row pairs) with one finger. */
    private static void draw(Activity activity, int... cells) {
        PatternView view = activity.findViewById(R.id.patternView);
        // One down time for the whole gesture; each event's time is t plus its offset, so the
        // times rise.
        long t = SystemClock.uptimeMillis();
        // Cells come in (column, row) pairs, so the length must be even; an odd length reads past
        // the end.
        for (int i = 0; i < cells.length; i += 2) {
            PatternView.Cell cell = view.getPatternCircle(cells[i], cells[i + 1]);
            // For four cells, i is 0, 2, 4, 6: DOWN at t, MOVE at t+2, t+4 and t+6, then UP at t+7
            // on the last cell.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, cell.getX(), cell.getY(), 0));
            if (i == cells.length - 2) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, cell.getX(), cell.getY(), 0));
            }
        }
        // Runs the work the pattern view queued, such as its check of the pattern, before the
        // caller asserts.
        JobTestSupport.idle();
    }

    /** Types into the password lock's field and presses its button. */
    private static void password(Activity activity, String text) {
        ((TextView) activity.findViewById(R.id.lockPasswordEditText)).setText(text);
        // The navigation button submits the text; idle() runs its check so the error text or the
        // next step is ready to assert.
        activity.findViewById(R.id.navigationButton).performClick();
        JobTestSupport.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Reads the default preferences directly and returns null when the key is absent, which is
    // what the wipe assertions rely on.
    private String raw(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
}
