/*
 * Reads settings out of SSGPolicy objects and turns them into plain booleans, ints, strings and
 * lists for the browser, lock, login and mail/file services. Most Context-taking helpers go
 * through getMergedPolicy, which takes the default policy and user policy of the access point that
 * Application_SSB currently holds and overlays the user policy on the default. The
 * SSGPolicy-taking helpers read one item from the policy given and return a fixed fallback when it
 * is null. isPolicyChanged and isExecForceLogout compare stored policies with the current ones to
 * decide on a forced logout. getConnectableTimeZoneInfo turns the SSG9 weekday bitmask and time
 * window into a login flag plus the next time that flag changes.
 */
package jp.co.zensavia.common.ssg;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.CommonBookmarkItem;
import jp.co.zensavia.common.utils.GsonUtils;
import jp.co.zensavia.common.utils.QuickAccessInitialItem;
import jp.co.zensavia.securebrowserpro.Application_SSB;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SSGのポリシーから使いやすいデータのみを抽出する
 * また、上位権保されるのデータの場合、現在の上位権を考慮して値を返す
 */

public class SSGPolicyUtil {
    /**
     * Shared instance returned in place of a missing policy by getUserPolicy2, getDefaultPolicy
     * and mergeSSGPolicy, so callers can read from it without a null check.
     */
    public static final SSGPolicy emptyPolicy = new SSGPolicy((byte[]) null);

    /**
     * Result type of getUploadSourceFolder, one constant per accepted BROWSER16 value.
     */
    public enum UploadSourceFolder {
        LOCAL_FOLDER, DOWNLOAD_FOLDER, LOCAL_AND_DOWNLOAD
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // BROWSER系
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public static final int LoginPage_Portal = 0;
    public static final int LoginPage_NewTab = 1;

    public static final int NewTabPage_Blank = 0;
    public static final int NewTabPage_QuickAccess = 1;

    public static final int LOCK_WAY_PATTERN = 2;
    public static final int LOCK_WAY_SELECT = 3;
    public static final int LOCK_WAY_PASSWORD = 4;

    /**
     * The default of 10 is used only when no policy is given; otherwise the BROWSER5 value is
     * returned unchanged, whatever it is.
     */
    public static int getTimeout(SSGPolicy policy) {
        int ret = 10;
        if (null == policy) return ret;
        return policy.getPolicyInt(SSGPolicy.ITEM.BROWSER5);
    }

    public static boolean useCertCN_forAccountName(SSGPolicy policy) {
        if (null == policy) return false;
        return policy.getPolicyBoolean(SSGPolicy.ITEM.SSG3);
    }

    /**
     * Unlike most flags here, a null policy gives true, so input is shown when no policy is known.
     */
    public static boolean displayInputTrajectory(SSGPolicy policy) {
        if (null == policy) return true;
        return policy.getPolicyBoolean(SSGPolicy.ITEM.PASSCODE3);
    }

    public static boolean isLogout_policyChange(SSGPolicy policy) {
        if (null == policy) return false;
        return policy.getPolicyBoolean(SSGPolicy.ITEM.SSG6);
    }

    /**
     * A null policy gives true, so the warning stays on when no policy is known.
     */
    public static boolean showServerCertificateWarning(SSGPolicy policy) {
        if (null == policy) return true;
        return policy.getPolicyBoolean(SSGPolicy.ITEM.SSG1);
    }

    /**
     * No null fallback is needed because getMergedPolicy returns a policy object in every case.
     */
    public static List<QuickAccessInitialItem> getQuickAccessInitials(Context context) {
        return getMergedPolicy(context).getQuickAccessItems();
    }

    public static boolean isNotChange_accountName(SSGPolicy policy) {
        if (null == policy) return false;
        return policy.getPolicyBoolean(SSGPolicy.ITEM.SSG4);
    }

    public static int getLoginElapsedDays(SSGPolicy policy) {
        if (null == policy) return 0;
        return policy.getPolicyInt(SSGPolicy.ITEM.SSG7);
    }

    public static boolean requireComplexity(SSGPolicy policy) {
        if (null == policy) return false;
        return policy.getPolicyBoolean(SSGPolicy.ITEM.PASSCODE7);
    }

    /**
     * Also read by forceLockSetting and needForLock, which decide whether a lock method must be
     * set.
     */
    public static boolean isPasscodeLockEnabled(SSGPolicy policy) {
        if (null == policy) return false;
        return policy.getPolicyBoolean(SSGPolicy.ITEM.PASSCODE1);
    }

    /**
     * A null policy gives 1; the Context overload below has no fallback and always reads the
     * merged policy's PASSCODE2 value.
     */
    public static int getLockWay(SSGPolicy policy) {
        if (null == policy) return 1;
        return policy.getPolicyInt(SSGPolicy.ITEM.PASSCODE2);
    }

