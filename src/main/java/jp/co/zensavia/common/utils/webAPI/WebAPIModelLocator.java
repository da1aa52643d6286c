/*
 * Singleton holder for WebAPI model state shared across the app: the loader model used while a
 * call runs and the most recent connection result. initialize fills the loader model from its
 * factory; connectedResult stays null until a caller sets it.
 */
package jp.co.zensavia.common.utils.webAPI;

/**
 * Model全体のロケータークラス
 */
public class WebAPIModelLocator {

  /** インスタンス */
  public static final WebAPIModelLocator INSTANCE = new WebAPIModelLocator();
  /** WebAPI通信時に使用するバックグランドUI用 */
  public WebAPIConnectLoaderModel connectModel;

  public static WebAPIModelLocator getInstance() {
    return INSTANCE;
  }

  public final void setWebApiConnectModel(WebAPIConnectLoaderModel connect) {
    this.connectModel = connect;
  }

  public WebAPIConnectLoaderModel getWebApiConnectModel() {
    return connectModel;
  }

  public WebApiConnectedResult getWebApiConnectedResult() {
    return connectedResult;
  }

  /**
   * Null until setWebApiConnectedResult is called; initialize does not touch it.
   */
  public WebApiConnectedResult connectedResult;

  /**
   * 初期化
   */
  public void initialize() {
    setWebApiConnectModel(WebAPIConnectLoaderModel.create());
  }

  public void setWebApiConnectedResult(WebApiConnectedResult webApiConnectedResult) {
    this.connectedResult = webApiConnectedResult;
  }

}// end class
