/*
 * Points WebView network traffic at a proxy, by default the fixed local endpoint
 * LOCAL_PROXY:LOCAL_PROXY_PORT, and restores the previous setting, choosing a reflection technique
 * by Android API level. setProxy uses the WebViewCore bridge up to API 15, the WebViewClassic
 * route on API 16–18, and on later levels sets system properties (only up to KitKat) and calls the
 * app's registered proxy-change receivers directly. resetProxy clears the RequestQueue proxy up to
 * API 13, reinstalls the system proxy through the same bridges up to API 18, and on later levels
 * reinstalls Application_SSB's default host and port. The helpers readField, getFieldValue,
 * setFieldValue and invokeMethod wrap reflection and put each field's accessibility flag back
 * afterwards. Most failures are caught and logged through SSBLog.
 */
package jp.co.zensavia.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.securebrowserpro.Application_SSB;

public class ProxySetting {
    public static final String LOCAL_PROXY        = "localhost";
    public static final int    LOCAL_PROXY_PORT   = 1235;

    /**
     * Calls WebView's static disablePlatformNotifications through reflection. The set paths call
     * it before installing the local proxy, and resetProxy re-enables notifications. Any failure
     * is only logged.
     */
    public static void disableWebViewNotifications() {
        try {
            final Class<?> cls =  Class.forName("android.webkit.WebView");
            final Method ethod = cls.getDeclaredMethod("disablePlatformNotifications");
            ethod.setAccessible(true);
            // The null cast to Object[] becomes the receiver argument with no further arguments,
            // which works because the target is static.
            ethod.invoke((Object[])null);
        }
        catch (Exception e) {
            SSBLog.d(e);
        }
    }

    public static void enableWebViewNotifications() {
        try {
            final Class<?> cls =  Class.forName("android.webkit.WebView");
            final Method ethod = cls.getDeclaredMethod("enablePlatformNotifications");
            ethod.setAccessible(true);
            ethod.invoke((Object[])null);
        }
        catch (Exception e) {
            SSBLog.d(e);
        }
    }

    /**
     * Reads a field even when it is private, then puts back the field's original accessibility
     * flag. For a static field, obj is ignored.
     */
    public static Object readField(final Field field, final Object obj)
                                throws IllegalArgumentException, IllegalAccessException {
        boolean accessible = field.isAccessible();

        field.setAccessible(true);
        Object ret = field.get(obj);
        field.setAccessible(accessible);
        return ret;
    }

    public static Object invokeMethod(final Object object,
                                       final String methodName,
                                       final Object[] params,
                                       final Class<?>... types)
                                       throws Exception {
        // The object may be a Class, which allows calls to static methods. getMethod finds only
        // public methods, including inherited ones.
        Class<?> cls = object instanceof Class ? (Class<?>) object : object.getClass();
        // Null types means a no-argument method is looked up, and params is then ignored.
        if (types != null) {
            Method method = cls.getMethod(methodName, types);
            return method.invoke(object, params);
       }
       Method method = cls.getMethod(methodName);
       return method.invoke(object);
   }

    public static Object getFieldValue(final Object obj, final String name)
                                        throws SecurityException, NoSuchFieldException,
                                               IllegalArgumentException, IllegalAccessException {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = obj.getClass().getDeclaredField(name);
        boolean accessible = field.isAccessible();

        field.setAccessible(true);
        Object out = field.get(obj);
        field.setAccessible(accessible);
        return out;
    }

    public static void setFieldValue(final Object obj, final String name, final Object value)
                                      throws SecurityException, NoSuchFieldException,
                                             IllegalArgumentException, IllegalAccessException {
        Field field = obj.getClass().getDeclaredField(name);
        boolean accessible = field.isAccessible();

        field.setAccessible(true);
        field.set(obj, value);
        field.setAccessible(accessible);
    }

