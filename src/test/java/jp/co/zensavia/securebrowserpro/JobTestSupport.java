package jp.co.zensavia.securebrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.rules.ExternalResource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnection;
import jp.co.zensavia.common.view.login.LoginBaseView;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.Fragment_CommonBookmark;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;
import jp.co.zensavia.securebrowserpro.browser.Activity_Menu;
import jp.co.zensavia.securebrowserpro.login.Activity_Login;
import standin.StandIns;

/**
 * Shared harness for the job tests that run from the app's start (Robolectric, JUnit 4).
 * <pre>
 *   &#64;Config(shadows = {JobTestSupport.EngineWebView.class, JobTestSupport.EngineGeolocation.class})
 *   &#64;Rule public final JobTestSupport app = new JobTestSupport();
 *       // before each test's own @Before: start() (stand-ins on 127.0.0.1 over a temp copy of stubs/standin/data)
 *       // after its @After: stop() (closes the login screen, logs out (port 1235 freed), stops the stand-ins)
 *   app.setPolicy("common-policy/passcode/passcode-1", true);   // before logging in
 *   Activity_Browser b = app.loginTo(Activity_Browser.class);    // start -> connection -> account -> next screen
 * </pre>
 * Data: {@link #setPolicy} (policy.json and every profile), {@link #editJson} (any JSON file of
 * {@link #dataDir}), {@link #standIns} (gateway switches), {@link #personalInfoOnServer()} and
 * {@link #postPersonalInfo} (the web API's copy). Users: user1/password1, user2/password2.
 * Login screen steps: {@link #launch()}, {@link #typeConnection}, {@link #acceptCertificateWarning}, {@link #typeAccount}, {@link #signIn},
 * {@link #type}, {@link #pressOk()}, {@link #awaitView}, {@link #awaitError()}, {@link #awaitDialog},
 * {@link #pressDialogButton}, {@link #awaitNextStarted()}, {@link #nextScreen}, {@link #login()} (all
 * steps, returns the next screen's intent), {@link #closeLogin()}, {@link #logout()}. Screens after it:
 * {@link #started}, {@link #returned}, {@link #press}, {@link #keys}, and in the browser {@link #enter}
 * and {@link #menu}. Every wait runs the main looper while the app's background work
 * (SSGProxyConnectTask, loaders, the local proxy on 1235) goes on, bounded by {@link #TIMEOUT_MS}.
 * Port 1235 is one per machine: start() takes a file lock that other test JVMs using this class
 * wait for, and stop() releases it.
 */
public class JobTestSupport extends ExternalResource {

    /** What Robolectric's WebView leaves out: restoreState(null) ignored, a certificate, find-in-page. */
    @Implements(WebView.class)
    public static class EngineWebView extends ShadowWebView {
        public static SslCertificate certificate;
        public String findWord;
        public WebView.FindListener findListener;

        @Implementation
        protected void findAllAsync(String find) { findWord = find; }

        @Implementation
        protected void setFindListener(WebView.FindListener listener) { findListener = listener; }

        @Implementation
        protected SslCertificate getCertificate() { return certificate; }

        /** The platform WebView ignores restoreState(null), which a fragment's first onViewStateRestored passes. */
        @Implementation
        @Override
        protected WebBackForwardList restoreState(Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }

    /** Robolectric has no WebView provider behind GeolocationPermissions.getInstance(); the platform class's own methods do nothing. */
    @Implements(GeolocationPermissions.class)
    public static class EngineGeolocation {
        @Implementation
        protected static GeolocationPermissions getInstance() { return new GeolocationPermissions(); }
    }

    public static final String USER = "user1";
    public static final String PASSWORD = "password1";
    public static final long TIMEOUT_MS = 30000;
    private static final int LOCAL_PROXY_PORT = 1235;
    private static FileLock machineLock;

