/*
 * Hosts Fragment_DownloadFileChooser as the whole content view, and refuses to run unless started
 * for a result by this same app. The back key is handed to the fragment only while it reports a
 * back button as shown; otherwise backPressed returns false. When locked, the caller is told
 * through SSBConst.RESULT_LOGOUT.
 */
package jp.co.zensavia.securebrowserpro.browser;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_DownloadFileChooser;

/**
 * DownloadのlApp指定・AppList表示用Activity
 */
public class Activity_DownloadFileChooser extends SSBLockActivity
{

    @Override public boolean backPressed() {
        //戻るキーイベントをFragment側に伝える
        FragmentManager manager = getSupportFragmentManager();
        // Finding the fragment by its simple class name depends on onCreate using the same tag.
        Fragment fragment = manager.findFragmentByTag(Fragment_DownloadFileChooser.class.getSimpleName());
        if(fragment != null && fragment instanceof Fragment_DownloadFileChooser) {
            Fragment_DownloadFileChooser downloadFileChooserFragment = (Fragment_DownloadFileChooser)fragment;
            if(downloadFileChooserFragment.isShowBackButton()) {
                downloadFileChooserFragment.onBackPressed();
                return true;
            }
        }

        return false;
    }

    //ロック状態
    @Override public boolean logout() {
        setResult(SSBConst.RESULT_LOGOUT); //ロックされたことを呼び出し元に知らせる
        return false;
    }

    // 生成時の処理
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //他アプリから呼び出された場合は終了する
        String callingPackage = getCallingPackage();
        // getCallingPackage is null when the activity was not started with startActivityForResult,
        // so a plain launch is refused too, not only one from another package.
        if(callingPackage == null || callingPackage.isEmpty() || !callingPackage.equals(getPackageName()))
        {
            SSBLog.d("other package called.");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        // After recreation the fragment manager restores the fragment itself; running replace
        // again would swap the restored one for a fresh instance.
        if (savedInstanceState == null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            transaction.replace(android.R.id.content, new Fragment_DownloadFileChooser(), Fragment_DownloadFileChooser.class.getSimpleName());
            transaction.commit();
        }
    }
}
