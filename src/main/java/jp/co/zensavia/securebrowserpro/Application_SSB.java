package jp.co.zensavia.securebrowserpro;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import androidx.fragment.app.FragmentManager;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.ssg.SSGInfoItem;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.ssg.SSGProxy;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.LocalClipData;
import jp.co.zensavia.common.utils.ProxySetting;
import jp.co.zensavia.common.utils.QuickAccessHtmlInfo;
import jp.co.zensavia.common.utils.SSBUncaughtExceptionHandler;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.common.utils.ThumbnailItem;
import jp.co.zensavia.common.utils.webAPI.WebAPIModelLocator;
import jp.co.zensavia.common.view.lock.Lock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_Lock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PassCodeLock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PasswordLock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PatternLock;
import jp.co.zensavia.securebrowserpro.login.Activity_Login;

/**
 * The application: holds the state of one login session (the connected access point, the one
 * local proxy to the SSG, lock state, logout reason, shortcut hand-over, tab thumbnails) and
 * tracks whether any of its activities is in the foreground.
 */
public class Application_SSB extends Application {
    public static final boolean DISABLE_FLAG_SECURE = false;
    public static final boolean SSBP_DEBUGTRACE = BuildConfig.DEBUG;
    public static final boolean ENABLE_URL_LOG = BuildConfig.DEBUG;

    /** Scheme of the links that name an access point (ssbpro://host[:port]/?name=..&url=..). */
    private static final String SCHEME_ACCESS_POINT = "ssbpro";
    private static final int DEFAULT_SSG_PORT = 45443;
    private static final String SSD_CLIENT_PACKAGE = "jp.co.zensavia.securedesktop.client";

    public enum AppStatus {
        FOREGROUND,
        BACKGROUND
    }

    private SSGProxy ssgProxy;
    private volatile AccessPoint connectedAccessPoint;
    private volatile AppStatus appStatus = AppStatus.BACKGROUND;
    private int startedActivities = 0;
    /** The activity that stopped last is being recreated for a configuration change. */
    private boolean changingConfigurations = false;
    /** elapsedRealtime when the app last went to the background, -1 before that */
    private long backgroundedAt = -1;
    /** elapsedRealtime when the app last came back to the foreground */
    private long foregroundedAt = -1;

    private boolean locked = false;
    private int logoutReason = 0;
    private SSGPolicyUtil.ConnectableTimeZoneInfo connectableTimeZoneInfo;
    private boolean showConnectableTimeInfo = false;
    private boolean showClientCertExpMsg = false;
    private boolean flagKillProcess = false;

    private String openUrlFromIntent;
    private boolean initBrowserFlag = false;
    private boolean duplicateInitBrowserFlag = false;
    private boolean showRestoreTabDialog = true;

