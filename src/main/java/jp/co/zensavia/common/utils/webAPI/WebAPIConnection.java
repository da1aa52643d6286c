/*
 * Synchronises the personal bookmark settings with the server on a background thread and reports
 * the outcome to registered observers. It first sends a GET request. If that fails with error
 * reason 13, it switches the same request object to POST and uploads the local data. If the GET
 * succeeds, it compares the server's last-update date with the local one: a mismatch is reported
 * as LATEST_IN_SERVER, and a match (or unparsable server data) leads to a merged POST. Each exit
 * path calls a mark method before notifyObservers, because Observable only delivers a notification
 * after setChanged.
 */
package jp.co.zensavia.common.utils.webAPI;

import android.content.Context;

import java.util.Observable;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.GsonUtils;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.PersonalBookmarkData;
import jp.co.zensavia.common.utils.personalSetting.PersonalSettingInfo;

import unnamed.PersonalInfoRequest;

/**
 * WebAPI通信を扱うシングルトンクラス
 */
public class WebAPIConnection extends Observable {

  /* 実行状態 */
  public boolean syncing = false;

  /* インスタンス */
  public static final WebAPIConnection INSTANCE = new WebAPIConnection();

  /**
   * 個人情報をサーバーと同期する(結果はオブザーバへ通知する)
   */
  public void syncPersonalInfo(final Context c, String thisDeviceId, String serverUrl, int pinCode, final PersonalBookmarkData bookmarkData, final String appDirectory,
      final String fileName) {
    // This one request object is reused for the follow-up POST: its type and upload data are
    // changed in place.
    final PersonalInfoRequest personalInfoRequest =
        new PersonalInfoRequest(WebAPIConnect.RequestType.GET, serverUrl, pinCode, thisDeviceId);
    // クイックアクセスの編集が許可され、かつ新規タブのページ設定が1の場合のみ有効
    final boolean allowEditOfQuickAccess =
        SSGPolicyUtil.allowEditOfQuickAccess(c) && (SSGPolicyUtil.getPage_onNewTab(c) == 1);
    new Thread(new Runnable() {
      @Override
      public void run() {
        SSBLog.d("Personal info sync");
        setSyncing(true);
        boolean sameDate = true;
        // Runs on the worker thread, so observers are also notified on this thread rather than the
        // UI thread.
        WebAPIConnect_ResultData dataOfGET = WebAPIConnect.execute(personalInfoRequest);
        // A null result and an unsuccessful result take the same failure path, unless the first
        // server error has reason 13.
        if (dataOfGET == null || !dataOfGET.isSuccess()) {
          // 異常時処理
          if (dataOfGET != null && !dataOfGET.isSuccess() && dataOfGET.getErrors() != null && dataOfGET.getErrors().size() > 0) {
            // Only the first error in the list decides whether to fall back to an initial upload.
            ResponseErrorItem error = dataOfGET.getErrors().get(0);
            SSBLog.d("response error --- %s(%d)", error.getMessage(), error.getReason());
            /*
             * GET時のみ気にする
             */
            if (error.getReason() == 13) {
              // WEBAPIから情報が取得できなかったため、個人情報を新規にPOSTする
              personalInfoRequest.setRequestType(WebAPIConnect.RequestType.POST);
              personalInfoRequest.setUploadData(new PersonalSettingInfo(bookmarkData, allowEditOfQuickAccess));
              WebAPIConnect_ResultData dataOfPOST_1 = WebAPIConnect.execute(personalInfoRequest);
              if (dataOfPOST_1 != null && dataOfPOST_1.isSuccess()) {
                SSBLog.d("success upload.");
                // 最終更新日時を更新する。
                PersonalBookmark.updateLastUpdate(bookmarkData.getLastModifiedToString(), appDirectory, fileName);
                // Marks the observable as changed; without this, the notifyObservers call below
                // delivers nothing.
                markReuploadSucceeded();
                notifyObservers(new PersonalInfoSyncResultData(WebAPIConnect.PersonalInfoResult.SUCCESS, bookmarkData.getLastModifiedToString()));
              } else {
                SSBLog.d("failed upload.");
                markReuploadFailed();
                SSBLockActivity.mShowToastOfSyncFailure = true;
                notifyObservers(new PersonalInfoSyncResultData(WebAPIConnect.PersonalInfoResult.FAILED, bookmarkData.getLastModifiedToString()));
              }
              setSyncing(false);
              return;
            }
          }
          // 失敗時の共通処理
          SSBLog.d("Connection failed");
          SSBLockActivity.mShowToastOfSyncFailure = true;
          markConnectionFailed();
          notifyObservers(new PersonalInfoSyncResultData(WebAPIConnect.PersonalInfoResult.FAILED,
              bookmarkData != null ? bookmarkData.getLastModifiedToString() : null));
          setSyncing(false);
          return;
        }
        /*
         * WEBAPI上に情報がないときはここを通らない。
         */
        if (bookmarkData != null) {
          // 正常時処理
          // １．情報から、メモリー上の個人情報を復元
          PersonalSettingInfo personalInfo = (PersonalSettingInfo) GsonUtils.getObjectFromJson(dataOfGET.getResponseData(), PersonalSettingInfo.class);
          if (personalInfo != null) {
            // ２．サーバー上の日付とローカルのブックマークの日付を比較する。
            if (!personalInfo.sameDate(bookmarkData.getLastUpdate())) {
              sameDate = false;
            }
          }
          // Dates differ: nothing is uploaded, and observers learn that the server holds different
          // data.
          if (personalInfo != null && !sameDate) {
            SSBLog.d("not same date.(server:%s, local:%s)", personalInfo.getLastUpdateToString(), bookmarkData.getLastUpdateToString());
            // 不整合処理
            SSBLockActivity.mShowToastOfSyncFailure = true;
            markLatestInServer();
            notifyObservers(new PersonalInfoSyncResultData(WebAPIConnect.PersonalInfoResult.LATEST_IN_SERVER, bookmarkData.getLastModifiedToString()));
          } else {
            if (personalInfo == null)
              SSBLog.d("illegal data");
            // ３．最終更新日が一致する場合(または情報が不正な場合)は、個人情報をPOSTする。
            personalInfoRequest.setRequestType(WebAPIConnect.RequestType.POST);
            // Unlike the reason-13 path, which replaces the upload data, this merges the local
            // settings with the JSON just returned by the GET.
            personalInfoRequest.mergeUploadData(new PersonalSettingInfo(bookmarkData, allowEditOfQuickAccess), dataOfGET.getResponseData());
            WebAPIConnect_ResultData dataOfPOST = WebAPIConnect.execute(personalInfoRequest);
            if (dataOfPOST != null && dataOfPOST.isSuccess()) {
              SSBLog.d("success upload.");
              // 最終更新日時を更新する。
              PersonalBookmark.updateLastUpdate(bookmarkData.getLastModifiedToString(), appDirectory, fileName);
              markSyncSucceeded();
              notifyObservers(new PersonalInfoSyncResultData(WebAPIConnect.PersonalInfoResult.SUCCESS, bookmarkData.getLastModifiedToString()));
            } else {
              SSBLog.d("failed upload.");
              markUploadFailed();
              SSBLockActivity.mShowToastOfSyncFailure = true;
              notifyObservers(new PersonalInfoSyncResultData(WebAPIConnect.PersonalInfoResult.FAILED, bookmarkData.getLastModifiedToString()));
            }
          }
        } else {
          SSBLog.d("local data is null");
          SSBLockActivity.mShowToastOfSyncFailure = true;
          markLocalDataMissing();
          // Uses the one-argument constructor, so lastModified is null here.
          notifyObservers(new PersonalInfoSyncResultData(WebAPIConnect.PersonalInfoResult.FAILED));
        }
        setSyncing(false);
      }
    }).start();
  }

