/*
 * Hosts one browser tab's WebView and connects the clients that drive page loading, certificate
 * and HTTP authentication, uploads, downloads and automatic form login. onCreateView installs
 * BrowserWebViewClient, BrowserChromeClient and DownloadStartListener, and exposes this fragment
 * to page scripts as "browserFragment". onActivityCreated then sets cookies, the proxy and the
 * portal login parameters, and loads the first URL. After an http or https page finishes,
 * onPageFinished may inject the execPass script; the JavaScript bridge methods setHtmlSource and
 * execPass then match the page against portal sites or stored pass entries and inject form-filling
 * script. Dialog, file chooser and download results return through the listener interfaces,
 * onActivityResult and a loader, and per-page state is reset whenever a page starts.
 */
package jp.co.zensavia.securebrowserpro.browser.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.preferences.HttpAuthSharedPreferences;
import jp.co.zensavia.common.preferences.MarsPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.ssg.SSGSocket;
import jp.co.zensavia.common.ssg.SSOParams;
import jp.co.zensavia.common.utils.BrowserHistoryDBAdapter;
import jp.co.zensavia.common.utils.DownloadItem;
import jp.co.zensavia.common.utils.DownloadUtils;
import jp.co.zensavia.common.utils.FileDownloadTaskLoader;
import jp.co.zensavia.common.utils.HTMLParser;
import jp.co.zensavia.common.utils.MenuApps;
import jp.co.zensavia.common.utils.PassItem;
import jp.co.zensavia.common.utils.ProxySetting;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.QuickAccessHtmlInfo;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.common.utils.SharedFileUtils;
import jp.co.zensavia.common.view.SwipeListItemView;
import jp.co.zensavia.common.view.browser.AddressBarView;
import jp.co.zensavia.common.view.browser.CopyOnlyWebView;
import jp.co.zensavia.common.view.browser.CopyOnlyWebViewFragment;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;
import jp.co.zensavia.securebrowserpro.browser.Activity_QuickAccessCustom;
import jp.co.zensavia.securebrowserpro.download.Activity_Download;
import jp.co.zensavia.securebrowserpro.viewer.DocViewer;

/**
 * The fragment is itself the listener for its WebView's context menu, for list and button dialogs
 * and for the HTTP auth dialog. It registers as the target fragment of each dialog it shows, so
 * the results come back to onDialogButtonClick, onDialogItemClick and the onClick*Button methods
 * below.
 */