    private final List<ThumbnailItem> thumbnails = new ArrayList<>();
    private QuickAccessHtmlInfo quickAccessHtmlInfo;
    private final LocalClipData localClipData = new LocalClipData();
    private boolean launchSSDClient = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new SSBUncaughtExceptionHandler(this));

        ssgProxy = new SSGProxy(this);
        WebAPIModelLocator.getInstance().initialize();

        // A session that was connected when the process ended comes back connected and, when a
        // lock is set, locked; the login screen then unlocks or re-authenticates it.
        connectedAccessPoint = new AccessPointSharedPreferences(this).getConnectedAccessPoint();
        locked = connectedAccessPoint != null && isLockWaySet();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0 && !changingConfigurations) {
                    onForeground(activity);
                }
                changingConfigurations = false;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // An activity recreated for a configuration change (a rotation) stops and its
                // new instance starts: the app neither leaves nor comes back.
                changingConfigurations = activity.isChangingConfigurations();
                if (startedActivities > 0 && --startedActivities == 0 && !changingConfigurations) {
                    onBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void onForeground(Activity activity) {
        SSBLog.d();
        appStatus = AppStatus.FOREGROUND;
        foregroundedAt = SystemClock.elapsedRealtime();
        launchSSDClient = false;
        CommonSharedPreferences preferences = new CommonSharedPreferences(this);
        preferences.setApplicationStatus(appStatus);
        preferences.setUnActiveTime(null);
        // A locked session comes back behind the lock of the stored lock way, over the screen it
        // returns to; the login screen shows its own. The screen's onUnlocked lets it go.
        if (locked && activity instanceof SSBLockActivity && !(activity instanceof Activity_Login)) {
            FragmentManager fragmentManager = ((SSBLockActivity) activity).getSupportFragmentManager();
            Fragment_Lock lockFragment = null;
            switch (new LockSharedPreferences(this).getLockWay()) {
                case PIN:
                    lockFragment = Fragment_PassCodeLock.newInstance(Lock.Action.UNLOCK);
                    break;
                case PATTERN:
                    lockFragment = Fragment_PatternLock.newInstance(Lock.Action.UNLOCK);
                    break;
                case PASSWORD:
                    lockFragment = Fragment_PasswordLock.newInstance(Lock.Action.UNLOCK);
                    break;
            }
            if (lockFragment != null && fragmentManager.findFragmentByTag("LockFragment") == null) {
                fragmentManager.beginTransaction().add(android.R.id.content, lockFragment, "LockFragment").commit();
            }
        }
    }

    private void onBackground() {
        SSBLog.d();
        appStatus = AppStatus.BACKGROUND;
        backgroundedAt = SystemClock.elapsedRealtime();
        CommonSharedPreferences preferences = new CommonSharedPreferences(this);
        preferences.setApplicationStatus(appStatus);
        preferences.setUnActiveTime(System.currentTimeMillis());
        // Leaving the app locks a connected session that has a lock set.
        if (isConnected() && isLockWaySet()) {
            locked = true;
        }
    }

    private boolean isLockWaySet() {
        return new LockSharedPreferences(this).getLockWay() != LockSharedPreferences.LOCK_WAY.NONE;
    }

    public AppStatus getAppStatus() {
        return appStatus;
    }

    /**
     * @return minutes the app spent in the background: until now while it is there, else the
     * length of its last stay; 0 when it has not been in the background
     */
    public long getBackgroundedElapsedMinutes() {
        if (backgroundedAt < 0) {
            return 0;
        }
        long end = (appStatus == AppStatus.BACKGROUND || foregroundedAt < backgroundedAt)
                ? SystemClock.elapsedRealtime() : foregroundedAt;
        return (end - backgroundedAt) / 60000L;
    }

    // ------------------------------------------------------------------ connection

    public SSGProxy getSsgProxy() {
        return ssgProxy;
    }

    public boolean isConnected() {
        return connectedAccessPoint != null;
    }

    public AccessPoint getConnectedAccessPoint() {
        return connectedAccessPoint;
    }

    public String getConnectedAccessPointUID() {
        AccessPoint ap = connectedAccessPoint;
        return ap == null ? null : ap.getUId();
    }

    /**
     * Makes the access point the connected one and stores it (and its uid as the connected and
     * last connected one). null only forgets the one held here.
     */
    public void setConnectedAccessPoint(AccessPoint accessPoint) {
        connectedAccessPoint = accessPoint;
        if (accessPoint != null) {
            new AccessPointSharedPreferences(this).saveConnectedAccessPoint(accessPoint);
        }
    }

    /**
     * Ends the session's connection: the stored access point loses its session data and nothing
     * is connected any more.
     */
    public void resetConnectedAccessPoint() {
        new AccessPointSharedPreferences(this).removeConnectedAccessPoint();
        connectedAccessPoint = null;
        showRestoreTabDialog = true;
        launchSSDClient = false;
    }

    /** Keeps the SSG the proxy is connected to in the connected access point. */
    public void updateConnectedSSGInfo(SSGInfoItem ssgInfoItem) {
        AccessPoint ap = connectedAccessPoint;
        if (ap != null && ap.getData() != null) {
            ap.getData().setSSGInfoItem(ssgInfoItem);
            new AccessPointSharedPreferences(this).updateAccessPoint(ap);
        }
    }

    /** The policy in force: the login policy merged with the user's profile policy. */
    public SSGPolicy getSSGPolicy() {
        return SSGPolicyUtil.getMergedPolicy(this);
    }

    public SSGPolicy getDefaultPolicy() {
        return SSGPolicyUtil.getDefaultPolicy(this);
    }

    /** The user's profile policy; never null, its getPolicy() is null when there is none. */
    public SSGPolicy getUserPolicy() {
        return SSGPolicyUtil.getUserPolicy2(this);
    }

    /**
     * The access point a VIEW link names (ssbpro://host[:port]/?name=..). A stored access point
     * with the same server and port is returned as it is; otherwise a new one marked as coming
     * from an intent. null when the intent names none.
     */
    public AccessPoint getAP_fromIntent(Intent intent) {
        Uri uri = (intent == null) ? null : intent.getData();
        if (uri == null || !SCHEME_ACCESS_POINT.equals(uri.getScheme())) {
            return null;
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            return null;
        }
        int port = (uri.getPort() > 0) ? uri.getPort() : DEFAULT_SSG_PORT;
        for (AccessPoint ap : new AccessPointSharedPreferences(this).getAccessPoints()) {
            if (ap.getData() != null && host.equalsIgnoreCase(ap.getData().getServer())
                    && ap.getData().getPort() == port) {
                return ap;
            }
        }
        String name = uri.isHierarchical() ? uri.getQueryParameter("name") : null;
        AccessPoint ap = new AccessPoint(this, (name == null || name.isEmpty()) ? host : name, host, port);
        ap.setFromIntent(true);
        return ap;
    }

    /**
     * The page a VIEW link asks to open: a shortcut link (ssbpsc://...) itself, or the "url"
     * parameter of an access point link. null when there is none.
     */
    public String getURLfromIntent(Intent intent) {
        Uri uri = (intent == null) ? null : intent.getData();
        if (uri == null || uri.getScheme() == null) {
            return null;
        }
        if (SCHEME_ACCESS_POINT.equals(uri.getScheme())) {
            String url = uri.isHierarchical() ? uri.getQueryParameter("url") : null;
            return (url == null || url.isEmpty()) ? null : url;
        }
        return uri.toString();
    }

    // ------------------------------------------------------------------ lock

    public boolean isLocked() {
        return locked;
    }

    public void setLock() {
        locked = true;
    }

    public void unLock() {
        locked = false;
    }

    // ------------------------------------------------------------------ logout / session

    /**
     * 0 none, 1 policy changed, 2 login session expired, 3 SSG connection failed / OS refused,
     * 4 outside the connectable time, 5 the connectable time ended.
     */
    public int getLogoutReason() {
        return logoutReason;
    }

    public void setLogoutReason(int logoutReason) {
        this.logoutReason = logoutReason;
    }

    public void setConnecatableTimeZoneInfo(SSGPolicyUtil.ConnectableTimeZoneInfo info) {
        this.connectableTimeZoneInfo = info;
    }

    /** The end of the connectable time (or, outside it, its next start); null when unlimited. */
    public Date getConnectableTimeInfo() {
        SSGPolicyUtil.ConnectableTimeZoneInfo info = connectableTimeZoneInfo;
        return info == null ? null : info.getConnectableDate();
    }

    public boolean isShowConnectableTimeInfo() {
        return showConnectableTimeInfo;
    }

    public void setShowConnectableTimeInfo(boolean showConnectableTimeInfo) {
        this.showConnectableTimeInfo = showConnectableTimeInfo;
    }

    public boolean isShowClientCertExpMsg() {
        return showClientCertExpMsg;
    }

    public void setShowClientCertExpMsg(boolean showClientCertExpMsg) {
        this.showClientCertExpMsg = showClientCertExpMsg;
    }

    public boolean getFlag_killprocess() {
        return flagKillProcess;
    }

    public void setFlag_killprocess(boolean flagKillProcess) {
        this.flagKillProcess = flagKillProcess;
    }

    // ------------------------------------------------------------------ shortcut hand-over

    public String getOpenUrl_fromIntent() {
        return openUrlFromIntent;
    }

    /**
     * A URL to open also asks the activities above the browser to close (the InitBrowser flag).
     */
    public void setOpenUrl_fromIntent(String url) {
        this.openUrlFromIntent = url;
        if (url != null && !url.isEmpty()) {
            initBrowserFlag = true;
        }
    }

    public boolean getInitBrowserFlag() {
        return initBrowserFlag;
    }

    public void resetInitBrowserFlag() {
        initBrowserFlag = false;
    }

    public boolean isDuplicateInitBrowserFlag() {
        return duplicateInitBrowserFlag;
    }

    public void duplicateInitBrowserFlag() {
        duplicateInitBrowserFlag = true;
    }

    public void resetDuplicateInitBrowserFlag() {
        duplicateInitBrowserFlag = false;
    }

    public boolean isShowRestoreTabDialog() {
        return showRestoreTabDialog;
    }

    public void clearShowRestoreTabDialog() {
        showRestoreTabDialog = false;
    }

    // ------------------------------------------------------------------ tabs / quick access

    /** One entry per tab position; an entry is null until its tab has a thumbnail. */
    public List<ThumbnailItem> getThumbnails() {
        return thumbnails;
    }

    public void setThumbnail(int position, ThumbnailItem item) {
        if (position < 0) {
            return;
        }
        while (thumbnails.size() <= position) {
            thumbnails.add(null);
        }
        thumbnails.set(position, item);
    }

    /** The tab at the position was closed: its entry goes and the later ones move up. */
    public void clearThumbnail(int position) {
        if (position >= 0 && position < thumbnails.size()) {
            thumbnails.remove(position);
        }
    }

    public void clearThumbnails(List<Integer> positions) {
        List<Integer> sorted = new ArrayList<>(positions);
        Collections.sort(sorted, Collections.<Integer>reverseOrder());
        for (Integer position : sorted) {
            if (position != null) {
                clearThumbnail(position);
            }
        }
    }

    public void clearThumbnails() {
        thumbnails.clear();
    }

    public QuickAccessHtmlInfo getQuickAccessHtmlInfo() {
        return quickAccessHtmlInfo;
    }

    public void setQuickAccessHtmlInfo(QuickAccessHtmlInfo quickAccessHtmlInfo) {
        this.quickAccessHtmlInfo = quickAccessHtmlInfo;
    }

    // ------------------------------------------------------------------ clipboard / misc

    /** Takes the text on the system clipboard into the app's clip. */
    public void syncClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip() != null) {
            localClipData.setClipText(clipboard.getPrimaryClip());
        } else {
            localClipData.setClipText((String) null);
        }
    }

    /** Empties the app's clip and the system clipboard. */
    public void clearClipboard() {
        localClipData.setClipText((String) null);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                clipboard.clearPrimaryClip();
            } else {
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            }
        }
    }

    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /** The value of the X-SSB-agent header. */
    public String get_agent_str() {
        return SSBUtils.getSSBAgentString(this);
    }

    /** On Samsung Galaxy devices copied text lands in a clipboard history, so copy is hidden. */
    public boolean isHideGalaxyCopyMenu() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public boolean isLaunchSSDClient() {
        return launchSSDClient;
    }

    public void setLaunchSSDClient(boolean launchSSDClient) {
        this.launchSSDClient = launchSSDClient;
    }

    /** true when the SecureDesktop client is installed. */
    public boolean findSSDClient() {
        return getPackageManager().getLaunchIntentForPackage(SSD_CLIENT_PACKAGE) != null;
    }

    /** Host of the local proxy the WebView goes through. */
    public static String getDefaultHost() {
        return ProxySetting.LOCAL_PROXY;
    }

    /** Port of the local proxy the WebView goes through. */
    public static int getDefaultPort() {
        return ProxySetting.LOCAL_PROXY_PORT;
    }
}