    public static Object getRequestQueue(final Context context) throws Exception {
        Object ret = null;
        // Class.forName throws ClassNotFoundException when the class is absent, and the exception
        // goes to the caller, which resetProxy catches.
        Class<?> networkClass = Class.forName("android.webkit.Network");
        if (networkClass != null) {
            // Gets the android.webkit.Network singleton through its static getInstance(Context),
            // then reads its private mRequestQueue.
            Object networkObj = invokeMethod(networkClass, "getInstance", new Object[] {context}, new Class[] { Context.class });
            if (networkObj != null) {
                ret = getFieldValue(networkObj, "mRequestQueue");
            }
        }
        return ret;
    }

    public static String getSystemProxyHost() {
        // Turns an unset or empty property into null.
        String host = System.getProperty("http.proxyHost");
        return TextUtils.isEmpty(host) ? null : host;
    }

    /**
     * Returns -1 when no host is configured. Integer.parseInt throws NumberFormatException on null
     * or non-numeric text, so a missing or bad port also gives -1.
     */
    public static int getSystemProxyPort() {
        String hostStr = getSystemProxyHost();
        if (hostStr == null) {
            return -1;
        }
        try {
            return Integer.parseInt(System.getProperty("http.proxyPort"));
        } catch (NumberFormatException nex) {
            return -1;
        }
    }

    public static void updateWebCoreProxy(final Object webViewCore, final String host, final int port)
                            throws ClassNotFoundException, NoSuchFieldException, IllegalArgumentException,
                            IllegalAccessException, NoSuchMethodException, InvocationTargetException,
                            InstantiationException {
        // Follows WebViewCore.mBrowserFrame to BrowserFrame's static sJavaBridge, then calls
        // JWebCoreJavaBridge.updateProxy with a ProxyProperties object.
        final Class<?> webViewCoreClass     = Class.forName("android.webkit.WebViewCore");
        final Field    browserFrameField    = webViewCoreClass.getDeclaredField("mBrowserFrame");
        final Object   browserFrame         = readField(browserFrameField, webViewCore);

        final Class<?> browserFrameClass    = Class.forName("android.webkit.BrowserFrame");
        final Field    javaBridgeField      = browserFrameClass.getDeclaredField("sJavaBridge");
        final Object   javaBridge           = readField(javaBridgeField, browserFrame);

        final Class<?> jWebCoreJavaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
        final Class<?> proxyPropertiesClass    = Class.forName("android.net.ProxyProperties");
        final Method   updateProxy           = jWebCoreJavaBridgeClass.getMethod("updateProxy", proxyPropertiesClass);

        // Both a non-null host and a port of 0 or more are required. For example, resetProxy with
        // no system proxy passes null and -1, which takes the clearing branch.
        if (host != null && port >= 0) {
            Constructor<?> proxyConstructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
            updateProxy.invoke(javaBridge, proxyConstructor.newInstance(host, port, null));
       } else {
            // Wrapping the null in an array passes it as the single argument instead of as an
            // empty argument list.
            updateProxy.invoke(javaBridge,  new Object[] {null});
        }
    }

    /**
     * Takes the WebViewCore straight from WebView's private mWebViewCore field. Returns false when
     * any reflective step throws.
     */
    public static boolean setIcsProxy(final String host, final int port, final Object webView) {
SSBLog.t("set ICS Px"); // debug
        boolean ret = true;
        try {
            final Class<?> webViewClass     = Class.forName("android.webkit.WebView");
            final Field    webViewCoreField = webViewClass.getDeclaredField("mWebViewCore");
            final Object   webViewCore      = readField(webViewCoreField, webView);

            updateWebCoreProxy(webViewCore, host, port);
        } catch (Exception e) {
            ret = false;
            SSBLog.d(e);
        }
        return ret;
    }