public class Fragment_Browser extends CopyOnlyWebViewFragment
        implements CopyOnlyWebView.OnMenuItemClickListener
            , CommonDialogFragment.CommonDialogInterface.onItemClickListener
            , CommonDialogFragment.CommonDialogInterface.onClickListener
            , DialogFragment_HttpAuth.HttpAuthListener{


    /**
     * Used both to show the SSL warning dialog and, in onDialogButtonClick, to find that dialog
     * again and take back the handler and error stored as its value.
     */
    public static final String SslErrorDialogTag = "SslError_Dialog";
    public Activity_Browser browserActivity;
    public BrowserWebViewClient webViewClient = null;
    /**
     * Set by openFileChooser2 and answered in handleFileResult when the result arrives with
     * REQUEST_CODE_FILECHOOSER_OLD.
     */
    public ValueCallback<Uri> fileUploadCallback;
    /**
     * Set by onShowFileChooser and answered in handleFilePathResult when the result arrives with
     * REQUEST_CODE_FILECHOOSER.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * FileProvider URI that the camera capture intent writes to. handleFilePathResult falls back
     * to it when the chooser returns no data. It is reset to null each time a chooser opens.
     */
    public Uri cameraImageUri;
    public BrowserHistoryDBAdapter historyAdapter;
    /**
     * Filled by page script through setHtmlSource, read and parsed by execPass and tryPortalSso.
     * onPageFinished sets it to null before it injects the execPass script, so the source of an
     * earlier page is not parsed for the new one.
     */
    public String htmlSource = null;
    /**
     * Written on the UI thread in onPageFinished and cleared in onPageStarted, but read in
     * execPass, which WebView calls on its JavaScript bridge thread; volatile makes the latest
     * value visible across those threads. Only an execPass call whose URL equals this value
     * proceeds.
     */
    private volatile String passTargetUrl = null;
    /**
     * Form values reported by page script through addPostData. DownloadStartListener passes them
     * to the download loader. The map is emptied in onPageStarted, at the end of onPageFinished
     * and by clearPostData.
     */
    public HashMap<String, String> postDataMap = new HashMap<>();
    /**
     * Stays empty unless onActivityCreated finds an account or password in the preferences;
     * tryPortalSso and onPageFinished check it after the two fixed parameter sets.
     */
    public List<SSOParams> portalSites = new ArrayList<>();
    /**
     * Both parameter sets start as new SSOParams objects and are filled only when
     * onActivityCreated finds the matching MenuApps entry enabled.
     */
    public SSOParams ssmParams = new SSOParams();
    public SSOParams ssfParams = new SSOParams();
    public static final String HttpAuthDialogTag = "HttpAuthDialog";
    /**
     * Held only while the HTTP auth dialog is open. Both button callbacks null it after proceed or
     * cancel, so a repeated click only logs "handler is null".
     */
    public HttpAuthHandler httpAuthHandler = null;

    /**
     * Bundle keys for the download loader, prefixed with the DownloadLoaderCallbacks class name.
     * DownloadStartListener writes them and onCreateLoader reads them, so both sides must use
     * these same fields.
     */
    public final String downloadUrlKey      = DownloadLoaderCallbacks.class.getName() + ".downloadUrl";
    public final String cookiesKey          = DownloadLoaderCallbacks.class.getName() + ".cookiesString";
    public final String mimeTypeKey         = DownloadLoaderCallbacks.class.getName() + ".mimeType";
    public final String contentDispositionKey = DownloadLoaderCallbacks.class.getName() + ".contentDisposition";
    public final String postDataKey         = DownloadLoaderCallbacks.class.getName() + ".postData";
    public final String userAgentKey       =  DownloadLoaderCallbacks.class.getName() + ".userAgent";
    public final String certAliasKey        = DownloadLoaderCallbacks.class.getName() + ".certAlias";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps webViewClient, the upload callbacks and the SSO parameters
        // across activity recreation. onActivityCreated runs again then, but the first URL is
        // loaded only when savedInstanceState is null.
        setRetainInstance(true);
        // The cast needs the host to be Activity_Browser; any other host fails here with a
        // ClassCastException.
        browserActivity = (Activity_Browser)getActivity();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        int sdkInt = Build.VERSION.SDK_INT;
        SSBLog.v(getTag());
        super.onActivityCreated(savedInstanceState);
        // Opened for each new activity and closed in onDestroy. onPageFinished writes every
        // finished non-file URL through it.
        historyAdapter = new BrowserHistoryDBAdapter(getContext());

        CommonSharedPreferences preferences = new CommonSharedPreferences(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // When the skip-promo preference is set, a fixed cookie is preset on a fixed host before
        // any page loads.
        if(preferences.getSkipPromo()){
            cookieManager.setCookie("mail.google.com", "ISP_PROMO_SHOWN=true");
        }
        if (getCopyOnlyWebView() != null) {
            // setAcceptThirdPartyCookies exists only from API 21; on older releases the WebView
            // default applies.
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(getCopyOnlyWebView(), true);
            }
            getCopyOnlyWebView().setOnMenuItemClickListener(this);
        }
        // The proxy gets the activity up to API 18 and the Application object above that, and is
        // skipped when there is no activity.
        if(browserActivity !=null && sdkInt <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            ProxySetting.setProxy(browserActivity, getCopyOnlyWebView());
        else if(browserActivity != null)
            ProxySetting.setProxy(browserActivity.getApplication(), getCopyOnlyWebView());
        //SSMは、アカウント、パスワードが登録されていない場合は起動しない
        if (preferences.getAccount() != null || preferences.getPassword() != null) {
            // Portal sites and the two fixed SSO targets are set up only in this branch; otherwise
            // they keep the empty list and disabled defaults from their field initializers.
            portalSites = SSGPolicyUtil.getPortalSites(getContext());
            MenuApps menuApps = new MenuApps(getContext());
            if (menuApps.isEnabled(MenuApps.APP.SSM)) {
                ssmParams.setEnable(true);
                ssmParams.setUrlCompType(1);
                String ssm_protocol = SSGPolicyUtil.getSSMProtocol(getContext());
                String ssm_host = SSGPolicyUtil.getSSMHost(getContext());
                int ssm_port = SSGPolicyUtil.getSSMPort(getContext());
                if (ssm_port != 80 && ssm_port != 443) {
                    ssmParams.setTargetURL(ssm_protocol + "://" + ssm_host + ":" + ssm_port + "/" + MenuApps.APP.SSM.toPath());
                } else {
                    ssmParams.setTargetURL(ssm_protocol + "://" + ssm_host + "/" + MenuApps.APP.SSM.toPath());
                }
                // Each spec is an "attribute@value" pair. tryPortalSso reads the resulting arrays
                // as [0] and [1] and passes them to HTMLParser.existElement as attribute and
                // value, so this login form is found by input id "username".
                ssmParams.setAccElements("id@username");
                ssmParams.setPwdElements("id@password");
                ssmParams.setBtnTag("input");
                ssmParams.setBtnElements("type@submit");
            }
            if (menuApps.isEnabled(MenuApps.APP.SSF)) {
                ssfParams.setEnable(true);
                ssfParams.setUrlCompType(1);
                String ssf_host = SSGPolicyUtil.getSSFHost(getContext());
                int ssf_port = SSGPolicyUtil.getSSFPort(getContext());
                String ssf_protocol = SSGPolicyUtil.getSSFProtocol(getContext());
                if (ssf_port != 80 && ssf_port != 443) {
                    ssfParams.setTargetURL(ssf_protocol + "://" + ssf_host + ":" + ssf_port + "/" + MenuApps.APP.SSF.toPath());
                } else {
                    ssfParams.setTargetURL(ssf_protocol + "://" + ssf_host + "/" + MenuApps.APP.SSF.toPath());
                }
                // The second target differs only in its host and port settings and in the account
                // field id "uid"; the password field and the submit-button lookup are the same as
                // above.
                ssfParams.setAccElements("id@uid");
                ssfParams.setPwdElements("id@password");
                ssfParams.setBtnTag("input");
                ssfParams.setBtnElements("type@submit");
            }
        }
        // A restored instance keeps the page its WebView already has, so the first load happens
        // only on a fresh creation.
        if(savedInstanceState == null) {
            Application application = browserActivity.getApplication();
            if((getArguments() != null) && (getCopyOnlyWebView() !=null)) {
                String url = getArguments().getString("URL","");
                // Quick access asks the WebView to render the stored HTML info for the connected
                // access point and keeps the returned info on the application. A null result, or
                // an Application that is not Application_SSB, falls back to the blank address.
                if(getArguments().getBoolean("isQuickAccess",false)){
                    if(application instanceof Application_SSB){
                        QuickAccessHtmlInfo quickAccessHtmlInfo = ((Application_SSB)application).getQuickAccessHtmlInfo();
                        quickAccessHtmlInfo = getCopyOnlyWebView().loadQuickAccessPage(quickAccessHtmlInfo,((Application_SSB)application).getConnectedAccessPointUID());
                        ((Application_SSB)browserActivity.getApplication()).setQuickAccessHtmlInfo(quickAccessHtmlInfo);
                        if(quickAccessHtmlInfo == null)
                            getCopyOnlyWebView().loadUrl(getString(R.string.addressBlank));
                    }else{
                        getCopyOnlyWebView().loadUrl(getString(R.string.addressBlank));
                    }
                }else if(!url.isEmpty()){
                    getCopyOnlyWebView().loadUrl(url);
                }else{
                    getCopyOnlyWebView().loadUrl(getString(R.string.addressBlank));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(getCopyOnlyWebView() != null) {
            // Every method of this fragment marked @JavascriptInterface becomes callable from page
            // script as browserFragment.name(...), on a WebView background thread and not on the
            // UI thread.
            getCopyOnlyWebView().addJavascriptInterface(this, "browserFragment");
            // The client is also kept in webViewClient so that the state save and restore methods
            // can reach its isFinished and URL fields.
            getCopyOnlyWebView().setWebViewClient(webViewClient = new BrowserWebViewClient());
            getCopyOnlyWebView().setWebChromeClient(new BrowserChromeClient());
            getCopyOnlyWebView().setDownloadListener(new DownloadStartListener());
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The two request codes keep the single-Uri upload path of old WebViews apart from the
        // Uri[] path of onShowFileChooser. Any other request code is ignored here.
        switch(requestCode) {
            case SSBConst.REQUEST_CODE_FILECHOOSER_OLD:
                handleFileResult(resultCode, intent);
                break;
            case SSBConst.REQUEST_CODE_FILECHOOSER:
                handleFilePathResult(resultCode, intent);
                break;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the history database opened in onActivityCreated.
        if(historyAdapter !=null)historyAdapter.closeDB();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // webViewClient exists only after onCreateView, and the keys read here are those written
        // by onSaveInstanceState. A missing URL key leaves the client's current value untouched.
        if(savedInstanceState != null && webViewClient != null) {
            webViewClient.isFinished = savedInstanceState.getBoolean("finishedUrl", false);
            if (savedInstanceState.containsKey("visitedUrl")) {
                webViewClient.visitedUrl = savedInstanceState.getString("visitedUrl", null);
            }
            if (savedInstanceState.containsKey("pageStartedUrl")) {
                webViewClient.pageStartedUrl = savedInstanceState.getString("pageStartedUrl", null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(webViewClient !=null) {
            // Null URLs are not written, so on restore the containsKey checks keep whatever the
            // client already holds.
            outState.putBoolean("finishedUrl", webViewClient.isFinished);
            if (webViewClient.visitedUrl != null) {
                outState.putString("visitedUrl", webViewClient.visitedUrl);
            }
            if (webViewClient.pageStartedUrl != null){
                outState.putString("pageStartedUrl", webViewClient.pageStartedUrl);
            }
        }
    }

    @Override
    public void onDialogButtonClick(int requestCode, String tag, Dialog dialog, int which) {
        // The dialog value is the list built in onReceivedSslError: index 0 holds the
        // SslErrorHandler and index 1 holds the SslError.
        if (tag.equals(SslErrorDialogTag)) {
            if (getFragmentManager() == null) {
                return;
            }
            Fragment target = getFragmentManager().findFragmentByTag(tag);
            SslErrorHandler sslHandler = null;
            SslError sslError = null;
            if (target != null && target instanceof CommonDialogFragment) {
                Object value = ((CommonDialogFragment) target).getValue();
                if (value instanceof ArrayList) {
                    ArrayList<Object> sslArray = (ArrayList<Object>) value;
                    if (sslArray.get(0) instanceof SslErrorHandler) {
                        sslHandler = (SslErrorHandler) sslArray.get(0);
                    }
                    if (sslArray.get(1) instanceof SslError) {
                        sslError = (SslError) sslArray.get(1);
                    }
                }
            }
            if (sslHandler != null) {
                SSBLog.d();
                switch (which) {
                    // Recording the error through addSslError lets later onReceivedSslError calls
                    // for it proceed through isContainsSslError without showing the dialog again.
                    case DialogInterface.BUTTON_POSITIVE:
                        if (sslError != null) {
                            browserActivity.addSslError(sslError, getTag());
                        }
                        sslHandler.proceed();
                        break;
                    // After cancelling, the address bar is reset. When current and original URL
                    // match ignoring case the current one is shown, otherwise the original. When
                    // there is no original URL, the blank page is loaded and shown. If only the
                    // current URL is null, nothing is reset.
                    case DialogInterface.BUTTON_NEGATIVE:
                        sslHandler.cancel();
                        CopyOnlyWebView currentWebView = this.getCopyOnlyWebView();
                        if (currentWebView != null) {
                            String currentUrl = currentWebView.getUrl();
                            String originalUrl = currentWebView.getOriginalUrl();
                            if (currentUrl != null && originalUrl != null) {
                                if (currentUrl.equalsIgnoreCase(originalUrl)) {
                                    if (browserActivity != null) {
                                        browserActivity.addressChanged(getTag(), currentUrl);
                                    }
                                } else {
                                    if (browserActivity != null) {
                                        browserActivity.addressChanged(getTag(), originalUrl);
                                    }
                                }
                            }else if(originalUrl == null){
                                String addressBlank = getString(R.string.addressBlank);
                                currentWebView.loadUrl(addressBlank,true);
                                if (browserActivity != null) {
                                    browserActivity.addressChanged(getTag(), addressBlank);
                                }
                            }
                        }
                        break;
                }
            }
        }else if(tag.equals("GeoPermissionConfirm_Dialog")){
            Fragment target = getFragmentManager().findFragmentByTag(tag);
            GeoPermissionRequest geoPermission = null;
            if(target != null && target instanceof  CommonDialogFragment){
                Object value = ((CommonDialogFragment) target).getValue();
                if(value instanceof GeoPermissionRequest){
                    geoPermission = (GeoPermissionRequest)value;
                }
            }
            if(geoPermission != null){
                SSBLog.d();
                // Only the positive button grants access, and the third argument true asks WebView
                // to retain the decision for this origin.
                geoPermission.geoCallback.invoke(geoPermission.origin, which == DialogInterface.BUTTON_POSITIVE, true);
            }
        }
    }

    @Override
    public void onDialogItemClick(int requestCode, String dialogTag, Dialog dialog, String itemText, int itemPos) {
        // List position 0 opens the custom quick-access screen in SELECT mode and position 1 in
        // SORT mode; any other position keeps SELECT. The mode travels as its ordinal.
        if(requestCode == SSBConst.REQUEST_CODE_QA_MENU){
            SwipeListItemView.MODE mode = SwipeListItemView.MODE.SELECT;
            switch(itemPos){
                case 0:
                    mode = SwipeListItemView.MODE.SELECT;
                    break;
                case 1:
                    mode = SwipeListItemView.MODE.SORT;
                    break;
            }
            Intent intent = new Intent(browserActivity, Activity_QuickAccessCustom.class);
            intent.putExtra(Fragment_QuickAccessCustom.ARG_KEY_MODE, mode.ordinal());
            browserActivity.startActivityForResult(intent,SSBConst.REQUEST_CODE_QA_CUSTOM);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item, String url){
        // The SMART_ON_CODE pseudo-URL is replaced by the policy's sub-code address, which is what
        // the copy action copies; opening it in a new tab goes through loadSubCode instead of
        // loadUrl.
        boolean isSmartOnCode = false;
        if(url.equals(QuickAccess.DefaultItem.SMART_ON_CODE.toScheme())){
            url = SSGPolicyUtil.getSubCodeAddress(getContext());
            isSmartOnCode = true;
        }
        switch (item.getItemId()) {
            case R.id.menu_OpenNewTab:
                if(isSmartOnCode){
                    browserActivity.loadSubCode(true);
                }else{
                    browserActivity.loadUrl(url,true);
                }
                break;
            case R.id.menu_CopyUrl:
                SSBUtils.copyUrlToClipBoard(browserActivity, url);
                break;
        }
        // The click is reported as handled for every item, including ones this switch does not
        // handle.
        return true;
    }

    /**
     * 認証ダイアログのリスナーメソッド
     * OKボタンが押された場合の処理 User名、パスで応答する。
     * 内部のMapに保存する。
     * @param dialog The dialog that received the click.
     * @param which The button that was clicked (e.g.
     *      {@link DialogInterface#BUTTON1}) or the position
     *      of the item clicked.
     * @param host The host of httpAuth
     * @param realm realm of httpAuth
     * @param user httpAuth user id
     * @param pass httpAuth password
     */
    @Override
    public void onClickPositiveButton(DialogInterface dialog, int which, String host, String realm, String user, String pass) {
        // Credentials are saved under the key "host:realm" as base64(user) + ":" + base64(pass).
        // For host "h" and realm "r" the key is "h:r". NO_WRAP keeps line breaks out, and since
        // the Base64 alphabet has no ':', the last colon splits the value back into its two parts.
        if(httpAuthHandler != null){
            SSBLog.d("proceed");
            httpAuthHandler.proceed(user, pass);
            if(getActivity() !=null && getActivity().getApplication() instanceof Application_SSB) {
                ((Application_SSB) getActivity().getApplication()).setFlag_killprocess(true);
            }
            if(getActivity() !=null) {
                HttpAuthSharedPreferences authSharedPref = new HttpAuthSharedPreferences(getActivity());
                Map<String, String> authInfo = authSharedPref.getAuthInfo();
                // A null map from the preferences starts an empty one, so the first saved login
                // still gets stored.
                if (authInfo == null) authInfo = new HashMap<>();
                authInfo.put(host + ":" + realm, Base64.encodeToString(user.getBytes(), android.util.Base64.NO_WRAP)
                        + ":" + Base64.encodeToString(pass.getBytes(), android.util.Base64.NO_WRAP));
                authSharedPref.saveAuthInfo(authInfo);
            } else{
                SSBLog.d("getActivity() is null");
                httpAuthHandler.cancel();
            }
            httpAuthHandler = null;
        }else{
            SSBLog.d("handler is null");
        }
    }
    @Override
    public void onClickNegativeButton(DialogInterface dialog, int which) {
        // Cancelling tells WebView to stop the authenticated load; clearing the handler keeps a
        // late click from reaching it again.
        if (httpAuthHandler != null) {
            SSBLog.d("HttpAuth has been canceled.");
            httpAuthHandler.cancel();
            httpAuthHandler = null;
        } else {
            SSBLog.d("handler is null");
        }
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void outputSSBLog(String log){
        SSBLog.d(log);
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setHtmlSource(String source){
        SSBLog.d("set html src");
        this.htmlSource = source;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void addPostData(String key, String value){
        // The first value per key wins; a later value for the same key is ignored until the map is
        // cleared.
        if(!postDataMap.containsKey(key))postDataMap.put(key, value);
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void clearPostData(){
        SSBLog.d();
        postDataMap.clear();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void execPassFinished(){
        SSBLog.d();
        browserActivity.setTapHomeButton(false);
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void execPass(String url){
        SSBLog.d("exec pass");
        if(browserActivity == null){
            SSBLog.d("no activity");
            return;
        }
        // passTargetUrl is cleared in onPageStarted, so a call left over from a previous page, or
        // one for another URL, is dropped.
        if(url == null || !url.equals(passTargetUrl)){
            SSBLog.d("not execute.(url mismatch)");
            return;
        }
        // Portal and fixed-target login takes precedence; when tryPortalSso returns true, the
        // stored pass entries are not consulted.
        if(tryPortalSso(url)) {
            SSBLog.d("execute portal sso");
            return;
        }
        List<PassItem> entries = MarsPreferences.getPassEntries();
        PassItem passItem = null;
        if (entries != null && !entries.isEmpty()) {
            // Entries are tried in list order and the first match wins, so an earlier prefix entry
            // can shadow a later exact one.
            for (PassItem entry : entries) {
                // setting flag 4: the registered URL may also match as a prefix
                boolean allowStartWith = (entry.form_v1.getSettingFlag() & 4) > 0;
                if (entry.form_v1.getURL().equals(url)
                        || (allowStartWith && url.startsWith(entry.form_v1.getURL()))) {
                    passItem = entry;
                    break;
                }
            }
        } else {
            SSBLog.d("not execute.(no data)");
            return;
        }
        if (passItem == null) {
            SSBLog.d("not execute.(not found)");
            return;
        }

        // setting flag 1: entry is enabled
        if ((passItem.form_v1.getSettingFlag() & 1) == 0){
            SSBLog.d("not execute. setting flag is %d", passItem.form_v1.getSettingFlag());
            return;
        }

        //script
        if(htmlSource == null) {
            SSBLog.d("not execute.(not source)");
            return;
        }
        HTMLParser parser = new HTMLParser(browserActivity, htmlSource);
        if (!parser.existDocument()) {
            SSBLog.d("not execute.(failed to create document)");
            return;
        }
        if (getCopyOnlyWebView() == null) {
            SSBLog.d("WebView not available");
            return;
        }
        //スクリプト作成
        SSBLog.d("make javascript");
        String accEl = passItem.form_v1.getElementAccount();
        String accValue = passItem.form_v1.getInputAccount();
        // Slot 0 holds the account script, slot 1 the password script and slot 2 the button click.
        // They are joined in that order and empty slots are skipped.
        String[] scripts = {null, null, null};
        if (accEl != null && !accEl.isEmpty() && accValue != null && !accValue.isEmpty()) {
            SSBLog.v("isAdded = %b", isAdded());
            // A field script is built only when the page has an input whose name is the stored
            // element name. The isAdded check guards getResources, which throws once the fragment
            // is detached.
            if (parser.existElement("input", "name", accEl) && isAdded()) {
                String account = parser.EscapeChar(accEl);
                String inputAcc = parser.EscapeChar(accValue);
                scripts[0] = String.format(getResources().getString(R.string.script_getElementsByName_and_fireChangeEvent), account, inputAcc);
            }
        }
        String pwdEl = passItem.form_v1.getElementPassword();
        String pwdValue = passItem.form_v1.getInputPassword(browserActivity.getBaseContext());
        if (pwdEl != null && !pwdEl.isEmpty() && pwdValue != null && !pwdValue.isEmpty()) {
            if (parser.existElement("input", "name", pwdEl) && isAdded()) {
                String password = parser.EscapeChar(pwdEl);
                String inputPass = parser.EscapeChar(pwdValue);
                scripts[1] = String.format(getResources().getString(R.string.script_getElementsByName_and_fireChangeEvent), password, inputPass);
            }
        }
        // setting flag 2: click a button; flag 8 selects the attribute used to find it
        if ((passItem.form_v1.getSettingFlag() & 2) > 0) {
            if (isAdded()) {
                // The attribute used to find the button comes from the button type and flag bit 8.
                // Type 0 uses NAME with bit 8, else VALUE. Types 1 and 2 use NAME with bit 8, else
                // SRC. Type 3 uses ID with bit 8, else INNERTEXT. Any other type keeps SRC.
                // Example: type 3 with flags 11 (1|2|8) gives ID.
                HTMLParser.ATTR_KEY_TYPE attr = HTMLParser.ATTR_KEY_TYPE.SRC;
                switch (passItem.form_v1.getElementButtonType()) {
                    case 0:
                        if ((passItem.form_v1.getSettingFlag() & 8) > 0) {
                            attr = HTMLParser.ATTR_KEY_TYPE.NAME;
                        } else {
                            attr = HTMLParser.ATTR_KEY_TYPE.VALUE;
                        }
                        break;
                    case 1:
                    case 2:
                        if ((passItem.form_v1.getSettingFlag() & 8) > 0) {
                            attr = HTMLParser.ATTR_KEY_TYPE.NAME;
                        }
                        break;
                    case 3:
                        if ((passItem.form_v1.getSettingFlag() & 8) > 0) {
                            attr = HTMLParser.ATTR_KEY_TYPE.ID;
                        } else {
                            attr = HTMLParser.ATTR_KEY_TYPE.INNERTEXT;
                        }
                        break;
                }
                scripts[2] = parser.getButtonClickJavaScript(attr, passItem.form_v1.getElementButton(), passItem.form_v1.getElementButtonType());
            }
        }

        StringBuilder scriptBuilder = new StringBuilder();
        for (String script : scripts) {
            if (script != null && !script.isEmpty()) {
                scriptBuilder.append(script);

            }
        }
        // When no field or button was found, nothing is injected and mExecPassURLList is left as
        // it is.
        if (scriptBuilder.length() == 0) {
            return;
        }
        // The change-event script is appended after the field and button scripts.
        scriptBuilder.append(getResources().getString(R.string.script_fire_change_event));
        String formUrl = passItem.form_v1.getURL();
        // mExecPassURLList works as a toggle per form URL. The first qualifying load injects and
        // adds the URL, and the next load of that same form URL skips and removes it. A form that
        // reloads itself right after the injected submit is therefore not submitted twice in a
        // row; the load after that injects again.
        if(browserActivity.mExecPassURLList.contains(formUrl)){
            if (Application_SSB.ENABLE_URL_LOG) {
                SSBLog.t("not execute.(cancel)" + formUrl);
            } else {
                SSBLog.d("not execute.(cancel)");
            }
            browserActivity.mExecPassURLList.remove(formUrl);
        }else{
            SSBLog.d("execute sso");
            // execPass runs on the bridge thread and WebView must be driven from the UI thread, so
            // the script is posted there.
            execScriptThread(scriptBuilder.toString());
            browserActivity.mExecPassURLList.add(formUrl);
        }
    }

    /**
     * Picks the login parameters for the URL: the first fixed target, then the second, then the
     * first matching portal site. Only the two fixed targets set the home-tap flag. The result is
     * true when script was injected or deliberately skipped, and false when execPass should fall
     * back to stored pass entries.
     */
    public final boolean tryPortalSso(String url){
        SSOParams mParams = null;
        if(ssmParams.CompareTargetURL(url)) {
            browserActivity.setTapHomeButton(true);
            mParams = ssmParams;
        }
        else if(ssfParams.CompareTargetURL(url)){
            browserActivity.setTapHomeButton(true);
            mParams = ssfParams;
        }else if(!portalSites.isEmpty()){
            //SSG_AllowPortalSites
            for(SSOParams params : portalSites){
                if(params.CompareTargetURL(url)){
                    mParams = params;
                    break;
                }
            }
        }
        if(mParams == null) {
            SSBLog.d("not execute.(no params)");
            return false;
        }
        if(htmlSource == null) {
            SSBLog.d("not execute.(no source)");
            return false;
        }
        HTMLParser parser = new HTMLParser(browserActivity,htmlSource);
        if(!parser.existDocument()){
            SSBLog.d("not execute.(failed to create document)");
            return false;
        }

        if (getCopyOnlyWebView() == null) {
            SSBLog.d("WebView not available");
            return false;
        }
        SSBLog.d("make javascript");
        StringBuilder script = new StringBuilder();
        // The change-event script goes first here, unlike execPass where it is appended last.
        script.append(getResources().getString(R.string.script_fire_change_event));
        String[] accElement = mParams.getAccElements();
        boolean existAccountID=false;
        if(accElement !=null && accElement[0] !=null && accElement[1] !=null){
            if(parser.existElement("input", accElement[0], accElement[1]) && isAdded()){
                CommonSharedPreferences pref = new CommonSharedPreferences(browserActivity);
                // The account and password come from the app's own preferences, not from the pass
                // entries.
                String inputAccID = parser.getValueJavaScript("input",accElement[0], accElement[1], pref.getAccount());
                if(inputAccID !=null) {
                    script.append(inputAccID);
                    existAccountID = true;
                }
            }
        }
        String[] pwdElement = mParams.getPwdElements();
        boolean existPassword =false;
        if(pwdElement !=null && pwdElement[0] !=null && pwdElement[1] !=null){
            if(parser.existElement("input",pwdElement[0], pwdElement[1]) && isAdded()){
                CommonSharedPreferences pref = new CommonSharedPreferences(browserActivity);
                String inputPass = parser.getValueJavaScript("input",pwdElement[0], pwdElement[1], pref.getPassword());
                if(inputPass !=null){
                    script.append(inputPass);
                    existPassword = true;
                }
            }
        }
        // Without either field on the page, false lets execPass try the stored entries.
        if(!existAccountID && !existPassword){
            SSBLog.d("not execute.(no id/pwd)");
            return false;
        }
        // The form is submitted or a button clicked only when both fields were found. With only
        // one, that field is filled and nothing is submitted.
        if(existAccountID && existPassword) {
            String pwdScript = null;
            // getFormSubmit chooses submitting the form that holds the password input. Otherwise
            // the configured button is clicked, and its tag defaults to "input" when empty.
            if (mParams.getFormSubmit()) {
                pwdScript = parser.getFormSubmitJavaScript("input", pwdElement[0], pwdElement[1]);
            } else {
                String[] btnElement = mParams.getBtnElements();
                if (btnElement != null && btnElement[0] != null && btnElement[1] != null) {
                    String btnTag = mParams.getBtnTag();
                    if (btnTag == null || btnTag.isEmpty()) btnTag = "input";

                    if (parser.existElement(btnTag, btnElement[0], btnElement[1]) && isAdded()) {
                        pwdScript = parser.getClickJavaScript(btnTag, btnElement[0], btnElement[1]);
                    }
                }
            }

            if(pwdScript !=null) {
                script.append(pwdScript);
            }
        }

        String formUrl = mParams.getTargetURL();
        // A home tap bypasses the toggle and always injects. Otherwise a URL already in the list
        // is skipped and removed, and true is still returned so stored entries are not tried for
        // this page.
        if(!browserActivity.isTapHomeButton() && browserActivity.mExecPassURLList.contains(formUrl)){
            if (Application_SSB.ENABLE_URL_LOG) {
                SSBLog.t("not execute.(cancel)" + formUrl);
            } else {
                SSBLog.d("not execute.(cancel)");
            }
            browserActivity.mExecPassURLList.remove(formUrl);
            return true;
        }
        SSBLog.d("execute PortalSSO(%s)",(browserActivity.isTapHomeButton()?"Home":"Normal"));
        // The home-tap flag is consumed here so only the load started by that tap bypasses the
        // toggle.
        browserActivity.setTapHomeButton(false);
        execScriptThread(script.toString());
        // The URL is added only when absent, so this path keeps at most one copy of it in the
        // list.
        if(!browserActivity.mExecPassURLList.contains(formUrl))
            browserActivity.mExecPassURLList.add(formUrl);
        return true;
    }

    /**
     * The script is wrapped in an immediately invoked function so its variables stay out of the
     * page's global scope. From API 19 it runs through evaluateJavascript, otherwise as a
     * javascript: URL through loadUrlDirect. Callers must be on the UI thread, and nothing runs
     * once the WebView is gone.
     */
    public void execScript(String script){
        SSBLog.d();
        final CopyOnlyWebView currentWebView = this.getCopyOnlyWebView();
        if(currentWebView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                currentWebView.evaluateJavascript(String.format("(function (){%s}());", script), null);
            } else {
                currentWebView.loadUrlDirect(String.format("javascript:{(function (){%s}());}", script));
            }
        }
    }

    /**
     * Posts execScript to the activity's UI thread for callers on the JavaScript bridge thread; it
     * needs browserActivity to be non-null.
     */
    public void execScriptThread(final String script){
        SSBLog.d();
        browserActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                execScript(script);
            }
        });
    }
    /**
     * Called from onPageFinished, already on the UI thread, so it uses execScript directly.
     */
    public void invokeGetPostData(){
        SSBLog.d("invoke get data");
        execScript(getString(R.string.script_invokeGetPostData));
    }

    /**
     * Accessors for the SSL error state kept in mSSLErrorState.
     */
    public AddressBarView.SSLState getSSLErrorState() {
        return mSSLErrorState;
    }

    public void setSSLErrorState(AddressBarView.SSLState sslErrorState) {
        this.mSSLErrorState = sslErrorState;
    }

    /**
     * WebViewのクライアントクラス
     * ブラウザ独自の処理を行う。
     * ページ開始時、終了時の処理、http認証、リダイレクトURL時の処理などを行う。
     */
    public class BrowserWebViewClient extends WebViewClient {
        /**
         * False from onPageStarted until the end of onPageFinished, so a second onPageFinished for
         * the same load does not inject the SSO script again. It is also saved and restored with
         * the instance state.
         */
        public boolean isFinished =false;
        /**
         * Last URL passed to doUpdateVisitedHistory; cleared on each page start.
         */
        public String  visitedUrl;
        /**
         * URL given to onPageStarted; doUpdateVisitedHistory compares it with the history URL.
         */
        public String  pageStartedUrl;
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            SSBLog.d();
            SSBLog.t(url);
            super.doUpdateVisitedHistory(view, url, isReload);
            if(browserActivity != null && pageStartedUrl !=null && !pageStartedUrl.equals(url)) {
                if(pageStartedUrl.equals("file:///android_asset/quickAccess/")) {
                    browserActivity.addressChanged(getTag(), pageStartedUrl);
                }
            }else{
                if(browserActivity != null){
                    browserActivity.addressChanged(getTag(), url);
                }
            }
            this.visitedUrl = url;
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            SSBLog.d("onFormResubmission");
            resend.sendToTarget();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            SSBLog.d("onPageFinished");
            SSBLog.t(url);
            super.onPageFinished(view, url);
            String viewUrl = view.getUrl();
            if(viewUrl != null){
                url = viewUrl;
            }
            SSBLog.t("view.getUrl = " + url);
            if(mReloadForTabChanged) mReloadForTabChanged = false;
            if((view instanceof CopyOnlyWebView)){
                CopyOnlyWebView copyOnlyWebView = (CopyOnlyWebView)view;
                // A pending history clear is done here. Otherwise the one-shot clear flag is
                // dropped once the page has a real title, not empty, "new tab" or "quick access".
                if(copyOnlyWebView.isClearHistory()) {
                    SSBLog.d("clear history.");
                    view.clearHistory();
                }else if(isAdded() && copyOnlyWebView.getClearHistoryFlag() && !view.getTitle().isEmpty()
                        && !view.getTitle().equals(getString(R.string.newTab))
                        && !view.getTitle().equals(getString(R.string.quickAccess))){
                    copyOnlyWebView.clearHistoryFlag();
                }
            }

            // The error page's history is cleared, which keeps back navigation from returning to
            // it.
            if(isCustomErrorPage(url)){
                SSBLog.d("clear history (custom error page)");
                view.clearHistory();
            }

            if(browserActivity != null){
                browserActivity.loadFinished(getTag(),mFailingUrl, view.canGoBack(),view.canGoForward());
            }
            // file: URLs, such as assets and error pages, are never added to browsing history.
            if(!url.startsWith("file://")) {
                historyAdapter.addWebHistory(url, view.getTitle());
            }
            // SSO is considered only for an http or https page that did not fail and is finishing
            // for the first time. It runs when MarsPreferences reports a connection, when a portal
            // site matches, which also sets its wait time in place of 1000, or when a fixed target
            // matches. Example: a portal match with wait 3000 formats script_execPass with the URL
            // and 3000.
            if((url.startsWith("http:") || url.startsWith("https:"))){
                if(mFailingUrl == null) {
                    if(!isFinished) {
                        invokeGetPostData();
                        int nWaitTime = 1000;
                        boolean enableSSO = new MarsPreferences(browserActivity).isConnected();

                        if(!portalSites.isEmpty()){
                            //SSG_AllowPortalSites
                            for(SSOParams current : portalSites){
                                if(current.CompareTargetURL(url)){
                                    nWaitTime = current.getWaitTime();
                                    enableSSO = true;
                                    break;
                                }
                            }
                        }
                        if(ssmParams.CompareTargetURL(url) || ssfParams.CompareTargetURL(url)) enableSSO = true;
                        if(enableSSO) {
                            // The old source is dropped and the URL armed before the script runs,
                            // so execPass only accepts a call for this page that comes with fresh
                            // source.
                            htmlSource = null;
                            passTargetUrl = url;
                            String args = getResources().getString(R.string.script_execPass, url, nWaitTime);
                            execScript(args);
                        }
                    }else{
                        SSBLog.d("Not execute.(multiple finished)");
                    }
                }
            }
            // The page is marked finished and its collected post data dropped, whether or not SSO
            // ran.
            isFinished = true;
            if(!postDataMap.isEmpty())postDataMap.clear();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SSBLog.d("onPageStarted");
            SSBLog.t(url);
            isFinished =false;
            mFailingUrl = null;
            if(view instanceof CopyOnlyWebView) {
                ((CopyOnlyWebView) view).clearTouchIconUrl();
                ((CopyOnlyWebView) view).clearFavicon();
                ((CopyOnlyWebView) view).canAddBookmark();
            }
            view.removeJavascriptInterface("accessibility");
            view.removeJavascriptInterface("accessibilityTraversal");

            try {
                boolean clearOpenSame = false;
                CommonSharedPreferences preferences = new CommonSharedPreferences(browserActivity);
                if (preferences.getOpenSameTab()) {
                    if (preferences.getSpecifyDomain()) {
                        List<String> openParamList = preferences.getDomains();
                        if (openParamList != null && !openParamList.isEmpty()) {
                            Uri uri = Uri.parse(url);
                            String host = uri.getHost();
                            if (host != null) {
                                for (String regex : openParamList) {
                                    regex = regex.replaceAll("\\*", ".*");
                                    if (host.matches(regex)) {
                                        clearOpenSame = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        clearOpenSame = true;
                    }
                }
                view.getSettings().setSupportMultipleWindows(!clearOpenSame);
            } catch (Exception e) {
                SSBLog.d(e);
            }

            // Recorded after super: the started URL, plus cleared post data, visited URL and pass
            // target, so no bridge call from the old page is accepted.
            super.onPageStarted(view, url, favicon);
            pageStartedUrl = url;
            postDataMap.clear();
            visitedUrl = null;
            passTargetUrl = null;
        }

        /**
         * Only above API 19: true when the URL equals a failing file: URL recorded by
         * onReceivedError, or is the fileNotFound asset directory that showErrorPage uses as its
         * base URL.
         */
        public final boolean isCustomErrorPage(String url){
            boolean isErrorPage = false;
            if (url != null) {
                if (Build.VERSION.SDK_INT > 19) {//KITKAT
                    isErrorPage = (mFailingUrl != null
                            && mFailingUrl.startsWith("file://")
                            && mFailingUrl.equals(url))
                            || url.equals("file:///android_asset/fileNotFound/");
                }
            }
            return isErrorPage;
        }

        /**
         * http auth request
         * @param view webview
         * @param handler service authentication
         * @param host host address
         * @param realm realm
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            SSBLog.t(Application_SSB.SSBP_DEBUGTRACE ? view.getUrl() : "");
            boolean visibility = false;
            if(getActivity() !=null && getActivity() instanceof Activity_Browser) {
                visibility = ((Activity_Browser)getActivity()).isVisibilityFragment(getTag());
                SSBLog.d("is Visibility Fragment (%b)",visibility);
            }
            if(visibility) {
                DialogFragment_HttpAuth dialog = DialogFragment_HttpAuth.newInstance(host, realm);
                dialog.setTargetFragment(Fragment_Browser.this, SSBConst.REQUEST_CODE_DIALOG_HTTP_AUTH);
                httpAuthHandler = handler;
                dialog.show(getFragmentManager(), HttpAuthDialogTag);
            }else{
                handler.cancel();
                httpAuthHandler = null;
            }
        }

        /**
         * @param view web view
         * @param realm realm
         * @param account account
         * @param args value
         */
        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            // The URL is logged only when the debug trace flag is set; handling is left to the
            // default.
            SSBLog.t(Application_SSB.SSBP_DEBUGTRACE ? view.getOriginalUrl() : "");
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        @SuppressWarnings("unchecked")
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request){
            SSBLog.v();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                KeyChain.choosePrivateKeyAlias(browserActivity, new KeyChainAliasCallback() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void alias(String s) {
                        if(s != null && !s.isEmpty()) {
                            try {
                                PrivateKey key = KeyChain.getPrivateKey(browserActivity, s);
                                X509Certificate[] certificates = KeyChain.getCertificateChain(browserActivity, s);
                                request.proceed(key, certificates);
                                String hostString = String.format("%s:%s", request.getHost(), String.valueOf(request.getPort()));
                                browserActivity.mCertHostMap.put(hostString, s);
                                SSBLog.t("put cert map: %s(%s)", hostString, s);
                            } catch (Exception e) {
                                SSBLog.d(e);
                                request.cancel();
                            }
                        }else{
                            request.cancel();
                        }
                    }
                },request.getKeyTypes(),request.getPrincipals(),request.getHost(),request.getPort(),null);

            }else{
                super.onReceivedClientCertRequest(view, request);
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
            SSBLog.t(Application_SSB.SSBP_DEBUGTRACE ? url : "");
            if(getActivity() instanceof Activity_Browser) {
                ((Activity_Browser)getActivity()).closeFindScreenMode();
            }
            if(handleQuickAccessUrl(webView, url)){
                return true;
            }
            if(url.startsWith("ssg+http:") || url.startsWith("ssg+https:")) {
                if (webView != null && webView instanceof CopyOnlyWebView) {
                    // strip the "ssg+" prefix
                    webView.loadUrl(url.substring(4));
                    return true;
                }
            }else if(url.startsWith("http:") || url.startsWith("https:") ){
                if(webView != null && webView instanceof CopyOnlyWebView && ((CopyOnlyWebView)webView).equalQABaseURL()){
                    webView.loadUrl(url);
                    return true;
                }
            }else {
                // If the application is set to not handle any scheme that was not http or https,
                // the app will not handle either.
                if (SSGPolicyUtil.openLinksOtherThenHTTP_inTheApp(getContext())) {
                    // See if we can handle the URL with chosen handler.
                    // It can happen that the URL is simply unhandleable.
                    // If this is the case, just let it be.
                    Intent intent = null;
                    // tel: URLs go to a dialer-capable activity through a browsable VIEW intent.
                    if (url.startsWith("tel:")) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    } else {
                        String[] schemes = {
                                "com050voip://", //  com050(050plus)
                                "com050voipbiz://", //  com050 BizPlus
                                "mobilechoice://", //  Mobile Choice
                                "ciscotel://", //  Cisco Jsbc
                                "smartalk://", //  Smart+Alk
                                "skype://",    //  Skype™
                                "rakutendenwa://" //  楽天であんしん電話
                        };

                        for (int i = 0; i < schemes.length; i++) {
                            if (url.startsWith(schemes[i])) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                break;
                            }
                        }
                    }
                    if (intent != null) {
                        try {
                            // NEW_TASK starts the handler outside this task; when no activity can
                            // handle the intent, it is only logged.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            SSBLog.d("activity not found");
                        }
                    } else {
                        SSBLog.d("handler not found");
                    }
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(webView, url);
        }

        /**
         * エラーページ表示処理
         * onReceivedErrorから呼ばれる。
         * @param view WebView
         * @param errorCode エラーコード
         * @param description エラー内容詳細
         * @param failingUrl 実行しようとしたUrl
         */
        public final void showErrorPage(WebView view, int errorCode, String description, String failingUrl){
            String html = null;
            String baseUrl = null;
            if(Build.VERSION.SDK_INT >Build.VERSION_CODES.KITKAT && failingUrl !=null && failingUrl.startsWith("file://")){
                String file = "fileNotFound/index.html";
                try {
                    html = readAssetText(file);
                } catch (IOException e) {
                    // no error page is shown without the template
                }
                if (html !=null && !html.isEmpty()){
                    int fileNameIndex = failingUrl.lastIndexOf(File.separatorChar);
                    String fileName = "";
                    if(fileNameIndex != -1){
                        fileName = failingUrl.substring(fileNameIndex+1);
                    }
                    String replaceTitle = getContext().getString(R.string.err_msg_fileUnavailable);
                    String replaceFail = getContext().getString(R.string.msg_failedFile);
                    String replaceWhy = getContext().getString(R.string.msg_descriptionFailed);
                    String replaceDesc = description == null ? "" : description;
                    html = html.replace("@@Title", TextUtils.htmlEncode(replaceTitle))
                            .replace("@@WordFail", TextUtils.htmlEncode(replaceFail))
                            .replace("@@WordDesc",TextUtils.htmlEncode(replaceWhy))
                            .replace("@@FileName",TextUtils.htmlEncode(fileName))
                            .replace("@@Description",TextUtils.htmlEncode(replaceDesc));
                    baseUrl = "file:///android_asset/fileNotFound/";
                }
            }
            if (html !=null && !html.isEmpty()){
                // The view first navigates to the base URL and then loads the generated HTML with
                // that same base as its history URL, which is the URL isCustomErrorPage
                // recognizes.
                if(baseUrl == null || baseUrl.isEmpty())baseUrl = "file:///android_asset/fileNotFound/";
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
                    view.loadUrl(baseUrl);
                }
                view.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", baseUrl);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            SSBLog.v("%s (%d)",description, errorCode);
            Application_SSB application = (Application_SSB) browserActivity.getApplication();
            SSGSocket.SSG_SOCKET_ERROR connect_err = application.getSsgProxy().getConnect_err();
            switch (connect_err) {
                case SSGSOCKET_ERR_INVALIDCERT:
                case SSGSOCKET_ERR_NEEDCLIENTCERT:
                case SSGSOCKET_ERR_NEEDAUTH:
                case SSGSOCKET_ERR_AUTHFAILED:
                case SSGSOCKET_ERR_ATTRCHECK:
                case SSGSOCKET_ERR_DIFFAUTHSETTINGS:
                    Toast.makeText(getActivity(), getString(R.string.err_msg_reconnectFail), Toast.LENGTH_SHORT).show();
                    application.unLock();
                    application.setLogoutReason(0);
                    browserActivity.ssbForceLogout();
                    break;
                case SSGSOCKET_ERR_POLICYUPDATED:
                    application.unLock();
                    application.setLogoutReason(1);
                    browserActivity.ssbForceLogout();
                    break;
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
            mFailingUrl = failingUrl;
            showErrorPage(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
            SSBLog.d("onReceivedSslError");
            SSBLog.t("err : %s",error.getUrl());
            SSBLog.t("base: %s",view.getUrl());
            if(browserActivity == null) {
                handler.cancel();
                return;
            }
            try {
                URL pageUrl = new URL(view.getUrl());
                URL errUrl = new URL(error.getUrl());
                if (!pageUrl.getHost().equalsIgnoreCase(errUrl.getHost())) {
                    SSBLog.d("SSLError handler cancel");
                    handler.cancel();
                    return;
                }
            } catch (MalformedURLException e) {
                SSBLog.d(e);
            }
            if (browserActivity.isContainsSslError(error)) {
                SSBLog.d("already warned");
                handler.proceed();
                return;
            }
            browserActivity.setSslErrorInvalid(error.getUrl(), getTag());
            CommonDialogFragment dialog = null;
            try {
                dialog = CommonDialogFragment.newOkCancelDialogInstance(getString(R.string.title_dialog_sslError),
                        getString(R.string.msg_ssl_confirm,
                                new URI(error.getUrl()).getAuthority()));

            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (dialog != null) {
                List<Object> objList = new ArrayList<>();
                objList.add(handler);
                objList.add(error);
                dialog.setTargetFragment(Fragment_Browser.this, 0);
                dialog.setValue(objList);
                // A dialog that cannot be cancelled leaves OK or Cancel as the only ways to
                // resolve the handler in onDialogButtonClick. When the fragment is not resumed,
                // the request is cancelled instead of showing it.
                dialog.setCancelable(false);
                if (isResumed()) {
                    dialog.show(getFragmentManager(), SslErrorDialogTag);
                } else {
                    handler.cancel();
                }
            } else {
                handler.cancel();
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String path = uri.getPath();
            if(path !=null && path.startsWith("file:///") && path.endsWith(".png")){
                String filesDir = browserActivity.getFilesDir().getPath();
                int subIndex =path.indexOf("/pbk");
                filesDir += path.substring(subIndex);
                try {
                    InputStream is;
                    File file = new File(filesDir);
                    if(file.exists()) {
                        is = new FileInputStream(filesDir);
                    }else{
                        is = getResources().openRawResource(R.raw.qa_default_bm);
                    }
                    return new WebResourceResponse("image/png", null, is);
                } catch (FileNotFoundException e) {
                    SSBLog.d(e);
                    return super.shouldInterceptRequest(view, request);
                }
            }else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        /**
         * URLが独自スキームの場合、その実処理を行う。
         * @param webView Webview
         * @param url 処理対象のUrl
         * @return true OverrideUrlLoading処理をおこなわない
         */
        public final boolean handleQuickAccessUrl(WebView webView, String url){
            QuickAccess.DefaultItem defaultItem = QuickAccess.getDefaultItemFromScheme(url);
            if(defaultItem == null){
                if(url.startsWith("intent://SSD/")){
                    browserActivity.launchSSDClient();
                    return true;
                }else if(url.startsWith("intent://url_string/")){
                    webView.stopLoading();
                    browserActivity.loadUrl(url.substring("intent://url_string/".length()), false);
                    return true;
                }
                return false;
            }
            switch (defaultItem){
                case COMMON_BOOKMARK:
                    //共有ブックマーク
                    browserActivity.showCommonBookmark();
                    break;
                case PERSONAL_BOOKMARK:
                    //個人ブックマーク
                    browserActivity.showPersonalBookmark();
                    break;
                case DOWN_LOAD:
                    //ダウンロード
                    Intent intent = new Intent(browserActivity, Activity_Download.class);
                    browserActivity.startActivityForResult(intent,SSBConst.REQUEST_CODE_DOWNLOAD);
                    break;
                case SMART_ON_CODE:
                    //文字外部ブックマーク
                    if(url.startsWith(QuickAccess.DefaultItem.SMART_ON_CODE.toScheme())) {
                        browserActivity.loadSubCode(false);
                    }
                    break;
                case SMART_ON_ID:
                    //社内ブックマーク
                    browserActivity.showBrowserAuth();
                    break;
                case HOME:
                    //ホーム(ポータルサイトURL表示)
                    if (getActivity().getApplication() instanceof Application_SSB) {
                        String portalUrl = SSGPolicyUtil.getPortalAddress(getContext());
                        if(portalUrl !=null && !portalUrl.isEmpty()) {
                            webView.stopLoading();
                            // The home-tap flag lets tryPortalSso inject login on the portal page
                            // even if its URL is already in mExecPassURLList.
                            browserActivity.setTapHomeButton(true);
                            browserActivity.loadUrl(portalUrl, false);
                        }
                    }
                    break;
                case SETTING:
                    // The list dialog reports back to this fragment with REQUEST_CODE_QA_MENU,
                    // which onDialogItemClick turns into the customize screen.
                    CommonDialogFragment target = CommonDialogFragment.newListDialogInstance(R.string.title_quickAccessLayout,R.array.qaCustomMenuList);
                    target.setTargetFragment(Fragment_Browser.this,SSBConst.REQUEST_CODE_QA_MENU);
                    target.show(getFragmentManager(),getTag());
                    break;
            }
            return true;
        }

    }

    /**
     * FileDownloadTaskLoaderのコールバッククラス
     * Loaderからダウンロードが行われる。
     */
    public class DownloadLoaderCallbacks implements LoaderManager.LoaderCallbacks<FileDownloadTaskLoader.ResultData>{

        @Override
        public Loader<FileDownloadTaskLoader.ResultData> onCreateLoader(int id, Bundle args) {
            String url = args.getString(downloadUrlKey, null);
            String cookies = args.getString(cookiesKey, "");
            String mimeType = args.getString(mimeTypeKey, "");
            String contentDisposition = args.getString(contentDispositionKey, "");
            String userAgent = args.getString(userAgentKey,null);
            String certAlias = args.getString(certAliasKey,null);
            List<Object> lst = (List<Object>)args.getSerializable(postDataKey);
            HashMap<String,String> postData = null;
            if(lst != null && lst.size() > 0 && lst.get(0) instanceof HashMap){
                postData = new HashMap<>((HashMap<String, String>)lst.get(0));
            }
            Loader<FileDownloadTaskLoader.ResultData> loader = null;
            if(url !=null && !url.isEmpty() && browserActivity != null){
                loader = new FileDownloadTaskLoader(browserActivity, url, userAgent, contentDisposition, mimeType);
                FileDownloadTaskLoader currentLoader = ((FileDownloadTaskLoader)loader);
                currentLoader.setCookiesString(cookies);
                currentLoader.setPostData(postData);
                currentLoader.setCertAlias(certAlias);
                currentLoader.setProgressDialogFragment(browserActivity.createProgressFragment());
                currentLoader.setRefURL(getCopyOnlyWebView().getUrl());
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<FileDownloadTaskLoader.ResultData> loader, FileDownloadTaskLoader.ResultData data) {
            if(loader.getId() == SSBConst.LOADER_ID_FILE_DOWNLOAD){
                SSBLog.d();
                Fragment_Browser.this.getActivity().getSupportLoaderManager().destroyLoader(SSBConst.LOADER_ID_FILE_DOWNLOAD);
                Fragment_Browser.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Fragment progressFragment = getActivity().getSupportFragmentManager().findFragmentByTag(FileDownloadTaskLoader.DL_PROGRESS_DIALOG_TAG);
                        if(progressFragment !=null && progressFragment instanceof ProgressDialogFragment) {
                            Dialog dialog = ((ProgressDialogFragment) progressFragment).getDialog();
                            if(dialog != null && dialog instanceof ProgressDialog){
                                ProgressDialog progressDialog = (ProgressDialog)dialog;
                                if(progressDialog.isIndeterminate()){
                                    progressDialog.setIndeterminate(false);
                                    progressDialog.setProgress(progressDialog.getMax());
                                }
                            }
                        }
                    }
                });
                // Download bookkeeping runs on the current thread, while dialog updates are posted
                // to the UI thread.
                if(data.isSuccess()) {
                    File file = data.getFile();
                    if (file != null) {
                        final DownloadItem displayItem = new DownloadItem(file.getName(), data.getFromURL(), file.getPath(), file.length());
                        displayItem.setDownloadDateTime(new Date());
                        DownloadUtils downloadUtils = new DownloadUtils(getContext());
                        downloadUtils.addDownloadItemList(displayItem);
                        Fragment_Browser.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Fragment progressFragment = getActivity().getSupportFragmentManager().findFragmentByTag(FileDownloadTaskLoader.DL_PROGRESS_DIALOG_TAG);
                                if(progressFragment !=null && progressFragment instanceof ProgressDialogFragment) {
                                    ((ProgressDialogFragment) progressFragment).setTagObject(displayItem);
                                    Button button = ((ProgressDialogFragment) progressFragment).getButton(DialogInterface.BUTTON_POSITIVE);
                                    if (button != null) button.setEnabled(true);
                                    Dialog dialog = ((ProgressDialogFragment) progressFragment).getDialog();
                                    if(dialog != null && dialog instanceof ProgressDialog){
                                        ((ProgressDialog)dialog).setMessage(getString(R.string.completeDownload));
                                    }
                                }
                            }
                        });
                    }
                }else{
                    int errorMsgId = R.string.downloadFailed;
                    if(data.getErrorMessageID() > 0){
                        errorMsgId = data.getErrorMessageID();
                    }
                    final int finalErrorMsgId = errorMsgId;
                    Fragment_Browser.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(),finalErrorMsgId,Toast.LENGTH_SHORT).show();
                            Fragment progressFragment = getActivity().getSupportFragmentManager().findFragmentByTag(FileDownloadTaskLoader.DL_PROGRESS_DIALOG_TAG);
                            if(progressFragment !=null && progressFragment instanceof ProgressDialogFragment) {
                                Dialog dialog = ((ProgressDialogFragment) progressFragment).getDialog();
                                if (dialog != null) dialog.dismiss();
                            }
                            // A tab that only existed for the download, one with no URL, the blank
                            // address or no original URL, is closed or navigated back.
                            if(getCopyOnlyWebView() != null){
                                if(getCopyOnlyWebView().getUrl() == null
                                        || getCopyOnlyWebView().getUrl().equals(getString(R.string.addressBlank))
                                        || getCopyOnlyWebView().getOriginalUrl() == null){
                                    browserActivity.emptyCurrentBrowserCloseOrBack(getCopyOnlyWebView().canGoBack());
                                }
                            }
                        }
                    });

                }
            }
        }

        @Override
        public void onLoaderReset(Loader<FileDownloadTaskLoader.ResultData> loader) {

        }
    }

    /**
     * WebViewにダウンロードリスナーとしてセットされる。
     * 起動したいURLを確認してファイルかどうかの判定をして処理を行う。
     */
    public class DownloadStartListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            SSBLog.d("mimeptype -- %s, contentDisposition -- %s",mimeType,contentDisposition);
            FragmentActivity activity = getActivity();
            if(activity instanceof Activity_Browser){
                ((Activity_Browser) activity).closeFindScreenMode();
            }

            if(url.startsWith("file://")){
                String filePath = url.replace("file://","");
                File file = new File(filePath);
                openInViewer(file);
                return;
            }
            Bundle fileDLArgs = new Bundle();
            fileDLArgs.putString(downloadUrlKey, url);
            fileDLArgs.putString(cookiesKey, CookieManager.getInstance().getCookie(url));
            fileDLArgs.putString(mimeTypeKey, mimeType);
            fileDLArgs.putString(contentDispositionKey,contentDisposition);
            fileDLArgs.putString(userAgentKey,getCopyOnlyWebView().getOrgUserAgent());
            String alias = browserActivity.getClientCertAlias(url);
            if(alias !=null){
                fileDLArgs.putString(certAliasKey, alias);
            }
            List<Object> list = new ArrayList<>();
            // The map is wrapped in a list so it can travel as one Serializable; onCreateLoader
            // copies it back out into a new HashMap.
            list.add(postDataMap);
            fileDLArgs.putSerializable(postDataKey, (Serializable) list);
            Fragment_Browser.this.getActivity().getSupportLoaderManager().restartLoader(SSBConst.LOADER_ID_FILE_DOWNLOAD, fileDLArgs, new DownloadLoaderCallbacks());
        }
    }

    /***
     * WebChromeClientを拡張したクラス
     * 各種コールバックメソッドを処理できるようにしている。
     */
    public class BrowserChromeClient extends WebChromeClient {
        public BrowserChromeClient(){
            // Needs browserActivity, which onCreate sets before onCreateView creates this client.
            if(browserActivity.getApplication() instanceof Application_SSB){
                ((Application_SSB)browserActivity.getApplication()).getSSGPolicy();
            }
        }
        /**
         * Reports load progress for this tab, identified by the fragment tag.
         */
        public void onProgressChanged(WebView view, int newProgress) {
            if(browserActivity != null){
                browserActivity.progressChange(getTag(), newProgress);
            }
        }

        public void onReceivedTitle(WebView view, String title) {
            if(browserActivity != null){
                // The blank page's title is shown as the new-tab label.
                if(title.equals(getString(R.string.addressBlank))){
                    title = getString(R.string.newTab);
                }
                browserActivity.titleChanged(getTag(),title);
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message result) {
            SSBLog.d("onCreateWindow");
            boolean canOpenNewTab = isUserGesture || SSGPolicyUtil.allowDisplayOfPopupWindow(getContext());
            //ポップアップがブロックされていない場合は新しいタブを開く
            if(canOpenNewTab) {
                if(browserActivity != null) {
                    browserActivity.openNewTab(result);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onCloseWindow(WebView window) {
            SSBLog.d("onCloseWindow");
            super.onCloseWindow(window);
            if(browserActivity !=null) {
                browserActivity.closeTab(getTag());
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if(consoleMessage != null) {
                SSBLog.d(consoleMessage.message() + "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
            }
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            if(view instanceof CopyOnlyWebView) {
                ((CopyOnlyWebView) view).setFavicon(icon);
            }
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            super.onReceivedTouchIconUrl(view, url, precomposed);
            if(view instanceof CopyOnlyWebView) {
                ((CopyOnlyWebView) view).setTouchIconUrl(url);
            }
        }

        // File chooser callbacks of older WebView versions
        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            SSBLog.d("open FileChooser(old)");
            openFileChooser2(uploadMsg);
        }

        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            SSBLog.d("open FileChooser");
            openFileChooser2(uploadMsg);
        }

        /**
         * Appends an intent for this app's DOWNLOAD_VIEW action to the chooser's initial intents:
         * [camera] becomes [camera, download], and none becomes [download]. It must run after
         * addCameraIntent, which replaces the array.
         */
        public final void addDownloadIntent(Intent intent){
            Intent downloadIntent = new Intent(getString(R.string.packagename) + ".DOWNLOAD_VIEW");
            Intent[] initialIntents = (Intent[]) intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            Intent[] newInitIntents;
            int newIndex = 0;
            if(initialIntents == null){
                newInitIntents = new Intent[1];
            }else{
                newInitIntents = new Intent[initialIntents.length+1];
                for (Intent initialIntent : initialIntents) {
                    newInitIntents[newIndex++] = initialIntent;
                }
            }
            newInitIntents[newIndex] = downloadIntent;
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, newInitIntents);
        }
        /**
         * The shared folder is emptied first, so it holds only the new capture target, named
         * "image_" + yyyyMMddHHmmss + ".jpg". The capture intent writes to cameraImageUri with
         * read and write grants and replaces the initial intents. If the folder cannot be created
         * or anything throws, the chooser opens without a camera option.
         */
        public final void addCameraIntent(Intent intent){
            try {
                SharedFileUtils.removeAll(getContext());
                if(SharedFileUtils.createDir(getContext()) == null){
                    return;
                }
                CharSequence _now = android.text.format.DateFormat.format("yyyyMMddHHmmss", new java.util.Date());
                String _filename = "image_" + _now.toString() + ".jpg";
                File file = new File(SharedFileUtils.getDirPath(getContext()), _filename);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, _filename);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                cameraImageUri = FileProvider.getUriForFile(
                        getContext(),
                        getString(R.string.packagename) + ".fileprovider",
                        file);
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                captureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent[] initialIntents = {captureIntent};
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
            }catch (Exception e){
                SSBLog.d(e);
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Fragment_Browser.this.filePathCallback = null;
            Fragment_Browser.this.cameraImageUri = null;

            if(SSGPolicyUtil.banFileUpload(getContext())){
                CommonDialogFragment warningDialog = CommonDialogFragment.newOkDialogInstance(getString(R.string.title_dialog_sslError),
                        getString(R.string.msg_file_upload));
                warningDialog.setTargetFragment(Fragment_Browser.this,0);
                warningDialog.show(getFragmentManager(), "warning");
                filePathCallback.onReceiveValue(null);
            }else {
                Fragment_Browser.this.filePathCallback = filePathCallback;
                Intent requestIntent = null;
                switch (SSGPolicyUtil.getUploadSourceFolder(getContext())) {
                    case DOWNLOAD_FOLDER:
                        requestIntent = Intent.createChooser(new Intent(getString(R.string.packagename) + ".DOWNLOAD_VIEW"),
                                browserActivity.getString(R.string.select_file));
                        break;
                    case LOCAL_AND_DOWNLOAD:
                        requestIntent = Intent.createChooser(fileChooserParams.createIntent(),
                                browserActivity.getString(R.string.select_file));
                        addCameraIntent(requestIntent);
                        addDownloadIntent(requestIntent);
                        break;
                    default:
                        requestIntent = Intent.createChooser(fileChooserParams.createIntent(),
                                browserActivity.getString(R.string.select_file));
                        addCameraIntent(requestIntent);
                        break;
                }
                if (requestIntent != null)
                    startActivityForResult(requestIntent, SSBConst.REQUEST_CODE_FILECHOOSER);
            }
            return true;
        }

        /**
         * Webページの位置情報のアクセスをハンドルするためのメソッド
         * @param origin Uriスキームとホスト名を表す文字列
         * @param callback origin用のGeolocationPermissionのコールバック
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // From API 23, when location permission is missing, the app requests it with code 100
            // only if it has never asked or the system suggests a rationale, and records that it
            // asked. When the permission is held, the user confirms per origin in a dialog that
            // onDialogButtonClick answers.
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    browserActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=PackageManager.PERMISSION_GRANTED){
                CommonSharedPreferences pref = new CommonSharedPreferences(getContext());
                if(!pref.isRequestedPermission(Manifest.permission.ACCESS_FINE_LOCATION) || browserActivity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    SSBLog.d("requestPermissions");
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},100);
                    pref.setRequestedPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }else {
                CommonDialogFragment locPermissionDialog = CommonDialogFragment.newOkCancelDialogInstance(getString(R.string.warning),
                        getString(R.string.msg_access_location, origin));
                locPermissionDialog.setTargetFragment(Fragment_Browser.this, 0);
                GeoPermissionRequest geoPermission = new GeoPermissionRequest(origin, callback);
                locPermissionDialog.setValue(geoPermission);
                locPermissionDialog.setCancelable(false);
                locPermissionDialog.show(getFragmentManager(), "GeoPermissionConfirm_Dialog");
            }
        }
    }

    /**
     * Pairs the origin with its WebView callback so the confirmation dialog can hand both back to
     * onDialogButtonClick as its value.
     */
    public class GeoPermissionRequest implements Serializable{
        public String origin;
        public GeolocationPermissions.Callback geoCallback;
        public GeoPermissionRequest(String origin, GeolocationPermissions.Callback callback){
            this.origin = origin;
            this.geoCallback = callback;
        }
    }

    /**
     * Single-Uri path for old WebViews. A banned upload shows a warning and passes null; otherwise
     * any openable file can be picked and handleFileResult receives it.
     */
    public final void openFileChooser2(ValueCallback<Uri> uploadMsg) {

        fileUploadCallback =null;
        cameraImageUri = null;

        if(SSGPolicyUtil.banFileUpload(getContext())){
            CommonDialogFragment warningDialog = CommonDialogFragment.newOkDialogInstance(getString(R.string.title_dialog_sslError),
                    getString(R.string.msg_file_upload));
            warningDialog.setTargetFragment(Fragment_Browser.this,0);
            warningDialog.show(getFragmentManager(), "warning");
            uploadMsg.onReceiveValue(null);
        }else {
            fileUploadCallback = uploadMsg;

            Intent requestIntent = new Intent(Intent.ACTION_GET_CONTENT);
            requestIntent.addCategory(Intent.CATEGORY_OPENABLE);
            requestIntent.setType("*/*");
            startActivityForResult(Intent.createChooser(requestIntent, browserActivity.getString(R.string.select_file))
                    , SSBConst.REQUEST_CODE_FILECHOOSER_OLD);
        }
    }

    public final void handleFileResult(int resultCode, Intent intent){
        if (fileUploadCallback != null) {
            Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
            if(result != null) {
                String path = SSBUtils.getPath(browserActivity, result);
                result = path != null ? Uri.parse("file://" + path) : null;
            }
            if (result == null) {
                SSBLog.d("Upload no file");
            } else {
                SSBLog.d(("Upload file : " + result.toString()));
            }
            fileUploadCallback.onReceiveValue(result);
        }
    }

    /**
     * RESULT_OK results come from FileChooserParams.parseResult and, when that yields nothing,
     * from the camera URI. The download-folder chooser's own result code supplies a file path
     * instead. Null results tell the page the choice was cancelled.
     */
    public final void handleFilePathResult(int resultCode, Intent intent){
        if (filePathCallback != null) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                }

                if (results == null) {
                    // If there is not data, then web page may use the camera
                    if (cameraImageUri != null) {
                        results = new Uri[]{cameraImageUri};
                    }
                }
            } else if(resultCode == SSBConst.RESULT_FILE_CHOOSER_SELECT_ITEM){
                // a file was picked from the download folder
                String filePath = intent.getStringExtra(Fragment_DownloadFileChooser.EXTRA_KEY_PATH);
                File file = new File(filePath);
                // The shared folder is emptied before the copy, so the page gets a FileProvider
                // URI for a private copy of the chosen download and any earlier camera file is
                // removed.
                SharedFileUtils.removeAll(requireContext());
                File cacheFile = SharedFileUtils.copyTo(requireContext(),file);
                if (cacheFile !=null){
                    Uri resultUri = FileProvider.getUriForFile(
                            requireContext(),
                            getString(R.string.packagename) + ".fileprovider",
                            cacheFile);
                    results = new Uri[]{resultUri};
                }
            }
            if(results != null){
                for(Uri item:results){
                    SSBLog.d("Upload file : "+item.toString());
                }
            }else{
                SSBLog.d("Upload no file");
            }
            filePathCallback.onReceiveValue(results);
        }
    }

    /**
     * Lines are joined without their line breaks, so "a\nb" becomes "ab"; this suits the HTML
     * template read by showErrorPage. Both streams are closed in finally and a read failure is
     * thrown again.
     */
    public final String readAssetText(String filePath) throws IOException {
        SSBLog.d();
        String text = "";
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try{
            inputStream = getContext().getAssets().open(filePath);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                text +=str;
            }
        }catch (IOException e){
            throw e;
        }
        finally {
            if(bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(inputStream !=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return text;
    }

    /**
     * DocViewer picks the app for the file. When none is found the error is only logged and the
     * file stays where it is.
     */
    public final void openInViewer(File file) {
        try {
            SSBLog.d("Open file(%s) in viewer.",file.getName());
            DocViewer.show(browserActivity, file);
        } catch (ActivityNotFoundException e) {
            SSBLog.d(e);
            // could not find suitable application to open the file(extension); the file stays
        }
    }


}
