package jp.co.zensavia.common.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.ssg.SSGInfoItem;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;

/**
 * One connection (access point) to an SSG: a name, a generated uid that identifies it, and the
 * {@link SettingData} learnt from the server and the login. Stored as JSON by
 * AccessPointSharedPreferences and passed between screens as a Parcelable.
 */
public class AccessPoint implements Parcelable, Cloneable {
    public String uId;
    public int id;
    public String name;
    public SettingData data;
    /** true after one successful connection with this access point */
    public boolean connected;
    /** created from a VIEW intent and not saved yet */
    public boolean fromIntent;
    /** null: personal info is not synced, false: the last sync failed, true: synced */
    public Boolean syncPersonalInfo;
    public boolean personalInfoUploaded;
    public boolean useOnlyDefaultQuickAccess;
    /** host name of the SSG this access point is connected to */
    public String ssgHostName;

    /** Used by Gson, which then fills every field from the JSON. */
    private AccessPoint() {
        this.uId = UUID.randomUUID().toString();
        this.name = "";
    }

    public AccessPoint(Context context) {
        this();
        if (context != null) {
            AccessPointSharedPreferences preferences = new AccessPointSharedPreferences(context);
            this.id = preferences.getCount() == 0 ? 0 : preferences.getMaxId() + 1;
        }
    }

    public AccessPoint(Context context, String name, String server, int port) {
        this(context);
        setName(name);
        setSettingData(server, port);
    }

    public AccessPoint(Parcel in) {
        this.uId = in.readString();
        this.id = in.readInt();
        this.name = in.readString();
        this.data = in.readParcelable(SettingData.class.getClassLoader());
        this.connected = in.readInt() != 0;
        this.fromIntent = in.readInt() != 0;
        int sync = in.readInt();
        this.syncPersonalInfo = (sync < 0) ? null : Boolean.valueOf(sync != 0);
        this.personalInfoUploaded = in.readInt() != 0;
        this.useOnlyDefaultQuickAccess = in.readInt() != 0;
        this.ssgHostName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uId);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeParcelable(data, flags);
        dest.writeInt(connected ? 1 : 0);
        dest.writeInt(fromIntent ? 1 : 0);
        dest.writeInt(syncPersonalInfo == null ? -1 : (syncPersonalInfo ? 1 : 0));
        dest.writeInt(personalInfoUploaded ? 1 : 0);
        dest.writeInt(useOnlyDefaultQuickAccess ? 1 : 0);
        dest.writeString(ssgHostName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AccessPoint> CREATOR = new Creator<AccessPoint>() {
        @Override
        public AccessPoint createFromParcel(Parcel source) {
            return new AccessPoint(source);
        }

        @Override
        public AccessPoint[] newArray(int size) {
            return new AccessPoint[size];
        }
    };

    /**
     * A copy with its own SettingData, so changes to the copy do not reach this object.
     */
    @Override
    public AccessPoint clone() {
        try {
            AccessPoint obj = (AccessPoint) super.clone();
            if (data != null) {
                obj.data = data.clone();
            }
            return obj;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Two access points are the same when their uids are. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AccessPoint)) return false;
        AccessPoint other = (AccessPoint) obj;
        return uId != null && uId.equals(other.uId);
    }

    @Override
    public int hashCode() {
        return uId == null ? 0 : uId.hashCode();
    }

    /** The name is what the connection list shows. */
    @Override
    public String toString() {
        return name;
    }