    /** The stand-ins' data folder (a temp copy): users.txt, policy.json, vault.json, profile/. */
    public File dataDir;
    public StandIns standIns;
    /** The login screen after {@link #launch()}. */
    public Activity_Login login;
    private ActivityController<Activity_Login> loginController;
    /** The intent the login screen started last ({@link #awaitNextStarted()}). */
    public Intent nextIntent;
    /** The screen {@link #nextScreen} built, to rotate or recreate it. */
    public ActivityController<? extends Activity> nextController;

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        try {
            stop();
        } catch (Exception e) {
            throw new AssertionError("stopping the stand-ins", e);
        }
    }

    /** Takes the port-1235 lock, copies the sample data to a temp folder, starts the stand-ins on 127.0.0.1 (any port). */
    public void start() throws Exception {
        if (machineLock == null) {
            FileChannel channel = FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "ssb-local-proxy-1235.lock").toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            long end = System.currentTimeMillis() + 20 * TIMEOUT_MS;
            while ((machineLock = channel.tryLock()) == null) {
                if (System.currentTimeMillis() > end) fail("another test JVM keeps port 1235");
                Thread.sleep(100);
            }
        }
        long end = System.currentTimeMillis() + 4 * TIMEOUT_MS;
        if (!portFree()) System.err.println("JobTestSupport: waiting for port 1235 (held by another process)");
        while (!portFree()) {
            if (System.currentTimeMillis() > end) fail("port 1235 is held by another process");
            Thread.sleep(100);
        }
        dataDir = Files.createTempDirectory("standin-data").toFile();
        Path from = new File("stubs/standin/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, dataDir.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        standIns = new StandIns();
        standIns.start(0, dataDir);
        // FileProvider keeps each authority's roots in a static cache, made from the files dir of the
        // first test in this JVM; every Robolectric test gets a new files dir, so the cache goes
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Sets one value (path "section/sub/key") in a JSON file of the data folder; the stand-ins read it per request. */
    public void editJson(String file, String path, Object value) throws IOException {
        File f = new File(dataDir, file);
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        String[] keys = path.split("/");
        JsonObject o = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!o.has(keys[i])) o.add(keys[i], new JsonObject());
            o = o.getAsJsonObject(keys[i]);
        }
        JsonElement v = value instanceof JsonElement ? (JsonElement) value : new Gson().toJsonTree(value);
        o.add(keys[keys.length - 1], v);
        Files.write(f.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The same value in the gateway's policy and in every stored profile (the profile is the user policy that overrides the policy). */
    public void setPolicy(String path, Object value) throws IOException {
        editJson("policy.json", path, value);
        File[] profiles = new File(dataDir, "profile").listFiles();
        if (profiles != null) {
            for (File p : profiles) editJson("profile/" + p.getName(), path, value);
        }
    }

    /** The web API stand-in's address of user1's personal settings. */
    private URL personalInfoUrl() throws IOException {
        return new URL("http://127.0.0.1:" + standIns.webApi.getPort() + "/userinfo-service/personal-info/" + USER);
    }

    /** What the web API stand-in keeps as user1's personal settings (its JSON reply), or "" while it keeps none. */
    public String personalInfoOnServer() {
        try (InputStream in = personalInfoUrl().openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException none) {
            return "";
        }
    }

    /** Another device's save: the web API stand-in keeps this JSON as user1's personal settings. */
    public void postPersonalInfo(String json) throws IOException {
        HttpURLConnection post = (HttpURLConnection) personalInfoUrl().openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }

    /** Launches Activity_Login the way the Android launcher does (as the README's start). */
    public Activity_Login launch() {
        closeLogin();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Activity_Login.class.getName());
        loginController = Robolectric.buildActivity(Activity_Login.class, launch).setup();
        login = loginController.get();
        idle();
        return login;
    }

    public LoginBaseView loginView() {
        return login.findViewById(R.id.loginBaseView);
    }

    /** Types into the new-connection view (name, server, port). */
    public void typeConnection(String name, String host, int port) {
        awaitView(LoginBaseView.LoginViewType.INPUT_CONNECT);
        type(R.id.connectedName, name);
        type(R.id.server, host);
        type(R.id.port, String.valueOf(port));
    }

