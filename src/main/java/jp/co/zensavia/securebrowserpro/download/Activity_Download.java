/*
 * Hosts the download list screen: a lock-protected activity that places one Fragment_Download
 * under the tag "FragmentDownload" and routes back presses and activity results to it. On a fresh
 * start the fragment is built either from a single DownloadItem passed in the intent or from the
 * full list DownloadUtils reads. On recreation the fragment manager restores that fragment. The
 * activity then dismisses a leftover "progress" dialog and cleans the download folder on a
 * background thread. showExpansionProgressDialog creates that "progress" dialog, so finding it
 * after recreation is reported as a failed extraction.
 */
package jp.co.zensavia.securebrowserpro.download;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.List;

import jp.co.zensavia.common.CustomHeaderListFragment;
import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.DownloadItem;
import jp.co.zensavia.common.utils.DownloadUtils;
import jp.co.zensavia.common.utils.FileUtil;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.download.fragments.Fragment_Download;

public class Activity_Download
        extends SSBLockActivity
        implements ProgressDialogFragment.Callback {

    /**
     * Intent extra key for the item to open first. Any extras at all select the single-item path
     * in onCreate; if this key is absent, getParcelableExtra gives null and null is passed on.
     */
    public static final String ARG_KEY_START_ITEM = Activity_Download.class.getName() + ".startItem";

    @Override
    public boolean backPressed() {
        // Returns true when the fragment used the press, by leaving selection mode or, failing
        // that, by navigating back when it shows a back button. False reports the press as
        // unhandled.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FragmentDownload");
        if(fragment != null && fragment instanceof Fragment_Download) {
            Fragment_Download f = (Fragment_Download) fragment;
            if (f.isSelectMode()) {
                f.hideSelectMode();
                return true;
            } else if (f.showBackButton()) {
                f.onBackPressed();
                return true;
            }
        }
        return false;
    }

    // Acivityメソッドオーバーライド
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh start creates the fragment, so after recreation the fragment the manager
        // restored is kept and not replaced.
        if(savedInstanceState == null) {
            if (getIntent().getExtras() != null) {
                DownloadItem cf = getIntent().getParcelableExtra(ARG_KEY_START_ITEM);
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, Fragment_Download.newInstance(cf), "FragmentDownload")
                        .commit();
            } else {
                List<DownloadItem> rt = new DownloadUtils(this).getDownloadItemList();
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, Fragment_Download.newInstance(rt), "FragmentDownload")
                        .commit();
            }
        }else{
            //処理中ダイアログが表示されていたら消去する
            Fragment f = getSupportFragmentManager().findFragmentByTag("progress");
            // A "progress" dialog restored with the activity is dismissed, with state loss
            // allowed, and reported with the extraction-failed message.
            if(f instanceof ProgressDialogFragment) {
                ((ProgressDialogFragment) f).dismissAllowingStateLoss();
                Toast.makeText(this,R.string.msg_extractionFailed,Toast.LENGTH_SHORT).show();
            }
            //ワークエリア削除
            new Thread(new Runnable() {
                // Runs on its own thread because it lists and deletes files.
                @Override
                public void run() {
                    //processing_folderを削除
                    File processing_folder = new File(DownloadUtils.getDownloadDirPath(getBaseContext()) + File.separatorChar + "work");
                    // The whole "work" folder under the download directory is removed; the result
                    // of deleteFileAll only decides whether the deletion is logged.
                    if (processing_folder.exists() && jp.co.zensavia.common.utils.FileUtil.deleteFileAll(processing_folder)) {
                        SSBLog.d("delete download work folder");
                    }
                    //ダウンロードファイルが中途半端になってないか確認
                    File[] failed_files = new File(DownloadUtils.getDownloadDirPath(getBaseContext())).listFiles();
                    List<DownloadItem> items = new DownloadUtils(getBaseContext()).getDownloadItemList();
                    // Every file whose path matches no download item is deleted. The loop runs
                    // only when the file count and the item count differ, so equal counts skip the
                    // cleanup. Before the first download the folder does not exist (null list).
                    if(failed_files != null && failed_files.length!=items.size()){
                        for (int i = failed_files.length-1;i >=0;i--){
                            boolean flag = false;
                            for (DownloadItem item : items){
                                // A file is kept when an item's path string equals its full path
                                // exactly, so "/d/a.zip" matches only an item whose path is
                                // "/d/a.zip".
                                if (item.getPath().equals(failed_files[i].getPath())){
                                    flag = true;
                                    break;
                                }
                            }
                            if (flag){
                                continue;
                            }
                            String path = failed_files[i].getName();
                            if (FileUtil.deleteFileAll(failed_files[i])) {
                                SSBLog.d("deleted files that failed to download.(%s)",path);
                            }
                        }
                    }
                }
            }).start();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Makes the list clickable again whenever any started activity returns, whatever the
        // request or result code.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FragmentDownload");
        if(fragment != null && fragment instanceof CustomHeaderListFragment) {
            CustomHeaderListFragment chlFragment = (CustomHeaderListFragment) fragment;
            chlFragment.setClickable(true);
        }
    }

    @Override
    public boolean logout() {
        // The caller receives RESULT_LOGOUT as this activity's result.
        setResult(SSBConst.RESULT_LOGOUT);
        return false;
    }


    /**
     * The progress dialog's show, success and cancel callbacks are all ignored here.
     */
    @Override
    public void onProgressDialogShow(DialogInterface d) {
        //do nothing
    }

    @Override
    public void onProgressDialogSucceeded(int id, int refId, Bundle args, Object result) {
        //do nothing
    }

    @Override
    public void onProgressDialogCancelled(int id, Bundle args) {
        //do nothing
    }

    public void showExpansionProgressDialog(){
        // Non-cancellable dialog tagged "progress", the tag onCreate looks up after recreation.
        new ProgressDialogFragment.Builder(this)
                .message(R.string.extracting)
                .progressStyle(0)
                .cancelable(false)
                .canceledTouchOutside(false)
                .tag("progress")
                .show();
    }
}