    public String getUId() {
        return uId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SettingData getData() {
        return data;
    }

    public void setSettingData(SettingData data) {
        this.data = data;
    }

    public void setSettingData(String server, int port) {
        SettingData settingData = new SettingData();
        settingData.setServer(server);
        settingData.setPort(port);
        this.data = settingData;
    }

    public boolean isFirstConnect() {
        return !connected;
    }

    public void setConnectedFlag(boolean connected) {
        this.connected = connected;
    }

    /**
     * Forgets what the connections have learnt about authentication (what the SSG asks for, the
     * user id and the certificate), so the next login starts as a first connection. Name, server,
     * port and the policies stay.
     */
    public void clearConnectedInfo() {
        this.connected = false;
        if (data != null) {
            data.needUserAuth = false;
            data.needCertificate = false;
            data.userId = null;
            data.certificate = null;
            data.certCN = null;
            data.certSerial = null;
            data.certNotAfter = null;
        }
    }

    public boolean isFromIntent() {
        return fromIntent;
    }

    public void setFromIntent(boolean fromIntent) {
        this.fromIntent = fromIntent;
    }

    public Boolean isSyncedPersonalInfo() {
        return syncPersonalInfo;
    }

    public void setSyncPersonalInfo(Boolean syncPersonalInfo) {
        this.syncPersonalInfo = syncPersonalInfo;
    }

    public boolean isPersonalInfoUploaded() {
        return personalInfoUploaded;
    }

    public void setPersonalInfoUploaded() {
        this.personalInfoUploaded = true;
    }

    public void clearPersonalInfoUploaded() {
        this.personalInfoUploaded = false;
    }

    public boolean isUseOnlyDefaultQuickAccess() {
        return useOnlyDefaultQuickAccess;
    }

    public void setUseOnlyDefaultQuickAccess() {
        this.useOnlyDefaultQuickAccess = true;
    }

    public void clearUseOnlyDefaultQuickAccess() {
        this.useOnlyDefaultQuickAccess = false;
    }

    public void setSSGHostName(String ssgHostName) {
        this.ssgHostName = ssgHostName;
    }

    /** true when a client certificate or a user id is kept for this access point */
    public boolean hasAuthInfo() {
        return data != null && (data.needCertificate() || hasUserID());
    }

    public boolean hasUserID() {
        return data != null && data.getUserId() != null;
    }

    /**
     * The settings of one access point: server, port, what the SSG asks for (user authentication,
     * client certificate), the saved user id and certificate, and the policies it sent.
     */
    public static class SettingData implements Parcelable, Cloneable {
        public String server;
        public int port;
        public String userId;
        /** alias of the client certificate in the KeyChain */
        public String certificate;
        public String certCN;
        public BigInteger certSerial;
        public Date certNotAfter;
        public boolean needUserAuth;
        public boolean needCertificate;
        public SSGPolicy ssgPolicy;
        public SSGPolicy userSSGPolicy;
        public SSGInfoItem ssgInfoItem;

        public SettingData() {
        }

        public SettingData(Parcel in) {
            server = in.readString();
            port = in.readInt();
            userId = in.readString();
            certificate = in.readString();
            certCN = in.readString();
            certSerial = (BigInteger) in.readSerializable();
            long notAfter = in.readLong();
            certNotAfter = (notAfter < 0) ? null : new Date(notAfter);
            needUserAuth = in.readInt() != 0;
            needCertificate = in.readInt() != 0;
            ssgPolicy = in.readParcelable(SSGPolicy.class.getClassLoader());
            userSSGPolicy = in.readParcelable(SSGPolicy.class.getClassLoader());
            ssgInfoItem = in.readParcelable(SSGInfoItem.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(server);
            dest.writeInt(port);
            dest.writeString(userId);
            dest.writeString(certificate);
            dest.writeString(certCN);
            dest.writeSerializable(certSerial);
            dest.writeLong(certNotAfter == null ? -1 : certNotAfter.getTime());
            dest.writeInt(needUserAuth ? 1 : 0);
            dest.writeInt(needCertificate ? 1 : 0);
            dest.writeParcelable(ssgPolicy, flags);
            dest.writeParcelable(userSSGPolicy, flags);
            dest.writeParcelable(ssgInfoItem, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SettingData> CREATOR = new Creator<SettingData>() {
            @Override
            public SettingData createFromParcel(Parcel source) {
                return new SettingData(source);
            }

            @Override
            public SettingData[] newArray(int size) {
                return new SettingData[size];
            }
        };

        @Override
        public SettingData clone() throws CloneNotSupportedException {
            SettingData obj = (SettingData) super.clone();
            if (certNotAfter != null) {
                obj.certNotAfter = (Date) certNotAfter.clone();
            }
            if (ssgPolicy != null) {
                obj.ssgPolicy = ssgPolicy.clone();
            }
            if (userSSGPolicy != null) {
                obj.userSSGPolicy = userSSGPolicy.clone();
            }
            if (ssgInfoItem != null) {
                obj.ssgInfoItem = new SSGInfoItem(ssgInfoItem.getHost(), ssgInfoItem.getPort());
            }
            return obj;
        }

        public String getServer() {
            return server;
        }

        public void setServer(String server) {
            this.server = server;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getCertificate() {
            return certificate;
        }

        public void setCertificate(String alias) {
            this.certificate = alias;
        }

        public String getCertCN() {
            return certCN;
        }

        public void setCertCN(String certCN) {
            this.certCN = certCN;
        }

        public BigInteger getCertSerial() {
            return certSerial;
        }

        public void setCertSerial(BigInteger certSerial) {
            this.certSerial = certSerial;
        }

        public void setCertNotAfter(Date certNotAfter) {
            this.certNotAfter = certNotAfter;
        }

        public String getCertNotAfterStr() {
            return certNotAfter == null ? null
                    : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(certNotAfter);
        }

        public boolean needUserAuth() {
            return needUserAuth;
        }

        public void setNeedUserAuth(boolean needUserAuth) {
            this.needUserAuth = needUserAuth;
        }

        public boolean needCertificate() {
            return needCertificate;
        }

        /**
         * @return true when the value changed, i.e. the SSG's authentication settings differ from
         * what this access point knew
         */
        public boolean setNeedCertificate(boolean needCertificate) {
            boolean changed = this.needCertificate != needCertificate;
            this.needCertificate = needCertificate;
            return changed;
        }

        /** The policy the SSG sent at login (the default policy). */
        public SSGPolicy getSSGPolicy() {
            return ssgPolicy;
        }

        public SSGPolicy getDefaultSSGPolicy() {
            return ssgPolicy;
        }

        public void setSSGPolicy(SSGPolicy ssgPolicy) {
            this.ssgPolicy = ssgPolicy;
        }

        /** The user's profile policy from the profile service, null when there is none. */
        public SSGPolicy getUserSSGPolicy() {
            return userSSGPolicy;
        }

        public void setUserSSGPolicy(SSGPolicy userSSGPolicy) {
            this.userSSGPolicy = userSSGPolicy;
        }

        public SSGInfoItem getSSGInfoItem() {
            return ssgInfoItem;
        }

        public void setSSGInfoItem(SSGInfoItem ssgInfoItem) {
            this.ssgInfoItem = ssgInfoItem;
        }

        /**
         * true when the client certificate expires within the policy's warning period (ssg-5,
         * days) or has expired.
         */
        public boolean isShowCertExpiredWarning() {
            if (!needCertificate || certNotAfter == null) {
                return false;
            }
            int limitDays = SSGPolicyUtil.getLimit_displayClientCertExpirationWarning(ssgPolicy);
            long limit = System.currentTimeMillis() + limitDays * 24L * 60L * 60L * 1000L;
            return certNotAfter.getTime() <= limit;
        }
    }
}
