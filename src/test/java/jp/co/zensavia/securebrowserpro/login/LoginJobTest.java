/*
 * Robolectric tests of the login flow, each driven through the JobTestSupport rule. A test first
 * sets policy entries or the behavior of app.standIns.gateway. It then launches Activity_Login and
 * signs in, and waits for the next intent started, an error text or a named dialog. Some tests
 * then check stored preferences, and two watch the network side: one counts accepted sockets, and
 * another looks for a method name in every thread's stack.
 */
package jp.co.zensavia.securebrowserpro.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.preferences.MarsPreferences;
import jp.co.zensavia.common.view.login.LoginBaseView;
import jp.co.zensavia.common.view.login.SelectConnectionView;
import jp.co.zensavia.securebrowserpro.JobTestSupport;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;

/**
 * The login job from the start (Activity_Login) against the stand-in gateway on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @Rule
    public final JobTestSupport app = new JobTestSupport();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only starts the sign in; each test then waits for the result it expects, such as an intent,
     * an error or a dialog.
     */
    private void connectAndAsk(String user, String password) {
        app.launch();
        app.signIn(user, password);
    }

    @Test
    public void newConnectionLogsInToLockSetWhenPolicyAsksForALock() throws Exception {
        app.setPolicy("common-policy/passcode/passcode-1", true);
        app.setPolicy("common-policy/passcode/passcode-2", 1);
        connectAndAsk(JobTestSupport.USER, JobTestSupport.PASSWORD);
        Intent next = app.awaitNextStarted();
        assertEquals(Activity_LockSet.class.getName(), next.getComponent().getClassName());
        assertEquals(Activity_LockSet.ACTION_PASS_CODE, next.getAction());
        // A successful sign-in also leaves a ticket code in the vault preferences.
        assertNotNull("signed in to the SSO vault", new MarsPreferences(context).getTicketCode());
    }

    @Test
    public void newConnectionLogsInToBrowserWithoutLock() {
        // No lock policy is set in this class, so login() ends in the browser.
        assertEquals(Activity_Browser.class.getName(), app.login().getComponent().getClassName());
        assertEquals(JobTestSupport.USER, new CommonSharedPreferences(context).getAccount());
    }

    @Test
    public void passwordWithNonAsciiLettersLogsIn() throws Exception {
        // Rewrites the gateway's user list so user1's password holds U+00E4, written as UTF-8; the
        // login must send it the same way to match.
        Files.write(new File(app.dataDir, "users.txt").toPath(), "user1:p\u00e4sswort1\n".getBytes(StandardCharsets.UTF_8));
        connectAndAsk(JobTestSupport.USER, "p\u00e4sswort1");
        assertEquals(Activity_Browser.class.getName(), app.awaitNextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsItsError() {
        connectAndAsk(JobTestSupport.USER, "wrong");
        assertEquals(app.login.getString(R.string.err_msg_authFail), app.awaitError());
    }

    @Test
    public void loginOutsideConnectableHoursIsRefused() throws Exception {
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, giving bits 1 to 64, and 127 sets all seven. On a
        // Wednesday (4), today is 8 and days becomes 119, so every day but today is allowed.
        int today = 1 << (now.get(Calendar.DAY_OF_WEEK) - 1);
        app.setPolicy("common-policy/ssg/ssg-9", com.google.gson.JsonParser.parseString(
                "{\"days\":" + (127 & ~today) + ",\"time-before\":\"09:00\",\"time-after\":\"17:00\"}"));
        connectAndAsk(JobTestSupport.USER, JobTestSupport.PASSWORD);
        // The message is expected to name tomorrow at 09:00, since tomorrow's bit is set; it is
        // formatted the same way the message is.
        Calendar next = (Calendar) now.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 9);
        next.set(Calendar.MINUTE, 0);
        String when = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(next.getTime());
        assertEquals(app.login.getString(R.string.msg_logout_connectable_time, when), app.awaitDialog("logoutReason"));
        // The refusal starts no activity.
        assertEquals(null, Shadows.shadowOf(app.login).getNextStartedActivity());
    }

    @Test
    public void loginFromAnOsThePolicyLeavesOutIsRefusedAndARetryPicksTheStoredConnection() throws Exception {
        app.setPolicy("common-policy/ssg/ssg-10", 7);
        connectAndAsk(JobTestSupport.USER, JobTestSupport.PASSWORD);
        assertEquals(app.login.getString(R.string.err_msg_ssgConnectionFail), app.awaitDialog("logoutReason"));
        assertEquals(null, Shadows.shadowOf(app.login).getNextStartedActivity());

        // button1 is the dialog's positive button; after it, the login shows the list of saved
        // connections.
        app.pressDialogButton("logoutReason", android.R.id.button1);
        app.awaitView(LoginBaseView.LoginViewType.SELECT_CONNECT);
        SelectConnectionView list = app.loginView().findViewById(R.id.selectConnectionView);
        // The refused attempt still saved its connection, so the list holds exactly one entry.
        assertEquals(1, list.connectionSpinner.getCount());
        // once the policy allows this OS
        app.setPolicy("common-policy/ssg/ssg-10", 15);
        app.type(R.id.username, JobTestSupport.USER);
        app.type(R.id.password, JobTestSupport.PASSWORD);
        app.pressOk();
        assertEquals(Activity_Browser.class.getName(), app.awaitNextStarted().getComponent().getClassName());
    }

    @Test
    public void sessionOlderThanThePolicysDaysIsLoggedOutAtTheNextStart() throws Exception {
        // The test name reads this entry as the session's maximum age in days.
        app.setPolicy("common-policy/ssg/ssg-7", 1);
        app.login();
        // two days pass
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("last_loginDate", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        app.launch();
        assertEquals(app.login.getString(R.string.msg_logout_session_expired), app.awaitDialog("logoutReason"));
        app.awaitView(LoginBaseView.LoginViewType.SELECT_CONNECT);
    }

    @Test
    public void gatewayWithoutSsoVaultGetsNoVaultSignIn() throws Exception {
        // a vault port left by an earlier login at another gateway
        new CommonSharedPreferences(context).setMarsPort(4711);
        // The gateway reports no vault port, so the stored 4711 is out of date.
        app.standIns.gateway.setMarsPort(0);
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 picks a free port; both host mappings point at it, so a vault request on port 80
        // or on the stored 4711 would be counted.
        try (ServerSocket vault = new ServerSocket(0)) {
            app.standIns.gateway.mapHost("api.standin.test:80", vault.getLocalPort());
            app.standIns.gateway.mapHost("api.standin.test:4711", vault.getLocalPort());
            // Accepts and closes each connection and counts it; accept() throws once
            // try-with-resources closes the socket, which ends the loop.
            Thread counter = new Thread(() -> {
                try {
                    while (true) {
                        vault.accept().close();
                        requests.incrementAndGet();
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            // A daemon thread, so it cannot keep the test JVM running.
            counter.setDaemon(true);
            counter.start();
            connectAndAsk(JobTestSupport.USER, JobTestSupport.PASSWORD);
            app.awaitNextStarted();
        }
        assertEquals(0, requests.get());
        // With no vault at this gateway, the stored port is cleared or set to a value of 0 or
        // below.
        assertTrue(new CommonSharedPreferences(context).getMarsPort() <= 0);
    }

    @Test
    public void savedConnectionPickedFromTheList() throws Exception {
        connectAndAsk(JobTestSupport.USER, JobTestSupport.PASSWORD);
        app.awaitNextStarted();
        // After the logout, the next launch opens on the saved connection instead of asking for a
        // new one.
        app.logout();
        app.launch();
        app.awaitView(LoginBaseView.LoginViewType.SELECT_CONNECT);
        app.type(R.id.username, "user2");
        app.type(R.id.password, "password2");
        app.pressOk();
        assertEquals(Activity_Browser.class.getName(), app.awaitNextStarted().getComponent().getClassName());
        // The saved connection now carries the second account.
        assertEquals("user2", new CommonSharedPreferences(context).getAccount());
    }

    @Test
    public void untrustedGatewayCertificateAskedThenAccepted() throws Exception {
        // the sample policy turns the check off, but it comes from the gateway not yet checked
        app.launch();
        app.typeConnection("standin", "127.0.0.1", app.standIns.getPort());
        app.pressOk();
        // The gateway is not checked yet, so its certificate raises the warning; the positive
        // button accepts it and the login goes on.
        assertEquals(app.login.getString(R.string.err_msg_invalidSsgCert), app.awaitDialog("ignoreDialog"));
        app.pressDialogButton("ignoreDialog", android.R.id.button1);
        app.typeAccount(JobTestSupport.USER, JobTestSupport.PASSWORD);
        app.pressOk();
        assertEquals(Activity_Browser.class.getName(), app.awaitNextStarted().getComponent().getClassName());
    }

    @Test
    public void connectionCancelledWhileTheGatewayIsSlowStopsReading() throws Exception {
        // A 5000 ms delay keeps the reply pending long enough for the cancel to happen while the
        // app reads.
        app.standIns.gateway.setReplyDelay(5000);
        app.launch();
        app.typeConnection("standin", "127.0.0.1", app.standIns.getPort());
        app.pressOk();
        app.acceptCertificateWarning();
        // Waits until some thread is inside readResponse, that is, blocked on the delayed reply.
        app.await("the gateway's reply awaited", () -> threadIn("readResponse"));
        app.loginView().cancelButton.performClick();
        JobTestSupport.idle();
        // The cancel must end that read; the test waits until no thread has readResponse on its
        // stack.
        app.await("the reading thread to end", () -> !threadIn("readResponse"));
    }

    /**
     * Looks in every live thread's stack for a frame with this method name, in any class; it is
     * true as soon as one matches.
     */
    private static boolean threadIn(String method) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals(method)) return true;
            }
        }
        return false;
    }

    @Test
    public void clientCertificateRequestOpensTheKeyChainChooser() {
        // The gateway asks for a client certificate, so the login shows the certificate step,
        // whose button opens the Android KeyChain chooser.
        app.standIns.gateway.setClientCertRequested(true);
        app.launch();
        app.typeConnection("standin", "127.0.0.1", app.standIns.getPort());
        app.pressOk();
        app.acceptCertificateWarning();
        app.awaitView(LoginBaseView.LoginViewType.SELECT_CERTIFICATE);
        app.login.findViewById(R.id.selectCertificateButton).performClick();
        Intent chooser = app.awaitNextStarted();
        assertEquals("com.android.keychain.CHOOSER", chooser.getAction());
    }
}
