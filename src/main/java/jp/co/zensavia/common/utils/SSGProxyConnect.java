/*
 * Runs one connection attempt through an SSG proxy and packs the outcome into an
 * SSGProxyConnectResult. sendRequest keeps its connection info in a field for the duration of the
 * call so that cancelConnect can reach the proxy, then clears it before returning. Along the way
 * it copies the server certificate's CN, serial and expiry into the access point settings and
 * applies the policy. It connects only when there is no policy error and a login is required.
 */
package jp.co.zensavia.common.utils;

import java.security.cert.X509Certificate;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.ssg.SSGInfoItem;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGSocket.SSG_SOCKET_ERROR;

public class SSGProxyConnect {
    public SSGProxyConnectionInfo connectionInfo;

    public SSGProxyConnect() {
        connectionInfo = null;
    }

    public void cancelConnect() {
        // Reads the field once so that the null check and the cancel call use the same object,
        // even if sendRequest clears the field in between.
        final SSGProxyConnectionInfo info = connectionInfo;
        if (info != null) {
            SSBLog.d();
            info.proxy.connect_cancel();
        }
    }

    public final AccessPoint.SettingData fillCertificateInfo(
            AccessPoint.SettingData access,
            X509Certificate[] certs
    ) {
        if (certs == null || certs.length == 0) {
            return access;
        }
        // Only the first certificate is read. The subject is split on commas and equals signs, so
        // "CN=host,O=Org" yields "host"; the CN is written only when found and non-empty, while
        // serial and expiry are set whenever a certificate exists.
        final X509Certificate cert  =  certs[0];
        String cno       = null;
        final String   subject = cert.getSubjectX500Principal().getName();
        for (final String v : subject.split(",")) {
            final String[] pair = v.split("=");
            if (pair.length >= 2 && pair[0].equalsIgnoreCase("CN")) {
                cno = pair[1];
                break;
            }
        }
        if (cno     != null && !cno.isEmpty()) {   // 念のため
            access.setCertCN(cno);  // CNを上書きする
        }
        access.setCertSerial(cert.getSerialNumber());
        access.setCertNotAfter(cert.getNotAfter());
        return access;
    }

    public SSGProxyConnectResult sendRequest(SSGProxyConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;

        if (this.connectionInfo == null) {
            // Gives ERR_OTHER with needSave true and no filled data.
            return new SSGProxyConnectResult(SSG_SOCKET_ERROR.SSGSOCKET_ERR_OTHER, false, true);
        }

        // fillCertificateInfo edits this settings object in place.
        AccessPoint.SettingData access = connectionInfo.settingData;
        fillCertificateInfo(access, connectionInfo.getCertificateChain());
        connectionInfo.settingData = access;

        this.connectionInfo.applyConnectionParams();

        SSG_SOCKET_ERROR result = this.connectionInfo.getPolicyError();
        if (result == SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR &&
                this.connectionInfo.isLoginRequired()) {
            // Login items come from the policy only when the proxy has none yet, starting at
            // position 0, so items already in place are kept.
            SSGPolicy policy = this.connectionInfo.getPolicy2();
            if (policy != null) {
                // 最大セッション数を設定
                this.connectionInfo.proxy.setMaxSession(policy.getMaxSession());

                // ログイン情報を設定
                if (this.connectionInfo.proxy.getSSGInfoItems() == null) {
                    this.connectionInfo.proxy.setSSGInfoItems(policy.getSSGInfoList());
                    this.connectionInfo.proxy.setSSGInfoItemsPos(0);
                }
            }

            if (!this.connectionInfo.isIgnoreError()) {
                this.connectionInfo.updateIgnoreErrorFromPolicy();
            }
            result = this.connectionInfo.connectSsg();
            if (result == SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
                // ログインに成功したら、接続しているSSGの情報をアクセスポイント情報の接続先に設定する
                SSGInfoItem info = this.connectionInfo.proxy.getConnectedSSGInfo();
                if (info != null) {
                    this.connectionInfo.settingData.setSSGInfoItem(info);
                }
            }

            // Runs whether or not connectSsg succeeded.
            this.connectionInfo.applyPolicy();
        }

        SSGProxyConnectResult ret = new SSGProxyConnectResult(result, this.connectionInfo.isReconnect(), this.connectionInfo.isLoginRequired());
        // Data is also filled when no login was needed; in that case result is the unchanged
        // policy error.
        if (result == SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR ||
                !this.connectionInfo.isLoginRequired()) {
            ret.fillData(
                    this.connectionInfo.username,
                    this.connectionInfo.mPassword,
                    this.connectionInfo.proxy.getExt_data(),
                    this.connectionInfo.proxy.getMars_port(),
                    this.connectionInfo.proxy.isMars_tls(),
                    this.connectionInfo.settingData
            );
        }

        // Once cleared, cancelConnect does nothing until the next request.
        this.connectionInfo = null;
        return ret;
    }
}
