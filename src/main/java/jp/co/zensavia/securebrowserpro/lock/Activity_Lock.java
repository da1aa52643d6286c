/*
 * Hosts the lock screen on an empty layout with the action bar hidden. After a successful unlock
 * it finishes at once unless the connected access point asks for the certificate-expired warning;
 * in that case it stays open until a dialog it listens to is dismissed. A logout sets
 * RESULT_LOGOUT as the activity result.
 */
package jp.co.zensavia.securebrowserpro.lock;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;

public class Activity_Lock extends SSBLockActivity implements DialogInterface.OnDismissListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_empty);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public boolean onUnlocked() {
        // The superclass result is returned unchanged after the finish decision.
        boolean va = super.onUnlocked();
        if (getApplication() instanceof Application_SSB) {
            AccessPoint connection = ((Application_SSB) getApplication()).getConnectedAccessPoint();
            // With no connection, or with the warning turned off, the activity closes here;
            // otherwise onDismiss closes it later.
            if (connection == null || !connection.getData().isShowCertExpiredWarning()) {
                finish();
            }
        }
        return va;
    }

    @Override
    public boolean backPressed() {
        return false;
    }

    @Override
    public boolean logout() {
        // The result code is set first so whoever started this activity sees RESULT_LOGOUT once it
        // finishes.
        setResult(SSBConst.RESULT_LOGOUT);
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        finish();
    }
}