    /** On the launched login screen: new connection 127.0.0.1:gateway, OK, then the account prompt with user and password, OK. */
    public void signIn(String user, String password) {
        typeConnection("standin", "127.0.0.1", standIns.getPort());
        pressOk();
        acceptCertificateWarning();
        typeAccount(user, password);
        pressOk();
    }

    /** Accepts the warning that the stand-in's self-signed certificate brings until the user has chosen to ignore it. */
    public void acceptCertificateWarning() {
        if (new CommonSharedPreferences(login).isIgnoreVerify()) return;
        assertEquals(login.getString(R.string.err_msg_invalidSsgCert), awaitDialog("ignoreDialog"));
        pressDialogButton("ignoreDialog", android.R.id.button1);
    }

    /** Types into the user/password view shown when the gateway asks for an account. */
    public void typeAccount(String user, String password) {
        awaitView(LoginBaseView.LoginViewType.INPUT_ACCOUNT);
        type(R.id.inputAccount_name, user);
        type(R.id.inputAccount_password, password);
    }

    public void type(int id, String text) {
        View shown = loginView().findViewById(loginView().getLoginViewType().getResId());
        TextView field = shown.findViewById(id);
        assertNotNull("no field " + login.getResources().getResourceEntryName(id), field);
        field.setText(text);
        idle();
    }

    /** Presses the screen's OK button (it must be enabled, as for a user). */
    public void pressOk() {
        assertTrue("OK button disabled", loginView().okButton.isEnabled());
        loginView().okButton.performClick();
        idle();
    }

    /** Waits until the login view shows the given view with no progress running. */
    public void awaitView(final LoginBaseView.LoginViewType type) {
        await("view " + type, () -> loginView() != null // the login fragment may still be on its way in
                && loginView().getLoginViewType() == type && !loginView().isVisibleProgress());
    }

    /** Waits for the login view's error message and returns it. */
    public String awaitError() {
        await("an error message", () -> loginView().errorMessageTextView.getVisibility() == View.VISIBLE
                && !loginView().isVisibleProgress());
        return loginView().errorMessageTextView.getText().toString();
    }

