/*
 * Decides which of three companion apps appear in the menu and builds the URLs that open them from
 * the SSG policy. The constructor checks each APP constant with isAppConfigured and adds SSD only
 * when two named packages have matching signatures. It then sorts the list by application name,
 * and hasEntries and isEnabled read that list. getApp and getAppFromLabel map a name or label back
 * to its constant. getApplicationUrl returns a fixed scheme for SSD and a URL built from the
 * policy for the others.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.securebrowserpro.Application_SSB;

public class MenuApps extends ContextWrapper {

    /**
     * The Constant SSF_NAME
     */
    public static final String SSF_NAME = "SecureFile";
    /**
     * The Constant SSD_NAME
     */
    public static final String SSD_NAME = "SecureDesktop";
    /**
     * The Constant SSM_NAME
     */
    public static final String SSM_NAME = "SecureMail";
    /**
     * The Constant SSD_SCHEME
     */
    public static final String SSD_SCHEME = "intent://SSD/";

    /**
     * Each constant carries a display name, an image file, a login path and a label; path is null
     * for SSD, whose URL does not use it.
     */
    public enum APP implements Parcelable {
        SSD(SSD_NAME, "qa_ssd.png", null, "qa-ssd"),
        SSM(SSM_NAME, "qa_ssm.png", "ssglogin.php", "qa-ssm"),
        SSF(SSF_NAME, "qa_ssf.png", "ssglogin", "qa-ssf");

        public String imageFileName;
        public String applicationName;
        public String path;
        public String label;

        APP(String n, String f, String p, String l) {
            setValues(n, f, p);
            this.label = l;
        }

        public final void setValues(String n, String f, String p) {
            this.applicationName = n;
            this.imageFileName = f;
            this.path = p;
        }

        public String toApplicationName() {
            return applicationName;
        }

        public String toImageFileName() {
            return imageFileName;
        }

        public String toPath() {
            return path;
        }

        public String toLabel() {
            return label;
        }

        // region implementation of Parcelable
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the ordinal and three fields only; label is not written, so it keeps the
            // value from the enum declaration.
            dest.writeInt(ordinal());
            dest.writeString(applicationName);
            dest.writeString(imageFileName);
            dest.writeString(path);
        }

        public static final Creator<APP> CREATOR = new Creator<APP>() {
            @Override
            public APP createFromParcel(Parcel in) {
                // Looks up the existing constant by ordinal and writes the received values into
                // it. Enum constants are shared, so every user of that constant in the process
                // sees the change. The values are read in the order they were written: name, image
                // file, path.
                APP app = APP.values()[in.readInt()];
                app.setValues(in.readString(), in.readString(), in.readString());
                return app;
            }

            @Override
            public APP[] newArray(int size) {
                return new APP[size];
            }
        };
        // endregion
    }

    public final List<APP> applications = new ArrayList<>();

    /**
     * @{@link APP}.toApplicationName() が一致する @{@link APP} を取得。
     *
     * @param name アプリケーション名
     * @return the @{@link APP}
     */
    public static APP getApp(String name) {
        // Matches applicationName exactly and case-sensitively, so SSM_NAME gives SSM; returns
        // null when nothing matches.
        String applicationName;
        for (APP app : APP.values()) {
            applicationName = app.toApplicationName();
            if (applicationName.compareTo(name) == 0) {
                return app;
            }
        }
        return null;
    }

    public static APP getAppFromLabel(final String label) {
        for (APP app : APP.values()) {
            // A label such as qa-ssm maps to SSM; no match returns null.
            if (app.toLabel().equals(label)) {
                return app;
            }
        }
        return null;
    }

    /**
     * アプリケーションのURLを取得。
     * Gets the application url.
     *
     * @param context 親コンテキスト
     * @param app     アプリケーション
     * @return アプリケーションURL
     */
    public static String getApplicationUrl(final Context context, final APP app) {
        // SSD needs no policy lookup and gets SSD_SCHEME without a login path.
        if (app == APP.SSD) {
            return SSD_SCHEME;
        }

        // The application context must be Application_SSB, which holds the current policy.
        SSGPolicy policy = ((Application_SSB) context.getApplicationContext()).getSSGPolicy();

        CommonSharedPreferences sharedPreferences = new CommonSharedPreferences(context);
        String host = SSGPolicyUtil.getSSXHost(policy, app.toApplicationName());
        StringBuilder builder = new StringBuilder(SSGPolicyUtil.getSSXProtocol(policy, app.toApplicationName()));
        builder.append("://").append(host).append(":")
                .append(SSGPolicyUtil.getSSXPort(policy, app.toApplicationName()))
                .append("/");

        String url = builder.toString();

        // The login path (ssglogin.php for SSM, ssglogin for SSF) is appended when either the
        // account or the password is stored non-null; with neither, the bare root URL is returned.
        if (null != sharedPreferences.getAccount() || null != sharedPreferences.getPassword()) {
            url += app.toPath();
        }

        return url;
    }

    /**
     * 対象アプリケーションが設定されているか否か.
     *
     * @param app チェックするアプリケーション
     * @return is configured app
     */
    public final boolean isAppConfigured(final Context context, final APP app) {
        // SSF and SSM need a non-empty protocol and host and a non-zero port. SSD needs only a
        // host and a port, since its URL is the fixed scheme. A null app counts as not configured.
        if (null == app) {
            return false;
        }
        switch (app) {
            case SSF:
                String s = SSGPolicyUtil.getSSFProtocol(context);
                String h = SSGPolicyUtil.getSSFHost(context);
                int p = SSGPolicyUtil.getSSFPort(context);
                if (h == null || h.isEmpty() || p == 0 || s == null || s.isEmpty()) {
                    return false;
                }
                break;
            case SSM:
                String type = SSGPolicyUtil.getSSMProtocol(context);
                String host = SSGPolicyUtil.getSSMHost(context);
                int port = SSGPolicyUtil.getSSMPort(context);
                if (host == null || host.isEmpty() || port == 0 || type == null || type.isEmpty()) {
                    return false;
                }
                break;
            case SSD:
                String ssdHost = SSGPolicyUtil.getSSDHost(context);
                int ssdPort = SSGPolicyUtil.getSSDPort(context);
                if (ssdHost == null || ssdHost.isEmpty() || ssdPort == 0) {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * メニューアプリケーションリスト.
     * リストをソートする。
     */
    public MenuApps(final Context context) {
        super(context);

        for (APP app : APP.values()) {
            // SSD is added only when checkSignatures returns SIGNATURE_MATCH. If either package is
            // not installed a different code comes back, so SSD is left out in that case too.
            if (isAppConfigured(context, app)) {
                if (app == APP.SSD) {
                    PackageManager pm = getPackageManager();

                    if (pm.checkSignatures("jp.co.zensavia.securebrowserpro",
                            "jp.co.zensavia.securedesktop.client") == PackageManager.SIGNATURE_MATCH) {
                        applications.add(app);
                    }
                } else {
                    applications.add(app);
                }
            }
        }

        if (!applications.isEmpty()) {
            // Sorts by applicationName with String.compareTo; with the current constants the order
            // is SSD, SSF, SSM.
            Collections.sort(applications, new Comparator<APP>() {
                @Override
                public int compare(APP o1, APP o2) {
                    return o1.toApplicationName().compareTo(o2.toApplicationName());
                }
            });
        }
    }

    public List<APP> getApplications() {
        // Returns the list itself, so changes made by a caller change what hasEntries and
        // isEnabled report.
        return applications;
    }

    /**
     * 有効なアプリケーションが存在するか否か.
     *
     * @return boolean 存在するか否か
     */
    public boolean hasEntries() {
        return !applications.isEmpty();
    }

    /**
     * 有効になっているアプリケーションか否か.
     *
     * @param app チェックするアプリケーション
     * @return boolean 有効か否か
     */
    public boolean isEnabled(final APP app) {
        // Compares enum constants, so only apps that passed the constructor's checks count as
        // enabled.
        return applications.contains(app);
    }
}
