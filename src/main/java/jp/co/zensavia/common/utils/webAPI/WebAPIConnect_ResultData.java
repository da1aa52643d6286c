/*
 * Carries the outcome of one WebAPI call: whether it succeeded, the HTTP status, the parsed
 * response body and a flag for newer data on the server. The success flag is fixed when the object
 * is built, and the other values are filled in through setters afterwards.
 */
package jp.co.zensavia.common.utils.webAPI;

import java.util.List;

import unnamed.BaseResponseData;

/**
 * WebAPIの結果格納クラス
 */
public class WebAPIConnect_ResultData {
  /** HTTPステータスコード */
  public int statusCode;
  /** 通信結果 */
  public final boolean success;
  /** レスポンス情報 */
  public BaseResponseData response = null;
  /** サーバ上に更新データが存在するかいなか */
  public boolean latestDataInServer = false;

  /**
   * The success flag is final, so it cannot change after construction, unlike the status and
   * response.
   */
  public WebAPIConnect_ResultData(boolean success) {
    this.success = success;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public void setLatestDataInServer(boolean latestDataInServer) {
    this.latestDataInServer = latestDataInServer;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public void setResponse(BaseResponseData response) {
    this.response = response;
  }

  /**
   * サーバーから返却されたエラー情報リストを取得します。
   * 
   * @return レスポンスがない場合は null を返却します。
   */
  public List<ResponseErrorItem> getErrors() {
    // Without a stored response this returns null rather than an empty list, so callers must check
    // for null before reading the size.
    return response == null ? null : response.getErrors();
  }

  /**
   * サーバーから返却された情報を返却します。
   * 
   * @return レスポンスがない場合は null を返却します。
   */
  public String getResponseData() {
    return response == null ? null : response.getData();
  }

  /**
   * サーバ上に最新データが存在するかいなか
   */
  public boolean hasLatestDataInServer() {
    return latestDataInServer;
  }

  /**
   * 結果の成功可否
   */
  public boolean isSuccess() {
    return success;
  }
}