    /**
     * Gets the WebViewClassic behind the WebView through its static fromWebView, reads that
     * object's mWebViewCore, and uses the same bridge update as the ICS path.
     */
    public static boolean setJellyBeanProxy(final String host, final int port, final Object webView) {
SSBLog.t("set JB Px"); // debug
        boolean ret = true;
        try {
            final Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
            final Method   fromWebViewMethod   = webViewClassicClass.getDeclaredMethod("fromWebView", Class.forName("android.webkit.WebView"));
            final Object   webViewCore         = fromWebViewMethod.invoke(null, webView);

            final Class<?> webViewClassicClass1    = Class.forName("android.webkit.WebViewClassic");
            final Field    webViewClassicCoreField = webViewClassicClass1.getDeclaredField("mWebViewCore");
            final Object   webViewClassicCore      = readField(webViewClassicCoreField, webViewCore);
            updateWebCoreProxy(webViewClassicCore, host, port);
        } catch (Exception e) {
            ret = false;
            SSBLog.d(e);
        }
        return ret;
    }

    public static boolean setKitKatProxy(
            final Context context,
            final String host,
            final int port) {
        SSBLog.t("set KK Px"); // debug
        boolean ret = false;
        // System properties are changed only up to KitKat. On later levels, only the receiver
        // calls below take effect.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (host != null) {
                System.setProperty("http.proxyHost", host);
                System.setProperty("https.proxyHost", host);
            } else {
                System.clearProperty("http.proxyHost");
                System.clearProperty("https.proxyHost");
            }

