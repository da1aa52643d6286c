/*
 * Hosts the document viewer screen. It sets the viewer library's storage callbacks and feature
 * options before the base activity is created, and it blocks screen capture unless the app-wide
 * switch disables this. A forced logout that arrives while the base onResume is running is held
 * back. It is then carried out once that call returns.
 */
package jp.co.zensavia.securebrowserpro.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.artifex.sonui.editor.NUIActivity;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.securebrowserpro.Application_SSB;

public class Activity_DocViewer extends NUIActivity {

    public boolean resumed = false;
    public boolean finishPending = false;
    public int pendingResultCode;

    @Override
    public void onCreate(Bundle aSavedInstanceState)
    {
        // Both calls run before super.onCreate, so the library statics are already set when the
        // base onCreate runs.
        DocViewer.setupApplicationSpecifics();
        DocViewer.addIntentFeatures();

        super.onCreate(aSavedInstanceState);

        /** スクリーン キャプチャを防ぐ */
        if (!Application_SSB.DISABLE_FLAG_SECURE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public void ssbForceLogout(int resultCode)
    {
        SSBLog.d();
        // resumed is true only while super.onResume runs, so a logout arriving then is stored and
        // onResume finishes the activity after the base call returns.
        if (resumed) {
            finishPending = true;
            pendingResultCode = resultCode;
            return;
        }
        setResult(resultCode);
        finish();
    }

    @Override
    public void onResume()
    {
        SSBLog.d();
        resumed = true;
        super.onResume();
        resumed = false;
        if (finishPending) {
            setResult(pendingResultCode);
            finish();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        // For request 23, only a result of 65535 is passed to this activity's caller and closes
        // it; any other result is dropped.
        if (reqCode != 23) {
            super.onActivityResult(reqCode, resultCode, data);
            return;
        }

        if (resultCode != 65535) {
            return;
        }
        setResult(resultCode, data);
        finish();
    }
}
