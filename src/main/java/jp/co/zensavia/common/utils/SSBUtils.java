package jp.co.zensavia.common.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import androidx.preference.PreferenceManager;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.securebrowserpro.BuildConfig;

/**
 * Static helpers shared by the screens: URLs and user agents, text encodings, dates, the
 * clipboard and the WebView's web storage.
 */
public class SSBUtils {
    private static final String KEY_WEB_STORAGE_OWNER = "webStorageOwner";
    private static final Pattern URL_WITH_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*://.*");
    private static final Pattern URL_WITHOUT_AUTHORITY = Pattern.compile("^(about|javascript|data|mailto|tel):.*",
            Pattern.CASE_INSENSITIVE);
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk"
    };
    /** Encodings tried, in order, for text whose encoding is not declared. */
    private static final String[] CHARSETS = {"UTF-8", "Shift_JIS", "EUC-JP"};

    private SSBUtils() {
    }

    /**
     * @return a formatter for the given SimpleDateFormat pattern that reads and writes UTC
     */
    public static SimpleDateFormat getUTCDateFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * @return the current time in UTC in the given SimpleDateFormat pattern
     */
    public static String getUTCDateString(String pattern) {
        return getUTCDateFormat(pattern).format(new Date());
    }

    /**
     * The value of the X-SSB-agent header: app version, OS version and device model.
     */
    public static String getSSBAgentString(Context context) {
        return String.format(Locale.US, "SSBP/%s (Android %s; %s)",
                BuildConfig.VERSION_NAME, Build.VERSION.RELEASE, Build.MODEL);
    }

    /**
     * The WebView's user agent for the setting key_ua_string: 0 (default) keeps the WebView's
     * own, 1 drops its "Mobile" token so sites serve their desktop pages.
     */
    public static String getUAString(Context context, String defaultUA) {
        if (defaultUA == null) {
            return null;
        }
        if (new CommonSharedPreferences(context).getUAStringType() == 1) {
            return defaultUA.replace(" Mobile", "");
        }
        return defaultUA;
    }

    /**
     * Turns what was typed in the address bar into the URL to load: a URL with a scheme is kept,
     * something that looks like a host name gets "http://", anything else is searched for with
     * the chosen search engine.
     */
    public static String getURL(Context context, String input) {
        if (input == null) {
            return null;
        }
        String text = input.trim();
        if (text.isEmpty()) {
            return text;
        }
        if (URL_WITH_SCHEME.matcher(text).matches() || URL_WITHOUT_AUTHORITY.matcher(text).matches()) {
            return text;
        }
        if (!text.contains(" ") && (text.contains(".") || text.startsWith("localhost"))) {
            return "http://" + text;
        }
        try {
            return new CommonSharedPreferences(context).getSearchEngine() + URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            SSBLog.d(e);
            return null;
        }
    }

    /**
     * URL-decodes s in the given charset; s is returned unchanged when it cannot be decoded.
     */
    public static String urlDecode(String s, String charset) {
        if (s == null) {
            return null;
        }
        try {
            return URLDecoder.decode(s, charset);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            SSBLog.d(e);
            return s;
        }
    }

    /**
     * Replaces the characters a file name may not hold (path separators, control characters and
     * \:*?"<>|) with '_'.
     */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    public static String ifNullBlankStr(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * A certificate serial number as upper-case hex byte pairs separated by ':'.
     */
    public static String getCertSerialString(BigInteger serial) {
        if (serial == null) {
            return null;
        }
        String hex = serial.toString(16).toUpperCase(Locale.US);
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * Decodes bytes whose encoding is unknown (e.g. a zip entry name): the first of UTF-8,
     * Shift_JIS and EUC-JP that decodes them without error, else ISO-8859-1.
     */
    public static String charsetDecode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        String charset = detectCharset(bytes, bytes.length);
        try {
            return new String(bytes, charset == null ? "ISO-8859-1" : charset);
        } catch (UnsupportedEncodingException e) {
            SSBLog.d(e);
            return new String(bytes);
        }
    }

    /**
     * @return the encoding of a text file (by its byte order mark, else the first of UTF-8,
     * Shift_JIS and EUC-JP that reads its start without error), null when unknown
     */
    public static String whatsCharset(File file) {
        byte[] buf = new byte[64 * 1024];
        int len = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int n;
            while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
            }
        } catch (IOException e) {
            SSBLog.d(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    SSBLog.d(e);
                }
            }
        }
        if (len >= 3 && (buf[0] & 0xff) == 0xef && (buf[1] & 0xff) == 0xbb && (buf[2] & 0xff) == 0xbf) {
            return "UTF-8";
        }
        if (len >= 2 && (buf[0] & 0xff) == 0xfe && (buf[1] & 0xff) == 0xff) {
            return "UTF-16BE";
        }
        if (len >= 2 && (buf[0] & 0xff) == 0xff && (buf[1] & 0xff) == 0xfe) {
            return "UTF-16LE";
        }
        // A multi-byte character cut at the buffer's end is not an error.
        return detectCharset(buf, (len == buf.length) ? len - 4 : len);
    }

    private static String detectCharset(byte[] bytes, int len) {
        if (len <= 0) {
            return null;
        }
        for (String name : CHARSETS) {
            try {
                Charset.forName(name).newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(Arrays.copyOf(bytes, len)));
                return name;
            } catch (CharacterCodingException e) {
                // try the next one
            }
        }
        return null;
    }

    /**
     * @return the file path of a file: or MediaStore content: URI, null when it has none
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (RuntimeException e) {
                SSBLog.d(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Puts the URL on the clipboard as plain text.
     */
    public static void copyUrlToClipBoard(Context context, String url) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && url != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("URL", url));
        }
    }

    /**
     * true when a su binary or Superuser app is found on the device.
     */
    public static boolean isRooted(Context context) {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                SSBLog.w("found %s", path);
                return true;
            }
        }
        return false;
    }

    /**
     * Logout: the sites' web storage (local storage, databases) is deleted.
     */
    public static void deleteWebStorage(Activity activity) {
        WebStorage.getInstance().deleteAllData();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .remove(KEY_WEB_STORAGE_OWNER).apply();
    }

    /**
     * Browser start: web storage left by another access point's session (one that did not log
     * out) is deleted, and the storage is marked as the connected access point's.
     */
    public static void restoreWebStorage(Activity activity) {
        String owner = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(KEY_WEB_STORAGE_OWNER, null);
        String connected = new AccessPointSharedPreferences(activity).getLastConnectedID();
        if (owner != null && !owner.equals(connected)) {
            WebStorage.getInstance().deleteAllData();
        }
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(KEY_WEB_STORAGE_OWNER, connected).apply();
    }

    /**
     * Clear-all-data: the web storage is deleted, also from the WebView's directory on disk.
     */
    public static void fullEraseWebStorage(Context context) {
        WebStorage.getInstance().deleteAllData();
        File webViewDir = context.getDir("webview", Context.MODE_PRIVATE);
        String[] storageDirs = {"Local Storage", "databases", "IndexedDB",
                "Default/Local Storage", "Default/databases", "Default/IndexedDB"};
        for (String dir : storageDirs) {
            FileUtil.deleteFileAll(new File(webViewDir, dir));
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(KEY_WEB_STORAGE_OWNER).apply();
    }
}