    public static int getLockWay(Context context) {
        return getMergedPolicy(context).getPolicyInt(SSGPolicy.ITEM.PASSCODE2);
    }

    /**
     * A null policy gives 10 failures; otherwise PASSCODE4 is returned unchanged.
     */
    public static int getFailureCountForcedLogout(SSGPolicy policy) {
        if (null == policy) return 10;
        return policy.getPolicyInt(SSGPolicy.ITEM.PASSCODE4);
    }

    public static int getPassCodeMinimumLength(SSGPolicy policy) {
        if (null == policy) return 0;
        return policy.getPolicyInt(SSGPolicy.ITEM.PASSCODE6);
    }

    /**
     * A null policy gives 30; otherwise SSG5 is returned unchanged.
     */
    public static int getLimit_displayClientCertExpirationWarning(SSGPolicy policy) {
        if (null == policy) return 30;
        return policy.getPolicyInt(SSGPolicy.ITEM.SSG5);
    }

    /**
     * A service counts as enabled only when getPolicyItemValue finds an enabled entry with a
     * nonzero port, because 0 also means no matching entry.
     */
    public static boolean isEnableProfileService(SSGPolicy policy) {
        return 0 != getProfileServicePort(policy);
    }

    public static boolean isEnableUserinfoService(Context context) {
        return getUserinfoServicePort(context) != 0;
    }

    public static int getProfileServicePort(SSGPolicy policy) {
        return getPolicyItemValue(policy, "profile-service");
    }

    public static int getUserinfoServicePort(Context context) {
        return getPolicyItemValue(getMergedPolicy(context), "userinfo-service");
    }

    /**
     * Walks the policy's API info list in order and returns the port of the first entry whose
     * getName2 matches name ignoring case and which is enabled. Disabled entries are skipped, so a
     * later enabled duplicate can still match. A null list or no match gives 0. The policy is
     * dereferenced without a check, so callers pass a non-null one; the Context helpers do this
     * through getMergedPolicy.
     */
    public static int getPolicyItemValue(SSGPolicy policy, String name) {
        List<SSGPolicy.ApiInfoItem> list = policy.getApiInfoList();
        if (null != list) {
            for (SSGPolicy.ApiInfoItem item : list) {
                if (item.getName2().equalsIgnoreCase(name) && item.isEnable()) {
                    return item.getPort();
                }
            }
        }
        return 0;
    }

    public static String getPortalAddress(SSGPolicy policy) {
        if (null == policy) return null;
        return policy.getPortalAddress();
    }