  /**
   * 返却クラス
   */
  public class PersonalInfoSyncResultData {
    public final WebAPIConnect.PersonalInfoResult resultState;
    public final String lastModified;

    /**
     * コンストラクタ
     * 
     * @param result
     * @param lastModified
     */
    public PersonalInfoSyncResultData(WebAPIConnect.PersonalInfoResult result, String lastModified) {
      resultState = result;
      this.lastModified = lastModified;
    }

    /**
     * コンストラクタ
     * 
     * @param result
     */
    public PersonalInfoSyncResultData(WebAPIConnect.PersonalInfoResult result) {
      resultState = result;
      this.lastModified = null;
    }

    /**
     * @return the lastModified
     */
    public String getLastModified() {
      return lastModified;
    }

    /**
     * @return the resultState
     */
    public WebAPIConnect.PersonalInfoResult getResultState() {
      return resultState;
    }

  }

  /**
   * 実行状態を設定
   * 
   * @param value
   *          設定するboolean
   */
  private boolean setSyncing(boolean value) {
    // Returns the value just stored.
    this.syncing = value;
    return this.syncing;
  }

  /**
   * IsStarted()
   * 
   * @return 実行状態
   */
  public boolean isStarted() {
    // Reports the same flag that setSyncing writes, so it is true only between the start and the
    // end of a sync run.
    return this.syncing;
  }

  /* インスタンス取得 */
  public static WebAPIConnection getInstance() {
    return INSTANCE;
  }

  /**
   * オブザーバの通知用
   */
  private void markSyncSucceeded() {
    // All of these mark methods do the same thing: they call setChanged so that the next
    // notifyObservers reaches observers. The separate names only label which outcome triggered it.
    this.setChanged();
  }

  private void markUploadFailed() {
    this.setChanged();
  }

  private void markConnectionFailed() {
    this.setChanged();
  }

  private void markLatestInServer() {
    this.setChanged();
  }

  private void markLocalDataMissing() {
    this.setChanged();
  }

  private void markReuploadSucceeded() {
    this.setChanged();
  }

  private void markReuploadFailed() {
    this.setChanged();
  }

}
