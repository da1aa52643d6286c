/*
 * Carries the outcome of one SSG proxy connection: the socket error and whether the login should
 * be saved. Once fillData has run, it also holds the account, extra data, port and TLS flag, plus
 * a private copy of the access point settings with the policy applied.
 */
package jp.co.zensavia.common.utils;

import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.ssg.SSGSocket.SSG_SOCKET_ERROR;

public class SSGProxyConnectResult {
    public final SSG_SOCKET_ERROR ssgSocketError;
    public boolean dataLoaded = false;

    public String userAccount = null;
    public String password = null;
    public String extraData = null;
    public int marsPort = 0;
    public boolean marsTls = false;
    public AccessPoint.SettingData accessPointSettingData = null;

    public final boolean needSave;

    public SSGProxyConnectResult(SSG_SOCKET_ERROR err, boolean isReconnect, boolean isLoginRequired) {
        ssgSocketError = err;
        // Only a first login needs saving: isReconnect false with isLoginRequired true gives true,
        // and any reconnect gives false.
        needSave = !isReconnect && isLoginRequired;
    }

    /**
     * Works on a clone so later edits to the connection's settings do not reach this result; if
     * cloning fails, the copy is null.
     */
    public final void cloneSettingData(AccessPoint.SettingData data) {
        if (data == null) {
            return;
        }

        try {
            accessPointSettingData = data.clone();
        }
        catch (CloneNotSupportedException exception) {
            exception.printStackTrace();
            accessPointSettingData = null;
        }
    }

    public void fillData(String _userAccount, String _password, byte [] _extraData, int _marsPort, boolean _marsTls, AccessPoint.SettingData _settingData) {
        userAccount = _userAccount;
        password = _password;
        // The bytes are decoded with the platform default charset, while the policy below is built
        // from the raw bytes.
        extraData = (_extraData != null) ? new String(_extraData) : null;
        marsPort = _marsPort;
        marsTls = _marsTls;

        cloneSettingData(_settingData);
        if (accessPointSettingData != null) {
            SSGPolicy policy = new SSGPolicy(_extraData);
            accessPointSettingData.setSSGPolicy(policy);

            // When the policy forbids saving the login account, the user id is removed from the
            // copy only.
            if (!SSGPolicyUtil.allowSaveOfLoginAccount(accessPointSettingData.getDefaultSSGPolicy())) {
                accessPointSettingData.setUserId(null);
            }
        }
        // Set even when the settings copy failed, so hasData means only that fillData ran.
        dataLoaded = true;
    }

    public boolean hasData() {
        return dataLoaded;
    }

    public SSG_SOCKET_ERROR getSsgSocketError() {
        return ssgSocketError;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getPassword() {
        return password;
    }

    public String getExtraData() {
        return extraData;
    }

    public int getMarsPort() {
        return marsPort;
    }

    public boolean getMarsTls() {
        return marsTls;
    }

    public AccessPoint.SettingData getAccessPointSettingData() {
        return accessPointSettingData;
    }

    public boolean needToSave() {
        return needSave;
    }
}