    /** Waits for the login screen's dialog with this fragment tag; returns its message. */
    public String awaitDialog(String tag) {
        await("dialog " + tag, () -> dialog(tag) != null);
        TextView message = dialog(tag).findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses a button of the shown dialog (android.R.id.button1 = OK / positive). */
    public void pressDialogButton(String tag, int buttonId) {
        dialog(tag).findViewById(buttonId).performClick();
        idle();
    }

    private Dialog dialog(String tag) {
        Fragment f = login.getSupportFragmentManager().findFragmentByTag(tag);
        Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
        return d != null && d.isShowing() ? d : null;
    }

    /** Waits until the login screen starts another activity; returns (and keeps) its intent. */
    public Intent awaitNextStarted() {
        await("the next screen", () -> (nextIntent = Shadows.shadowOf(login).getNextStartedActivity()) != null);
        return nextIntent;
    }

    /** The login steps of {@link #loginTo} up to the next screen's intent, which it returns without building it. */
    public Intent login() {
        launch();
        signIn(USER, PASSWORD);
        return awaitNextStarted();
    }

    /**
     * The whole login from the start: launch, new connection 127.0.0.1:gateway, OK, the account
     * prompt with user1/password1, OK, then the next screen, which must be expectedNext; builds
     * and returns it (created, started, resumed).
     */
    public <T extends Activity> T loginTo(Class<T> expectedNext) {
        launch();
        signIn(USER, PASSWORD);
        return nextScreen(expectedNext);
    }

    /** Waits until the login screen starts expectedNext, builds it (created, started, resumed) and closes the login screen. */
    public <T extends Activity> T nextScreen(Class<T> expectedNext) {
        Intent next = awaitNextStarted();
        assertEquals(expectedNext.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expectedNext, next).setup();
        nextController = controller;
        closeLogin();
        idle();
        return controller.get();
    }

    /** Destroys the login screen (as Android does with a finished one), so its fragment stops observing the app's tasks. */
    public void closeLogin() {
        if (loginController != null) {
            loginController.close();
            loginController = null;
        }
    }

    /** Runs the main looper until condition holds, at most TIMEOUT_MS. */
    public void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (true) {
                idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError("waiting for " + what, e);
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    // ---- the screens after the login

    /** The screen "from" started last, which must be of the given class, built and shown (the clock then moves past one-off click guards). */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return screen;
    }

    /** The finished screen's result, handed back to the caller that started it for a result; returns its result code. */
    public static int returned(Activity finished, Activity caller) {
        assertTrue(finished.getClass().getSimpleName() + " still open", finished.isFinishing());
        int code = Shadows.shadowOf(finished).getResultCode();
        Shadows.shadowOf(caller).receiveResult(finished.getIntent(), code, Shadows.shadowOf(finished).getResultIntent());
        idle();
        return code;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the screen's alert dialog with this fragment tag. */
    public static void press(FragmentActivity screen, String tag, int which) {
        idle();
        Dialog d = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /** Presses the lock keypad's keys: digits, E = Enter. */
    public static void keys(Activity activity, String keys) {
        int[] digits = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
                R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};
        for (char c : keys.toCharArray()) {
            activity.findViewById(c == 'E' ? R.id.numEnter : digits[c - '0']).performClick();
            idle();
        }
    }

    /** Types into the browser's address bar and presses Go, as the keyboard does (editor action, then Enter). */
    public static void enter(Activity_Browser browser, String text) {
        EditText field = browser.findViewById(R.id.addressBar_url);
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /**
     * Opens the browser's phone menu, taps the entry with this id or tag (a MenuView.BROWSER_MENU_ITEM),
     * and returns the menu; a finished one has handed its result to the browser, one that shows a dialog has not.
     */
    public static Activity_Menu menu(Activity_Browser browser, Object entry) {
        browser.findViewById(R.id.browser_menu).performClick();
        Activity_Menu menu = started(browser, Activity_Menu.class);
        View base = menu.findViewById(R.id.menuBase);
        (entry instanceof Integer ? base.findViewById((Integer) entry) : base.findViewWithTag(entry)).performClick();
        idle();
        if (menu.isFinishing()) returned(menu, browser);
        return menu;
    }

    /** Ends the app's connection as a logout does: stops the local proxy (port 1235 freed) and forgets the connected access point. */
    public void logout() throws InterruptedException {
        Application_SSB app = (Application_SSB) RuntimeEnvironment.getApplication();
        app.getSsgProxy().stop_proxy();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!portFree() && System.currentTimeMillis() < end) Thread.sleep(50);
        app.resetConnectedAccessPoint();
    }

    /** Waits for the app's personal-info sync, logs out (stops the app's local proxy and waits until port 1235 is free), stops the stand-ins, deletes the temp data. */
    public void stop() throws Exception {
        // a personal-info sync the test set off ends here, not against the next test's servers
        await("the personal-info sync", () -> !WebAPIConnection.getInstance().isStarted());
        EngineWebView.certificate = null;
        // the test's screens are never stopped, so they would stay observers of the app's singletons
        WebAPIConnection.getInstance().deleteObservers();
        Fragment_CommonBookmark.connectTask.deleteObservers();
        closeLogin();
        logout();
        if (standIns != null) standIns.stop();
        if (dataDir != null) {
            try (Stream<Path> files = Files.walk(dataDir.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        if (machineLock != null) {
            machineLock.channel().close();
            machineLock = null;
        }
        // each test's Application sets its crash handler as the JVM's default, passing crashes on to
        // the default before it: put back a plain one, so the next test's handler doesn't chain
        // through this one to a null (the JVM's own)
        Thread.setDefaultUncaughtExceptionHandler(PRINT_CRASH);
    }

    /** What the JVM does with a crash when no default handler is set. */
    private static final Thread.UncaughtExceptionHandler PRINT_CRASH = (thread, e) -> {
        System.err.print("Exception in thread \"" + thread.getName() + "\" ");
        e.printStackTrace();
    };

    private static boolean portFree() {
        try (ServerSocket s = new ServerSocket(LOCAL_PROXY_PORT, 1, InetAddress.getLocalHost())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
