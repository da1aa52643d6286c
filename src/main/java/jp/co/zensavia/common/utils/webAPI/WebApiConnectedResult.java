/*
 * Immutable summary of one finished WebAPI call: its category, request type, HTTP status and
 * whether newer data is on the server. The error list is the only mutable part and is attached
 * afterwards with setErrors. getReason reduces that list to a single reason code.
 */
package jp.co.zensavia.common.utils.webAPI;

import java.util.List;

public class WebApiConnectedResult {

  /* webapiの種別 */
  public final WebAPIConnect.WebAPIConnect_Category webApiType;
  /* リクエスト種別 */
  public final WebAPIConnect.RequestType requestType;
  /* HTTPステータスコード */
  public final int httpStatusCode;
  /** エラー */
  public List<ResponseErrorItem> errors;
  /* サーバ上に更新データが存在するか */
  public final boolean latestDataInServer;

  public WebApiConnectedResult(WebAPIConnect.WebAPIConnect_Category webApiType, WebAPIConnect.RequestType requestType, int httpStatusCode, boolean latestDataInServer) {
    this.webApiType = webApiType;
    this.requestType = requestType;
    this.httpStatusCode = httpStatusCode;
    this.latestDataInServer = latestDataInServer;
  }

  /**
   * エラーのセット
   * 
   * @param errors
   */
  public void setErrors(List<ResponseErrorItem> errors) {
    this.errors = errors;
  }

  /**
   * getErrors()
   * 
   * @return errors 配列
   */
  public List<ResponseErrorItem> getErrors() {
    return errors;
  }

  /**
   * getHttpStatusCode()
   * 
   * @return httpStatusCode
   */
  public int getHttpStatusCode() {
    return httpStatusCode;
  }

  /**
   * エラー種別取得(0 または 13 が見つかればそれを、なければ最後のエラー種別を返す)
   * 
   * @return エラー種別
   */
  public int getReason() {
    // 99 is returned as is when the list is null or empty.
    int errorReason = 99;

    if (errors != null && !errors.isEmpty()) {
      // Scans in order and stops at the first reason 0 or 13; otherwise the last one seen wins.
      // Example: reasons [5, 13, 7] give 13, and [5, 7] give 7.
      for (ResponseErrorItem error : errors) {
        errorReason = error.getReason();
        if (errorReason == 0 || errorReason == 13) {
          break;
        }
      }
    }
    return errorReason;
  }

  /**
   * getRequestType()
   * 
   * @return requestType
   */
  public WebAPIConnect.RequestType getRequestType() {
    return requestType;
  }

  public WebAPIConnect.WebAPIConnect_Category getWebApiType() {
    return webApiType;
  }

  public boolean hasLatestDataInServer() {
    return latestDataInServer;
  }

}