            // The port properties are set only when there is a host and the port is not -1.
            // Otherwise they are cleared along with the host.
            if (host != null && port != -1) {
                System.setProperty("http.proxyPort", "" + port);
                System.setProperty("https.proxyPort", "" + port);
            } else {
                System.clearProperty("http.proxyPort");
                System.clearProperty("https.proxyPort");
            }
        }

        try {
            Class<?> cls = Class.forName("android.app.Application");
            // Reads Application.mLoadedApk from the context, so the context must be an Application
            // instance. Otherwise field.get throws, and the outer catch logs the error and returns
            // false.
            Field field = cls.getDeclaredField("mLoadedApk");
            field.setAccessible(true);
            Object obj = field.get(context);
            cls = Class.forName("android.app.LoadedApk");
            // LoadedApk.mReceivers is read as a map whose values are maps keyed by receiver
            // objects, so the loops visit every registered receiver.
            field = cls.getDeclaredField("mReceivers");
            field.setAccessible(true);
            Map<?, ?> map = (Map<?, ?>) field.get(obj);
            List<BroadcastReceiver> list = new ArrayList<BroadcastReceiver>();
            for (Object t : map.values()) {
                for (Object receiver : ((Map<?, ?>) t).keySet()) {
                    cls = receiver.getClass();
                    try {
                        Field[] fields = cls.getDeclaredFields();
                        for (Field f : fields) {
                            // A receiver holding a field whose type name ends with
                            // ProxyChangeListener is added to the list for unregistering, whether
                            // or not it gets the broadcast.
                            if (f.getType().getName().endsWith("ProxyChangeListener")) {
                                list.add((BroadcastReceiver) receiver);
                            }
                            // These checks run once per field. After one receiver has been called,
                            // the remaining fields only add to the unregister list, so the
                            // broadcast is delivered at most once.
                            if (ret) {
                                continue;
                            }
                            if (cls.getName().contains("ProxyChangeListener")) {
                                SSBLog.d("ProxyReceiver found");
                                sendProxyChangeBroadcast(context, receiver, cls, host, port);
                                ret = true;
                            } else {
                                // Fallback match: a receiver class with exactly two declared
                                // methods, where the method other than onReceive returns a type
                                // declaring exactly four fields.
                                Method[] methods = cls.getDeclaredMethods();
                                if (methods != null && methods.length == 2) {
                                    for (Method method : methods) {
                                        String name = method.getName();
                                        if (name.equalsIgnoreCase("onReceive")) {
                                            continue;
                                        }
                                        Field[] fieldsInner = method.getReturnType().getDeclaredFields();
                                        if (fieldsInner != null && fieldsInner.length == 4) {
                                            SSBLog.d("ProxyReceiver found, perhaps");
                                            sendProxyChangeBroadcast(context, receiver, cls, host, port);
                                            ret = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one receiver is logged, and scanning continues with the
                        // next one.
                        SSBLog.d(e);
                    }
                }
            }
            // The matching receivers are gathered during the scan and unregistered only after it
            // ends.
            if (!list.isEmpty()) {
                SSBLog.d("Unregister receivers(%d)", list.size());
                for (BroadcastReceiver receiver : list) {
                    context.unregisterReceiver(receiver);
                    SSBLog.t(receiver.toString());
                }
            }
        } catch (Exception e) {
            SSBLog.d(e);
        }

        // The result is true only when a receiver was called. Setting system properties alone does
        // not count.
        SSBLog.d(ret ? "Set proxy" : "Not set proxy");
        return ret;
    }

    public static void sendProxyChangeBroadcast(final Context context,
            final Object obj, final Class<?> cls, final String host, final int port)
            throws NoSuchMethodException, ClassNotFoundException,
            IllegalAccessException, InvocationTargetException, InstantiationException {
        // Calls the receiver's onReceive directly with a made-up PROXY_CHANGE intent, instead of
        // sending a system broadcast.
        Method method = cls.getDeclaredMethod("onReceive", Context.class, Intent.class);
        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
        String proxyKey;
        String proxyInfoClassname;

        // Up to KitKat, the extra is keyed "proxy" and holds a ProxyProperties object. Later
        // levels use the PROXY_INFO extra with a ProxyInfo object.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            proxyKey = "proxy";
            proxyInfoClassname = "android.net.ProxyProperties";
        } else {
            proxyKey = "android.intent.extra.PROXY_INFO";
            proxyInfoClassname = "android.net.ProxyInfo";
        }
        Class<?> classProxyInfo = Class.forName(proxyInfoClassname);
        Constructor<?> constructorProxyInfo = classProxyInfo
                .getConstructor(String.class, int.class, String.class);
        constructorProxyInfo.setAccessible(true);
        // A null host sends a null extra, which the receiver reads as having no proxy.
        Object extraHost = host == null ? null
                : constructorProxyInfo.newInstance(host, port, null);
        intent.putExtra(proxyKey, (Parcelable) extraHost);

        method.invoke(obj, context, intent);
    }

    public static void resetProxy(final Context context, final Object webView) {
        // Up to API 13, resetting only sets the request queue's mProxyHost to null.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                final Object mRequestQueue = getRequestQueue(context);
                if (mRequestQueue != null) {
                    setFieldValue(mRequestQueue, "mProxyHost", null);
                }
            } catch (Exception e) {
                SSBLog.d(e);
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            enableWebViewNotifications();
            setIcsProxy(getSystemProxyHost(), getSystemProxyPort(), webView);
        } else if (Build.VERSION.SDK_INT <= 18) {
            enableWebViewNotifications();
            setJellyBeanProxy(getSystemProxyHost(), getSystemProxyPort(), webView);
        } else {
            // On later levels, the proxy is not cleared: it is set again to Application_SSB's
            // default host and port, using the application context that setKitKatProxy's
            // mLoadedApk read requires.
            setKitKatProxy(context.getApplicationContext(), Application_SSB.getDefaultHost(), Application_SSB.getDefaultPort());
        }
    }

    public static boolean setProxy(final Context context, final Object webView) {
        boolean ret = true;
        try {
            // Up to API 15, including levels where resetProxy uses the RequestQueue path, the
            // local proxy is installed through the ICS bridge.
            if (Build.VERSION.SDK_INT <= 15) {
                disableWebViewNotifications();
                ret = setIcsProxy(LOCAL_PROXY, LOCAL_PROXY_PORT, webView);
            } else if (Build.VERSION.SDK_INT <= 18) {
                disableWebViewNotifications();
                try {
                    // Waits 500 ms after disabling notifications before installing the proxy. An
                    // interrupt is ignored, and the proxy is still set.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // do nothing
                }
                ret = setJellyBeanProxy(LOCAL_PROXY, LOCAL_PROXY_PORT, webView);
            } else {
                ret = setKitKatProxy(context, LOCAL_PROXY, LOCAL_PROXY_PORT);
            }
        } catch (Exception e) {
            ret = false;
            SSBLog.d(e);
        }
        return ret;
    }

}