    public static UploadSourceFolder getUploadSourceFolder(Context context) {
        // BROWSER16 is read from the merged policy, so a user policy that carries a policy section
        // takes precedence over the default one.
        int type = getMergedPolicy(context).getPolicyInt(SSGPolicy.ITEM.BROWSER16);
        switch (type) {
            // The default label sits on the same branch as 0x01, so 0 and any unknown value fall
            // back to LOCAL_FOLDER.
            default:
            case 0x01:  // ローカルフォルダ
                return UploadSourceFolder.LOCAL_FOLDER;
            case 0x02:  // Download フォルダ
                return UploadSourceFolder.DOWNLOAD_FOLDER;
            case 0x03:  // 全て
                return UploadSourceFolder.LOCAL_AND_DOWNLOAD;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // API系
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public static String getSSXProtocol(SSGPolicy policy, String key) {
        // The key picks the entry to read; the Context helpers below pass either "SecureMail" or
        // "SecureFile".
        if (null == policy) return null;
        return policy.getSsdProtocolFor(key);
    }

    public static String getSSXHost(SSGPolicy policy, String key) {
        if (null == policy) return null;
        return policy.getSsdHostFor(key);
    }

    public static int getSSXPort(SSGPolicy policy, String key) {
        if (null == policy) return 0;
        return policy.getSsdPortFor(key);
    }

    /**
     * SecureMail endpoint parts, each read separately from a newly merged policy.
     */
    public static String getSSMProtocol(Context context) {
        return getSSXProtocol(getMergedPolicy(context), "SecureMail");
    }

    public static String getSSMHost(Context context) {
        return getSSXHost(getMergedPolicy(context), "SecureMail");
    }

    public static int getSSMPort(Context context) {
        return getSSXPort(getMergedPolicy(context), "SecureMail");
    }

    /**
     * SecureFile endpoint parts, read the same way as the SecureMail ones with the other key.
     */
    public static String getSSFProtocol(Context context) {
        return getSSXProtocol(getMergedPolicy(context), "SecureFile");
    }

    public static String getSSFHost(Context context) {
        return getSSXHost(getMergedPolicy(context), "SecureFile");
    }

    public static int getSSFPort(Context context) {
        return getSSXPort(getMergedPolicy(context), "SecureFile");
    }

    /**
     * Unlike getSSMHost and getSSFHost, no service key is used; the host comes straight from the
     * merged policy.
     */
    public static String getSSDHost(Context context) {
        return getMergedPolicy(context).getSSDHost();
    }

    public static int getSSDPort(Context context) {
        return getMergedPolicy(context).getSSDPort();
    }

    public static String getSSGHostName(Context context) {
        // The hostname is read only when the application object is Application_SSB, which holds
        // the connected access point; any other application gives null.
        if (context.getApplicationContext() instanceof Application_SSB) {
            return getMergedPolicy(context).getHostname();
        }
        return null;
    }

    public static String getMarsServerAddress(Context context) {
        // Scheme and port come from CommonSharedPreferences, while the host comes from the merged
        // policy.
        CommonSharedPreferences pref = new CommonSharedPreferences(context);
        String address = pref.useTLS() ? "https://" : "http://";
        int port = pref.getMarsPort();

        String host = getMergedPolicy(context).getHostname();
        // With no hostname in the merged policy, the loopback host is used so the address is still
        // well formed.
        if (host == null) {
            host = "127.0.0.1";
        }

        address += host;

        if (port >= 1 && port <= 65535) {
            address += ":" + port;
        }

        return address;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // ここからエントリ
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public static SSGPolicy getUserPolicy2(Context context) {
        // Starts from emptyPolicy so that a null context, a different application class or a
        // missing link in the chain all return that shared instance.
        SSGPolicy ret = emptyPolicy;

        if (context == null) return ret;

        if (context.getApplicationContext() instanceof Application_SSB) {
            final AccessPoint ap =
                    ((Application_SSB) context.getApplicationContext()).getConnectedAccessPoint();
            // Each link of the access point, its data and the user policy is checked, so only a
            // stored user policy replaces emptyPolicy.
            if (ap != null && ap.getData() != null && ap.getData().getUserSSGPolicy() != null) {
                ret = ap.getData().getUserSSGPolicy();
            }
        }
        return ret;
    }

    @NonNull
    public static SSGPolicy getDefaultPolicy(Context context) {
        SSGPolicy ret = emptyPolicy;

        if (context == null) return ret;

        if (context.getApplicationContext() instanceof Application_SSB) {
            final AccessPoint ap =
                    ((Application_SSB) context.getApplicationContext()).getConnectedAccessPoint();
            // Unlike getUserPolicy2, the stored default is returned as is, even when it is null;
            // mergeSSGPolicy accepts a null base and then returns the user policy.
            if (ap != null && ap.getData() != null) {
                ret = ap.getData().getDefaultSSGPolicy();
            }
        }
        return ret;
    }

    @NonNull
    public static SSGPolicy getMergedPolicy(Context context) {
        // The default policy is the base and the user policy overlays it; see mergeSSGPolicy for
        // which sections win.
        return mergeSSGPolicy(getDefaultPolicy(context), getUserPolicy2(context));
    }

    public static boolean isPolicyChanged(Context context, SSGPolicy lastPolicy) {
        boolean ret = false;
        // The user policy's policy section decides what is compared. Without that section, the
        // last-update value of the default policy is compared. With it, the profile last-update
        // value of the user policy is compared. A missing value on either side that is checked
        // gives false. lastPolicy is dereferenced, so callers pass a non-null one.
        SSGPolicy defaultPolicy = getDefaultPolicy(context);
        SSGPolicy userPolicy = getUserPolicy2(context);
        if (null == userPolicy.getPolicy()) {
            // With no policy section in either the user or the default policy, there is nothing to
            // compare, so no change is reported.
            if (null == defaultPolicy.getPolicy()) return ret;

            if (null == lastPolicy.getLastUpdatePolicy()) return ret;
            ret = !lastPolicy.getLastUpdatePolicy().equals(defaultPolicy.getLastUpdatePolicy());
        } else {
            // A stored policy without a profile last-update value gives false.
            if (null == lastPolicy.getProfileLastUpdate()) return ret;
            ret = !lastPolicy.getProfileLastUpdate().equals(userPolicy.getProfileLastUpdate());
        }
        return ret;
    }

    /**
     * 現在の情報に基づいて強制ログアウトすべき場合にtrueを返す。
     * <UL>
     * <li>ユーザポリシーがあるユーザがログイン中で、そのユーザのポリシーがSSG6が1の
     * とき、過去のポリシーと比較して差分があればtrue</li>
     * <li>ユーザポリシーがないユーザがログイン中で、ログイン用ポリシーがSSG6が1の
     * とき、過去のポリシーと比較して差分があればtrue</li>
     * <li>過去のポリシーがないとき、現在のポリシーがSSG6が1ならばtrue</li>
     * </UL>
     *
     * @param context         コンテキスト
     * @param lastPolicy      ユーザポリシーがない場合に比較する過去のポリシーデータ
     * @param lastLoginPolicy ユーザポリシーがある場合に比較する過去のポリシーデータ
     * @return 強制ログアウトすべき場合にtrue
     */
    public static boolean isExecForceLogout(Context context, SSGPolicy lastPolicy, SSGPolicy lastLoginPolicy) {
        boolean ret;
        // Which stored policy is used depends on whether the current user policy has a policy
        // section: lastPolicy when it has none, lastLoginPolicy when it has one.
        SSGPolicy userPolicy = getUserPolicy2(context);
        if (null == userPolicy.getPolicy()) {
            if (lastPolicy != null && lastPolicy.getPolicy() != null) {
                // The SSG6 flag is read from the stored policy, not from the current one, and a
                // change is looked for only when that flag is set.
                ret = isLogout_policyChange(lastPolicy) && isPolicyChanged(context, lastPolicy);
            } else {
                // With no usable stored policy, the current default policy's SSG6 flag alone
                // decides.
                ret = isLogout_policyChange(getDefaultPolicy(context));
            }
        } else {
            if (lastLoginPolicy != null && lastLoginPolicy.getPolicy() != null) {
                ret = isLogout_policyChange(lastLoginPolicy) && isPolicyChanged(context, lastLoginPolicy);
            } else {
                // Same as the branch above, but using the current user policy's SSG6 flag.
                ret = isLogout_policyChange(getUserPolicy2(context));
            }
        }
        return ret;
    }

    /**
     * A null policy gives false, so saving the account is off when no policy is known.
     */
    public static boolean allowSaveOfLoginAccount(SSGPolicy policy) {
        if (null == policy) return false;
        return policy.getPolicyBoolean(SSGPolicy.ITEM.SSG2);
    }

    /**
     * Context overloads from here on read the merged policy, while the SSGPolicy overloads with
     * the same names read only the policy passed in.
     */
    public static boolean autoLoginToSubCode(Context context) {
        return getMergedPolicy(context).getPolicyBoolean(SSGPolicy.ITEM.MARS1);
    }

    public static boolean allowUseOfPersonalBookmark(SSGPolicy policy) {
        if (null == policy) return false;
        return policy.getPolicyBoolean(SSGPolicy.ITEM.BROWSER13);
    }

    public static boolean allowEditOfQuickAccess(SSGPolicy policy) {
        if (null == policy) return false;
        return policy.getPolicyBoolean(SSGPolicy.ITEM.BROWSER14);
    }

    public static boolean allowUnlockUsingTouchID(Context context) {
        return getMergedPolicy(context).getPolicyBoolean(SSGPolicy.ITEM.PASSCODE5);
    }

    public static boolean openLinksOtherThenHTTP_inTheApp(Context context) {
        return getMergedPolicy(context).getPolicyBoolean(SSGPolicy.ITEM.BROWSER1);
    }

    public static boolean banPasteFromOtherApplication(Context context) {
        return getMergedPolicy(context).getPolicyBoolean(SSGPolicy.ITEM.BROWSER10);
    }

    public static boolean allowEditOfQuickAccess(Context context) {
        return getMergedPolicy(context).getPolicyBoolean(SSGPolicy.ITEM.BROWSER14);
    }

    public static boolean allowUseOfPersonalBookmark(Context context) {
        return getMergedPolicy(context).getPolicyBoolean(SSGPolicy.ITEM.BROWSER13);
    }

    public static int getPage_atLogin(Context context) {
        return getMergedPolicy(context).getPolicyInt(SSGPolicy.ITEM.BROWSER11);
    }

    public static int getPage_onNewTab(Context context) {
        return getMergedPolicy(context).getPolicyInt(SSGPolicy.ITEM.BROWSER12);
    }

    public static String getPortalAddress(Context context) {
        // The merged policy is read only when the application object is Application_SSB; otherwise
        // null is returned.
        String ret = null;
        if (context.getApplicationContext() instanceof Application_SSB) {
            return getMergedPolicy(context).getPortalAddress();
        }
        return ret;
    }

    public static String getSubCodeAddress(Context context) {
        // Appends a fixed path to getMarsServerAddress, so scheme, host and port follow that
        // method's rules.
        return getMarsServerAddress(context) + "/subcode";
    }

    public static boolean isReadonlyAddressBar(Context context) {
        return getMergedPolicy(context).getPolicyBoolean(SSGPolicy.ITEM.BROWSER21);
    }

    public static List<SSOParams> getPortalSites(Context context) {
        List<SSOParams> ret;
        // Portal sites are the merged policy's SSO parameters, so a user policy's portal section
        // replaces the default's.
        ret = getMergedPolicy(context).getSsoParams();
        return ret;
    }

    /**
     * Changes the policies passed in, not copies: both BROWSER13 and BROWSER14 are set false in
     * each non-null one. As a result, allowUseOfPersonalBookmark and allowEditOfQuickAccess return
     * false for them, which leaves only the quick access list. Either argument may be null and is
     * then skipped.
     */
    public static void setUseOnlyQuickAccess(SSGPolicy defaultPolicy, SSGPolicy userPolicy) {
        if (defaultPolicy != null) {
            defaultPolicy.setPolicyItemBoolean(SSGPolicy.ITEM.BROWSER13, false);
            defaultPolicy.setPolicyItemBoolean(SSGPolicy.ITEM.BROWSER14, false);
        }
        if (userPolicy != null) {
            userPolicy.setPolicyItemBoolean(SSGPolicy.ITEM.BROWSER13, false);
            userPolicy.setPolicyItemBoolean(SSGPolicy.ITEM.BROWSER14, false);
        }
    }

    /**
     * クイックアクセスセクションがあるかどうか
     *
     * @param context コンテキスト
     * @return trueならセクションあり
     */
    public static boolean containSection_QuickAccess(Context context) {
        // Looks at the merged policy, so a quick access section in either the default or the user
        // policy counts.
        return getMergedPolicy(context).hasSection(SSGPolicy.PolicySection.QUICK_ACCESS);
    }

    /**
     * ベースのポリシーに、別のポリシーのプロファイル情報と各セクションを上書きして合成する。
     *
     * @param lockData    ベースとなるポリシー
     * @param applyPolicy 上書きするポリシー
     * @return 合成されたポリシー
     */
    public static SSGPolicy mergeSSGPolicy(SSGPolicy lockData, SSGPolicy applyPolicy) {
        // The early returns run in order. Both null gives emptyPolicy, and one null gives the
        // other policy. A base without a JSON string gives the user policy, and a user policy
        // without one gives the base. A user policy with no profile info gives the base unchanged.
        // Only past all of these is a new object built, so in those cases the caller gets one of
        // the inputs itself.
        if (lockData == null && applyPolicy == null) {
            return emptyPolicy;
        }

        if (lockData == null) return applyPolicy;

        if (applyPolicy == null) return lockData;

        if (lockData.getJSONString() == null) return applyPolicy;

        if (applyPolicy.getJSONString() == null) return lockData;

        if (applyPolicy.getProfileInfo() == null) {
            return lockData;
        }

        // 合成処理
        SSGPolicy mergePolicy = new SSGPolicy(lockData.getJSONString());
        // The new policy is built from the base's JSON string, so the base object is not changed.
        // Profile info always comes from applyPolicy.
        mergePolicy.setProfileInfo(applyPolicy.getProfileInfo());


        if (applyPolicy.getPolicy() != null) {
            // The policy section is replaced as a whole, not item by item. Mars info is set from
            // the base after this step, so the merged policy carries the base's Mars info.
            mergePolicy.setPolicy(applyPolicy.getPolicy());
            mergePolicy.setMarsInfo(lockData.getMarsInfo());
        }
        // The bookmark, portal site, application and quick access sections each replace the base's
        // only when applyPolicy has them; any section it lacks stays as in the base.
        if (applyPolicy.getBookmark() != null) {
            mergePolicy.setBookmark(applyPolicy.getBookmark());
        }
        if (applyPolicy.getPortalSite() != null) {
            mergePolicy.setPortalSite(applyPolicy.getPortalSite());
        }
        if (applyPolicy.getApplication() != null) {
            mergePolicy.setApplication(applyPolicy.getApplication());
        }
        if (applyPolicy.getQuickAccess() != null) {
            mergePolicy.setQuickAccess(applyPolicy.getQuickAccess());
        }

        return mergePolicy;
    }

    /**
     * アカウント情報の保存を許可しないときは*****表示のみを許可する
     *
     * @param signInPolicy           ログインのポリシー
     * @param lastLoginAccountEmpty 最終ログインアカウント名が空かどうか
     * @return trueならば*****表示を許可
     */
    public static boolean displayNextTimeUseAccount_atLogin(SSGPolicy signInPolicy,
                                                            boolean lastLoginAccountEmpty) {
        // Off whenever saving the login account is not allowed. When it is allowed, the last
        // account is empty and the certificate CN is used as the account name, the result becomes
        // the opposite of the SSG4 "no change" flag.
        boolean enabled = allowSaveOfLoginAccount(signInPolicy);

        if (enabled && lastLoginAccountEmpty
                && useCertCN_forAccountName(signInPolicy)) {
            enabled = !isNotChange_accountName(signInPolicy);
        }

        return enabled;
    }

    // 接続可能時間帯に該当するか
    public static class ConnectableTimeZoneInfo {
        // ログイン可能flag
        public boolean isLogin;

        // 次回から接続可能になる時間
        // ログイン可能であれば、ログイン可能な終了時刻、
        // ログイン可能時間帯以外の場合は次回ログイン可能時刻
        public Date connectableDate;

        /**
         * Returns a clone, so a caller changing the Date it gets does not change the stored field;
         * a null field gives null.
         */
        public Date getConnectableDate() {
            return connectableDate == null ? null : (Date) connectableDate.clone();
        }


    }

    /**
     * Returns null when there is no policy or SSG9 item, when the item is ignored, or when reading
     * or parsing fails. Otherwise isLogin tells whether login is allowed now. connectableDate is
     * the end of the current window when login is allowed, or the next start when it is not.
     */
    static public ConnectableTimeZoneInfo getConnectableTimeZoneInfo(SSGPolicy policy) {
        ConnectableTimeZoneInfo connInfo = null;
        // The do/while(false) block lets each check break straight to the single return, leaving
        // connInfo null.
        do {
            if (policy == null) {
                break;
            }
            JSONObject ssg9 = policy.getPolicyObject(SSGPolicy.ITEM.SSG9);
            if (ssg9 == null) {
                break;
            }

            // 曜日ごとのビット値
            Map<Integer, Integer> dayParam = new HashMap<Integer, Integer>(){{
                // Each Calendar weekday maps to one bit, Sunday 1 through Saturday 64, so the SSG9
                // day value is a bitmask. For example, 62 means Monday to Friday and 127 means
                // every day.
                put(Calendar.SUNDAY, 1);
                put(Calendar.MONDAY, 2);
                put(Calendar.TUESDAY, 4);
                put(Calendar.WEDNESDAY, 8);
                put(Calendar.THURSDAY, 16);
                put(Calendar.FRIDAY, 32);
                put(Calendar.SATURDAY, 64);
            }};


            try {
                Date curDate = new Date();

                int ssg9Days = ssg9.getInt(SSGPolicy.ExpiryType.DAYS.getValue());
                String ssg9StartTime = ssg9.getString(SSGPolicy.ExpiryType.TIME_BEFORE.getValue());
                String ssg9EndTime = ssg9.getString(SSGPolicy.ExpiryType.TIME_AFTER.getValue());
                // A day mask of 0 or above 128, or a missing time, is ignored. Every day (127)
                // with equal start and end times is ignored too, because it has no limit to
                // report.
                if (ssg9Days == 0 || ssg9Days > 128
                        || ssg9StartTime == null || ssg9EndTime == null
                        || (ssg9Days == 127 && ssg9StartTime.equals(ssg9EndTime))) {
                    SSBLog.d("ignore ConnTZ info");
                    break;
                }


                // Both times are parsed onto today's date with minute precision. For example,
                // "09:00" and "18:00" become today at 09:00 and at 18:00, with seconds set to
                // zero.
                SimpleDateFormat sdfDt = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                String curDateText = sdfDt.format(curDate);

                SimpleDateFormat sdfDtm = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                Date startDate = sdfDtm.parse(String.format("%s %s", curDateText, ssg9StartTime));
                Date endDate = sdfDtm.parse(String.format("%s %s", curDateText, ssg9EndTime));

                Calendar cal = Calendar.getInstance();
                cal.setTime(curDate);

                // Today's bit in the mask; it decides whether today is an allowed day at all.
                int targetDay = dayParam.get(cal.get(Calendar.DAY_OF_WEEK));

                // connInfo is created only after all JSON reads and parsing have succeeded, so an
                // exception leaves the result null.
                connInfo = new ConnectableTimeZoneInfo();

                // 次回ログイン可能時刻を取得
                if ((ssg9Days & targetDay) == 0) {
                    // ログイン不可日
                    connInfo.isLogin = false;
                } else {
                    // ログイン可能日
                    connInfo.isLogin = true;

                    // 開始時刻、終了時刻が同一の場合
                    if (startDate.equals(endDate)) {
                        // ログイン可能終了時刻は次に一致する未来時刻
                        Calendar baseCal = Calendar.getInstance();
                        // Equal start and end times mean allowed days are open all day. The window
                        // end is midnight of the first day after today whose bit is not set.
                        baseCal.setTime(startDate);

                        baseCal.set(Calendar.HOUR_OF_DAY, 0);
                        baseCal.set(Calendar.MINUTE, 0);

                        startDate = baseCal.getTime();

                        baseCal.setTime(endDate);
                        baseCal.set(Calendar.HOUR_OF_DAY, 0);
                        baseCal.set(Calendar.MINUTE, 0);
                        baseCal.add(Calendar.DAY_OF_MONTH, 1);
                        // Example: Monday to Friday (62), 09:00 for both times, today Wednesday.
                        // The loop starts at Thursday 00:00, Thursday and Friday are set, and
                        // Saturday is not, so the end is Saturday 00:00. At most seven days are
                        // added.
                        for (int i = 0; i < 7; i++) {
                            int fcDay = dayParam.get(baseCal.get(Calendar.DAY_OF_WEEK));
                            if ((ssg9Days & fcDay) != 0) {
                                baseCal.add(Calendar.DAY_OF_MONTH, 1);
                            } else {
                                break;
                            }
                        }
                        // isLogin stays true on this path, so the rejection block below is
                        // skipped.
                        connInfo.connectableDate = baseCal.getTime();

                    } else {
                        // startDate と endDate の大小関係をチェック
                        if (startDate.after(endDate)) {
                            // startDate > endDate
                            Calendar baseCal = Calendar.getInstance();
                            // A start later than the end means the window spans midnight, for
                            // example 22:00 to 06:00. This calendar is today at 00:00; seconds are
                            // taken from now.
                            baseCal.set(Calendar.HOUR_OF_DAY, 0);
                            baseCal.set(Calendar.MINUTE, 0);

                            // Now lies between today's midnight and the end time, for example
                            // 03:00 with a 06:00 end. The window that holds now began yesterday at
                            // the start time.
                            if (baseCal.getTime().before(curDate) && (curDate.before(endDate))) {
                                // now > 00:00
                                // start <= 23:59
                                // 当日朝度の時刻で境界をまたぐ場合

                                baseCal.setTime(startDate);
                                // The start moves back one day, and yesterday's bit decides
                                // whether login is allowed. For example, Monday 03:00 with Monday
                                // to Friday set checks Sunday, which is not set, so login is
                                // refused.
                                baseCal.add(Calendar.DAY_OF_MONTH, -1);
                                startDate = baseCal.getTime();

                                int sodFromToday = dayParam.get(baseCal.get(Calendar.DAY_OF_WEEK));

                                if ((ssg9Days & sodFromToday) != 0) {
                                    // ログイン可能日
                                } else {
                                    connInfo.isLogin = false;
                                }
                            } else {
                                // (startDate > now) or (end >= now) の境界をまたぐ確率が高い場合
                                baseCal.setTime(endDate);
                                // Now is at or after today's end time, so the window that can hold
                                // now ends tomorrow at the end time. For example, Wednesday 23:00
                                // with 22:00 to 06:00 gives an end of Thursday 06:00.
                                baseCal.add(Calendar.DAY_OF_MONTH, 1);
                                int eodFromToday = dayParam.get(baseCal.get(Calendar.DAY_OF_WEEK));
                                if ((ssg9Days & eodFromToday) != 0){
                                    // ログイン可能日
                                } else {
                                    // If tomorrow is not allowed, the window is cut at midnight.
                                    // For example, Friday 23:00 with Monday to Friday set gives an
                                    // end of Saturday 00:00.
                                    baseCal.set(Calendar.HOUR_OF_DAY, 0);
                                    baseCal.set(Calendar.MINUTE, 0);
                                }
                                endDate = baseCal.getTime();
                            }
                        }

                        // ログイン可否判定
                        if (connInfo.isLogin) {
                            // Both comparisons are strict, so a time exactly at the start or the
                            // end counts as outside the window.
                            if (curDate.after(startDate) && curDate.before(endDate)) {
                                connInfo.connectableDate = endDate;
                            } else {
                                connInfo.isLogin = false;
                            }
                        }
                    }
                }

                // 接続が拒否されている場合
                if (!connInfo.isLogin) {
                    // On an allowed day before the start time, the next chance is today's start.
                    // For example, 08:00 with a 09:00 to 18:00 window gives today at 09:00.
                    if ((ssg9Days & targetDay) != 0 && curDate.before(startDate)) {
                        // 有効日の開始時刻前
                        connInfo.connectableDate = startDate;
                    } else {
                        // 有効日の終了時刻後
                        Calendar baseCal = Calendar.getInstance();
                        // Otherwise the search starts from startDate, which on the overnight path
                        // may already be yesterday's. For example, Monday 03:00 with the start
                        // moved back to Sunday 22:00 gives Monday 22:00 after one step.
                        baseCal.setTime(startDate);
                        // 開始時刻より後になることは決まっているので遅延さえる
                        for (int i = 0; i < 7; i++) {
                            // The first day stepped to whose bit is set is used at the start time.
                            // If no bit is set, the loop ends after seven days and that date is
                            // used.
                            baseCal.add(Calendar.DAY_OF_MONTH, 1);
                            int futureDay = dayParam.get(baseCal.get(Calendar.DAY_OF_WEEK));
                            if ((ssg9Days & futureDay) != 0) {
                                break;
                            }
                        }
                        connInfo.connectableDate = baseCal.getTime();
                    }
                }
            } catch (JSONException | ParseException e) {
                // Any JSON or parse failure happens before connInfo is created, so the method then
                // returns null.
                SSBLog.d(e);
            }
        } while (false);
        return connInfo;
    }

    /**
     * Copies a bookmark section into the policies stored on the connected access point and hands
     * that access point back to Application_SSB. The stored user policy is updated when it already
     * has bookmarks; otherwise the stored default is. Returns false when the matching policy
     * passed in has no bookmarks, and also when the application is not Application_SSB.
     */
    public static boolean updateCommonBookmark(Context context, SSGPolicy defaultPolicy, SSGPolicy userPolicy) {
        boolean ret = false;
        if (context.getApplicationContext() instanceof Application_SSB) {
            final AccessPoint ap =
                    ((Application_SSB) context.getApplicationContext()).getConnectedAccessPoint();
            final AccessPoint.SettingData data = ap.getData();
            if (data.getUserSSGPolicy() != null && data.getUserSSGPolicy().getBookmark() != null) {
                if (userPolicy == null || userPolicy.getBookmark() == null)
                    return false;

                // The stored policy object is changed in place and then set back, so it is updated
                // whether or not getData returns a copy.
                SSGPolicy policy = data.getUserSSGPolicy();
                policy.setBookmark(userPolicy.getBookmark());
                data.setUserSSGPolicy(policy);
            } else {
                if (defaultPolicy == null || defaultPolicy.getBookmark() == null)
                    return false;

                SSGPolicy policy = data.getDefaultSSGPolicy();
                policy.setBookmark(defaultPolicy.getBookmark());
                data.setSSGPolicy(policy);
            }

            ((Application_SSB) context.getApplicationContext()).setConnectedAccessPoint(ap);

            ret = true;
        }
        return ret;
    }

    public static List<CommonBookmarkItem> getCommonBookmarkItems(Context con) {
        // Reads bookmarks from the merged policy, so a user bookmark section replaces the
        // default's as a whole.
        SSGPolicy policy = getMergedPolicy(con);

        List<CommonBookmarkItem> ret = new ArrayList<>();
        // No bookmark section, or bookmark JSON that cannot be read, gives an empty list, not
        // null.
        if (policy.getBookmark() == null) return ret;
        try {
            JSONObject json = new JSONObject(policy.getBookmark());
            // Only the "item" array is passed to Gson and turned into CommonBookmarkItem objects;
            // other fields of the bookmark JSON are ignored.
            String itemJsonObj = json.getJSONArray("item").toString();
            ret = GsonUtils.getObjectFromJson(itemJsonObj, new TypeToken<List<CommonBookmarkItem>>(){}.getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * BROWSER7 true means uploads are banned, so this flag reads the opposite way from the allow
     * flags below.
     */
    static public boolean banFileUpload(Context con) {
        return getMergedPolicy(con).getPolicyBoolean(SSGPolicy.ITEM.BROWSER7);
    }

    static public boolean allowDisplayOfPopupWindow(Context con) {
        return getMergedPolicy(con).getPolicyBoolean(SSGPolicy.ITEM.BROWSER8);  // true : 許可, false : 禁止
    }

    static public boolean allowOpenOfDocuworks(Context con) {
        return getMergedPolicy(con).getPolicyBoolean(SSGPolicy.ITEM.BROWSER15);  // true : 許可, false : 禁止
    }

    /**
     * A null policy gives true. Otherwise the result depends only on bit 0x08 of SSG10, and any
     * other bits are ignored.
     */
    static public boolean canLoginOS(SSGPolicy policy) {
        boolean ret = true;
        if (policy != null) {
            int ssg10Bits = policy.getPolicyInt(SSGPolicy.ITEM.SSG10);
            if ((ssg10Bits & 0x08) == 0) {   // OS連動接続可能
                ret = false;
            }
        }
        return ret;
    }

    public static boolean forceLockSetting(Context context) {
        // Same value as isPasscodeLockEnabled on the merged policy.
        SSGPolicy policy = getMergedPolicy(context);
        boolean isLockMode = isPasscodeLockEnabled(policy);
        return isLockMode;
    }

    // true     ロックパスワードの設定が必要
    // false    ロックパスワードの設定が不要
    public static boolean needForLock(Context context) {
        // Uses the merged policy as the lock policy for the two-argument overload.
        SSGPolicy policy = SSGPolicyUtil.getMergedPolicy(context);
        return SSGPolicyUtil.needForLock(context, policy);
    }

    /**
     * A lock method must be set only when the given policy turns on the passcode lock and
     * LockSharedPreferences still holds LOCK_WAY.NONE; a null policy gives false.
     */
    public static boolean needForLock(Context context, SSGPolicy lockPolicyData) {
        // ポリシーでロックが必須で、まだロック方法が設定されていない場合
        return SSGPolicyUtil.isPasscodeLockEnabled(lockPolicyData)
                && new LockSharedPreferences(context).getLockWay() == LockSharedPreferences.LOCK_WAY.NONE;
    }

    /**
     * Same check as the SSGPolicy overload, but on the merged policy, so a user policy's API info
     * takes part.
     */
    public static boolean isEnableProfileService(Context context) {
        return getProfileServicePort(context) != 0;
    }

    public static int getProfileServicePort(Context context) {
        return getPolicyItemValue(getMergedPolicy(context), "profile-service");
    }

}
