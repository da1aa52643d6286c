/*
 * Collects the app's in-memory log, a text report of device, memory, display, connection and
 * preference state, and (with debug trace on) policy JSON and an installed-app list into a temp
 * folder. It zips those files together with the files in the exception handler's folder and
 * returns a content URI for the zip. loadInBackground drives the work: it wipes and recreates
 * tempDir, calls the writer helpers, builds the zip with addFileToZip, copies the zip for sharing
 * and deletes tempDir again. deliverResult caches each result in lastResult, and onStartLoading
 * redelivers that cache instead of reloading. onReset clears the cache and the forceLoaded flag,
 * so the next start runs a fresh export.
 */
package jp.co.zensavia.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import androidx.core.content.FileProvider;
import androidx.loader.content.AsyncTaskLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.ssg.SSGProxy;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;

/**
 * ログファイルをエクスポートした結果を取得します
 */
public class ExportLogTaskLoader extends AsyncTaskLoader<ExportLogTaskLoader.ExportLogResult> {

    /**
     * Non-static inner class, so each instance needs an enclosing loader, and loadInBackground is
     * where they are created. On every failure path success stays false and the three mail fields
     * stay null; only the success path fills all three.
     */
    public class ExportLogResult {
        public boolean success = false;
        public Uri mailUri = null;
        public String mailLogFileName = null;
        public String mailText = null;

        public ExportLogResult() {}

        public ExportLogResult(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        public Uri getMailUri() {
            return mailUri;
        }

        public String getMailLogFileName() {
            return mailLogFileName;
        }

        public String getMailText() {
            return mailText;
        }
    }

    /**
     * Supplied by the caller and only printed through formatSize in the report; this class never
     * reads it from the system itself.
     */
    public final int memoryClass;
    public final int largeMemoryClass;
    /**
     * Display values are printed exactly as given; the loader does not query the display on its
     * own.
     */
    public final DisplayMetrics displayMetrics;
    /**
     * Null when the application context is not an Application_SSB; every use in this class checks
     * for null first, so the report still builds without it.
     */
    public final Application_SSB app;
    /**
     * Fixed at construction, so running the same loader instance again produces a zip with the
     * same name.
     */
    public final String zipFileName;
    /**
     * Working folder under the app's files dir; loadInBackground deletes it before and after each
     * export, so nothing placed here survives a run.
     */
    public final File tempDir;
    // onForceLodを通ったかどうか
    public boolean forceLoaded = false;
    // deliverResultで最後に配信した結果
    public ExportLogResult lastResult = null;

    // "ssbp_and<バージョン>0_diag_<日時>.zip" 形式のログファイル名を作成
    public final String createZipFileName() {
        // The dots are stripped so the version digits run together in the name, and Locale.US
        // keeps the timestamp in ASCII digits whatever the device locale is.
        String ver = "1.8.14";
        ver = ver.replace(".","");
        Date now = new Date();
        SimpleDateFormat fDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String date = fDate.format(now);
        return "ssbp_and" + ver + "0_diag_" + date + ".zip";
    }

    /* ログとシステム情報をZIPファイルに出力するLoader */
    public ExportLogTaskLoader(Context context,
                               int memoryClass,
                               int largeMemoryClass,
                               DisplayMetrics displayMetrics) {
        super(context);
        this.memoryClass = memoryClass;
        this.largeMemoryClass = largeMemoryClass;
        this.displayMetrics = displayMetrics;
        this.zipFileName = createZipFileName();
        // Only the path is built here; loadInBackground creates the folder when it runs.
        this.tempDir = new File(context.getFilesDir().getPath() + "/tmp");
        this.app = (context.getApplicationContext() instanceof Application_SSB)
                ? (Application_SSB)context.getApplicationContext() : null;
    }

    /* Log用のシステム情報を組み立てる (文字列だけ) */
    public final String buildSystemInfo() {
        int sdk_int = Build.VERSION.SDK_INT;

        SSBLog.d();
        // Every line of the report ends in \r\n, matching the break that formatLine appends.
        StringBuilder sb = new StringBuilder();

        // ヘッダ
        String appVerInfo = String.format("%s %s Ver.%s.%s",
                getContext().getString(R.string.company_name),
                getContext().getString(jp.co.zensavia.dslv.lib.R.string.app_name),
                "1.8.14",
                "0");
        sb.append(appVerInfo);
        sb.append("\r\n");

        // システム関連
        Date time = new Date();
        sb.append(formatLine("System time",
                DateFormat.format("yyyy/MM/dd kk:mm:ss", time.getTime()).toString()));

        // Stays empty when app or its proxy is null, so the IP line still appears, with a blank
        // value.
        String ipAddress = "";
        SSGProxy proxy = (app == null) ? null : app.getSsgProxy();
        if (proxy != null) {
            ipAddress = proxy.getIPAddress();
        }
        sb.append(formatLine("IP address", ipAddress));
        sb.append("\r\n");

        sb.append(formatLine("BOARD", Build.BOARD));
        sb.append(formatLine("HARDWARE", Build.HARDWARE));
        sb.append(formatLine("MODEL", Build.MODEL));
        sb.append(formatLine("PRODUCT", Build.PRODUCT));
        sb.append(formatLine("VERSION CODENAME", Build.VERSION.CODENAME));
        sb.append(formatLine("VERSION RELEASE", Build.VERSION.RELEASE));
        sb.append(formatLine("VERSION SDK_INT", "" + sdk_int));

        sb.append("\r\n");
        sb.append(formatLine("BUILD NUMBER", Build.DISPLAY));
        // The kernel value starts with its own line break because getKernelVersion returns several
        // lines.
        sb.append(formatLine("KERNEL VERSION", "\r\n" + getKernelVersion()));
        sb.append(formatLine("Java VM Version", System.getProperty("java.vm.version")));

        // WebView, Chrome
        PackageManager pm = getContext().getPackageManager();
        PackageInfo packageInfo;
        // Both lookups share one try, so when the WebView package is not found the exception also
        // skips the Chrome lookup and neither version line is written.
        try {
            packageInfo = pm.getPackageInfo("com.google.android.webview", 0);
            if (packageInfo != null) {
                sb.append(formatLine("WebView Version", packageInfo.versionName));
            }
            packageInfo = pm.getPackageInfo("com.android.chrome", 0);
            if (packageInfo != null) {
                sb.append(formatLine("Chrome Version", packageInfo.versionName));
            }
        } catch (PackageManager.NameNotFoundException e) {
            SSBLog.d(e.getMessage());
            // Chrome、WebView未インストールだが処理は続ける
        }

        // バイブレータの有無
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        sb.append(formatLine("has Vibrator", String.valueOf(vibrator.hasVibrator())));

        // SDK 23 (Marshmallow) 以上の場合のみ追記
        if (sdk_int >= Build.VERSION_CODES.M) {
            // FingerprintManager exists only from API 23, hence the version check; the hardware
            // and enrollment queries run only once the permission is confirmed granted, otherwise
            // only the DENIED line is written.
            if (getContext().checkSelfPermission(Manifest.permission.USE_FINGERPRINT)
                    != PackageManager.PERMISSION_GRANTED) {
                sb.append(formatLine("FP PERMISSION", "DENIED"));
            } else {
                sb.append(formatLine("FP PERMISSION", "GRANTED"));
                FingerprintManager fpManager =
                        getContext().getSystemService(FingerprintManager.class);
                if (fpManager == null) {
                    sb.append(formatLine("FP getSysSrv", "null"));
                } else {
                    sb.append(formatLine("FP Hardware", String.valueOf(fpManager.isHardwareDetected())));
                    sb.append(formatLine("FP Enrolled", String.valueOf(fpManager.hasEnrolledFingerprints())));
                }
            }
        }


        // ディスク容量
        sb.append("\r\n");
        File path = Environment.getDataDirectory();
        // Environment.getDataDirectory() は /data が返る
        StatFs stat = new StatFs(path.getPath());
        long blockSize;
        long blockCount;
        long availableBlocks;
        // Below API 18 only the int getters exist; storing them in long variables makes the
        // products below long arithmetic, so large volumes do not overflow int.
        if (sdk_int < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSize();
            blockCount = stat.getBlockCount();
            availableBlocks = stat.getAvailableBlocks();
        } else {
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
            availableBlocks = stat.getAvailableBlocksLong();
        }

        // Total bytes are block size times block count, and free bytes are block size times
        // available blocks. For example, 4096-byte blocks times 1,000,000 blocks gives
        // 4,096,000,000 bytes before Formatter turns it into a readable size.
        String totalSize = Formatter.formatFileSize(getContext(), blockSize * blockCount);
        String freeSize = Formatter.formatFileSize(getContext(), blockSize * availableBlocks);
        sb.append(formatLine("File System Size", totalSize));
        sb.append(formatLine("File System Free Size", freeSize));

        // 各種メモリ情報の出力
        sb.append(formatLine("MemoryClass", formatSize(memoryClass)));
        sb.append(formatLine("LargeMemoryClass", formatSize(largeMemoryClass)));

        Runtime rt = Runtime.getRuntime();

        sb.append(formatLine("totalMemory", formatSize(rt.totalMemory())));
        sb.append(formatLine("freeMemory", formatSize(rt.freeMemory())));
        // Used heap is derived from two separate reads of total and free, so it can differ
        // slightly from the two lines printed just above.
        sb.append(formatLine("usedMemory", formatSize(rt.totalMemory() - rt.freeMemory())));
        sb.append(formatLine("maxMemory", formatSize(rt.maxMemory())));
        sb.append(formatLine("NativeHeapSize", formatSize(Debug.getNativeHeapSize())));
        sb.append(formatLine("NativeHeapAlloc", formatSize(Debug.getNativeHeapAllocatedSize())));
        sb.append(formatLine("NativeHeapFree", formatSize(Debug.getNativeHeapFreeSize())));

        // ディスプレイ情報
        sb.append("\r\n");
        sb.append("\r\n");
        sb.append("----- Display -----");
        sb.append("\r\n");
        sb.append(formatLine("density", "" + displayMetrics.density));
        sb.append(formatLine("densityDpi", "" + displayMetrics.densityDpi));
        sb.append(formatLine("scaledDensity", "" + displayMetrics.scaledDensity));
        sb.append(formatLine("widthPixels", "" + displayMetrics.widthPixels));
        sb.append(formatLine("heightPixels", "" + displayMetrics.heightPixels));
        sb.append(formatLine("xdpi", "" + displayMetrics.xdpi));
        sb.append(formatLine("ydpi", "" + displayMetrics.ydpi));
        // densityDpi is also mapped to a constant name; values not listed in densityName print the
        // fallback text.
        sb.append(formatLine("Density", densityName(displayMetrics.densityDpi)));

        // SSG接続定義
        sb.append("\r\n");
        sb.append("\r\n");
        sb.append("---- SSG config ----\r\n");
        AccessPointSharedPreferences prefs = new AccessPointSharedPreferences(getContext());
        // Writes one block per stored access point: a [name] header, host and port always, cn and
        // user only when non-null, then a blank line.
        for (AccessPoint ap : prefs.getAccessPoints()) {
            AccessPoint.SettingData data = ap.getData();
            sb.append(String.format("[%s]", ap.getName()));
            sb.append("\r\n");

            sb.append(formatLine("host", data.getServer()));
            sb.append(formatLine("port", "" + data.getPort()));
            if (data.getCertificate() != null) {
                sb.append(formatLine("cn", data.getCertificate()));
            }
            if (data.getUserId() != null) {
                sb.append(formatLine("user", data.getUserId()));
            }

            sb.append("\r\n");
        }

        // アプリの接続先情報 (SSG設定状態)
        sb.append("\r\n");
        sb.append("---- Apps config ----\r\n");

        // SSD
        sb.append("* SecureDesktop\r\n");
        // Each app section prints N/A for a null host or protocol, while ports are appended as
        // returned.
        String ssdHost = SSGPolicyUtil.getSSDHost(getContext());
        sb.append(formatLine("host", (ssdHost != null) ? ssdHost : "N/A"));
        sb.append(formatLine("port","" + SSGPolicyUtil.getSSDPort(getContext())));

        // Reported as not found both when app is null and when findSSDClient returns false.
        if ((app != null) && app.findSSDClient()) {
            sb.append(formatLine("SSD Client", "found"));
        } else {
            sb.append(formatLine("SSD Client", "not found"));
        }

        // SSM
        sb.append("\r\n");
        sb.append("* SecureMail\r\n");
        String ssmHost = SSGPolicyUtil.getSSMHost(getContext());
        sb.append(formatLine("host", (ssmHost != null) ? ssmHost : "N/A"));
        sb.append(formatLine("port","" + SSGPolicyUtil.getSSMPort(getContext())));

        String ssmProtocol = SSGPolicyUtil.getSSMProtocol(getContext());
        sb.append(formatLine("protocol", (ssmProtocol != null) ? ssmProtocol : "N/A"));

        // SSF
        sb.append("\r\n");
        sb.append("* SecureFile\r\n");
        String ssfHost = SSGPolicyUtil.getSSFHost(getContext());
        sb.append(formatLine("host", (ssfHost != null) ? ssfHost : "N/A"));
        sb.append(formatLine("port","" + SSGPolicyUtil.getSSFPort(getContext())));

        String ssfProtocl = SSGPolicyUtil.getSSFProtocol(getContext());
        sb.append(formatLine("protocol", (ssfProtocl != null) ? ssfProtocl : "N/A"));
        sb.append("\r\n");

        sb.append("---- Preference ----\r\n");
        // TreeMap sorts keys in natural String order; the lock preferences are added second, so a
        // key present in both sources shows the lock value.
        Map<String, String> prefMap = new TreeMap<>(); // キー順にソート
        prefMap.putAll(new CommonSharedPreferences(getContext()).getPreferenceStringList());
        prefMap.putAll(new LockSharedPreferences(getContext()).getPreferenceStringList());
        for (Map.Entry<String, String> prefs2 : prefMap.entrySet()) {
            sb.append(prefs2.getKey());
            sb.append(" : ");
            sb.append(prefs2.getValue());
            sb.append("\r\n");
        }

        return sb.toString();
    }

    /* Linuxカーネルのバージョンを取得。
     * /proc/version を読み、バージョン、ビルド環境、ビルド番号、ビルド日時を返す。
     * 取得できない場合は "Unavailable" を返す。
     */
    public final String getKernelVersion() {
        String procVersionStr;

        try {
            // Only the first line of /proc/version is parsed.
            procVersionStr = readFirstLine("/proc/version");

            // Group 1 captures the release, group 2 the parenthesised builder text, group 3 the
            // #number, and group 4 everything from the weekday name to the end. The (gcc ...) part
            // is required, so a line without it returns Unavailable.
            final String PROC_VERSION_REGEX =
                    "Linux version (\\S+) \\((\\S+?)\\) (?:\\(gcc.+? \\)) (#\\d+) (?:.*?)?((Sun|Mon|Tue|Wed|Thu|Fri|Sat).+)";
            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);
            if (!m.matches()) {
                SSBLog.v("Regex did not match on /proc/version: " + procVersionStr);
                return "Unavailable";
            } else if (m.groupCount() < 4) {
                SSBLog.v("Regex match on /proc/version only returned " + m.groupCount() + " groups");
                return "Unavailable";
            } else {
                // The output has three lines: the release, then the builder text and build number
                // separated by a space, then the build time text.
                return (new StringBuffer(m.group(1)).append("\r\n")
                        .append(m.group(2)).append(" ").append(m.group(3)).append("\r\n")
                        .append(m.group(4))).toString();
            }
        } catch (IOException e) {
            SSBLog.d(e);
            return "Unavailable";
        }
    }

    // "ラベル : 値\r\n" の文字列を作るだけ
    public final String formatLine(String key, String value) {
        return key + " : " + value + "\r\n";
    }

    // 指定ファイルをZIPのエントリとして追加する (Javaデフォルトのジップ処理)
    public final boolean addFileToZip(ZipOutputStream zos, File inputFile) {
        SSBLog.d("output zip file");
        int count;
        InputStream is = null;
        boolean resultFlag = false;

        try {
            int BUFFER_SIZE = 8 * 1024;
            // Only the bare file name becomes the entry name, so files from different folders land
            // flat at the zip root. A name already in the zip makes putNextEntry throw a
            // ZipException, which is caught here and yields false.
            String filePath = inputFile.getName();
            is = new BufferedInputStream(new FileInputStream(inputFile));
            ZipEntry entry = new ZipEntry(filePath);

            zos.putNextEntry(entry);

            byte[] buffer = new byte[BUFFER_SIZE];
            // Copies in 8 KB chunks; the last read can return fewer bytes than the buffer holds,
            // so only count bytes are written, and -1 marks end of file.
            while ((count = is.read(buffer)) != -1) {
                zos.write(buffer, 0, count);
            }
            resultFlag = true;

        } catch (IOException e) {
            SSBLog.d(e);
        } finally {
            // Runs on success and failure alike, so the input is closed and the entry finished
            // before the next addFileToZip call opens another entry.
            try {
                if (is != null) {
                    is.close();
                }
                zos.closeEntry();
            } catch (IOException e) {
                SSBLog.d(e);
            }
        }

        // True only if the whole file was copied; the caller stores this in zipFlag.
        return resultFlag;
    }

    // 指定ファイルの先頭行を読み込む
    public final String readFirstLine(String procFile) throws IOException {
        // A small buffer is used since only one line is read; readLine returns null for an empty
        // file, and the reader is closed in finally even if reading throws.
        BufferedReader reader = new BufferedReader(new FileReader(procFile), 256);

        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    /* 見やすい数字にする(long型→文字列) */
    public final String formatSize(long size) {
        String suffix = null;

        // Divides by 1024 at most twice, truncating each time. For example, 5,000,000 becomes 4882
        // with KB, then 4 with MB, giving "4MB"; values under 1024 get no suffix, so 256 stays
        // "256".
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Inserts a comma every three digits counting from the right. For example, 1,500,000,000
        // becomes 1430 after two divisions, and its length of 4 puts one comma at offset 1, giving
        // "1,430MB".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ",");
            commaOffset -= 3;
        }

        if (suffix != null) {
            resultBuffer.append(suffix);
        }
        return resultBuffer.toString();
    }

    // インストール済みアプリの一覧をCSVにする
    public final void writeAppInfoCsv(File tmpFile) {
        PackageManager pm = getContext().getPackageManager();
        // Flags 0 asks only for the basic ApplicationInfo of each package.
        List<ApplicationInfo> applicationList =
                pm.getInstalledApplications(0);

        StringBuilder csvText = new StringBuilder();

        // With a null or empty list no file is written at all, so app_info.csv is absent from the
        // zip.
        if ((applicationList != null) && (applicationList.size() != 0)) {
            for (ApplicationInfo appInfo : applicationList) {

                try {
                    PackageInfo packageInfo =
                            pm.getPackageInfo(appInfo.packageName, 0);
                    // Writes one row per app: the quoted label, the package name and the version
                    // name, ending in \r\n. An app whose package lookup fails is left out, and the
                    // loop continues.
                    csvText.append(String.format("\"%s\",%s,%s\r\n",
                            appInfo.loadLabel(pm).toString(),
                            appInfo.packageName,
                            packageInfo.versionName));

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } // for

            writeTextFile(tmpFile, csvText.toString());
        } // if
    }

    // 現在のログをファイルに出力
    public final boolean writeLogCsv(File tmpFile) {
        SSBLog.d("make CSV file");
        // Starts true and turns false for a null or empty log list or an I/O error; the caller
        // then deletes the file so it is not zipped.
        boolean result = true;

        FileOutputStream fos = null;
        BufferedWriter bw = null;
        OutputStreamWriter ow = null;
        try {
            // append=false truncates any file already at this path.
            fos = new FileOutputStream(tmpFile, false);
            ow = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(ow);
            List<String> list = SSBLog.getLogs();
            if (list != null && !list.isEmpty()) {
                for (String s : list) {
                    // Each log string is written as is, with no separator added here, so any line
                    // breaks come from the entries themselves.
                    bw.write(s);
                    bw.flush();
                }
            } else {
                result = false;
            }

        } catch (IOException e) {
            result = false;
            SSBLog.d(e);
        } finally {
            try {
                // Closing the outer BufferedWriter flushes it and closes the streams beneath it,
                // so the later closes find them already closed.
                if (bw != null) {
                    bw.close();
                }
                if (ow != null) {
                    ow.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                SSBLog.d(e);
            }
        }
        return result;
    }

    // テキストファイル出力
    public final boolean writeTextFile(File tmpFile, String strText) {
        FileOutputStream fos = null;
        BufferedWriter bw = null;
        OutputStreamWriter ow = null;
        // Becomes true only after both write and flush succeed; errors during close are logged but
        // do not change it.
        boolean result = false;
        try {
            fos = new FileOutputStream(tmpFile, false);
            ow = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(ow);
            bw.write(strText);
            bw.flush();
            result = true;
        } catch (IOException e) {
            SSBLog.d(e);
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
                if (ow != null) {
                    ow.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e2) {
                SSBLog.d(e2);
            }
        }
        return result;
    }

    // ログ、システム情報、例外ハンドラのフォルダ内のファイルをまとめてZIPにする
    @Override
    public ExportLogTaskLoader.ExportLogResult loadInBackground() {
        SSBLog.d();
        ExportLogTaskLoader.ExportLogResult result = null;

        // tmpディレクトリを削除し、再度作成
        FileUtil.deleteFileAll(tempDir);
        if (!tempDir.exists()) {
            if (!tempDir.mkdir()) {
                // If the folder cannot be created, a default failure result is returned before
                // anything is written.
                return new ExportLogTaskLoader.ExportLogResult();
            }
        }

        // ログを CSV に出力
        File tmpFile = new File(tempDir, "ssbLog.csv");
        // A failed or empty log export leaves no ssbLog.csv to be zipped.
        if (!writeLogCsv(tmpFile)) {
            FileUtil.deleteFileAll(tmpFile);
        }

        // 文字列としてシステム情報を作成
        String systemInfoText = buildSystemInfo();

        // システム情報を出力
        File tmpInfo = new File(tempDir, "ssbp_info.txt");
        if (!writeTextFile(tmpInfo, systemInfoText)) {
            FileUtil.deleteFileAll(tmpInfo);
        }

        // プロファイルの JSON を出力
        if (Application_SSB.SSBP_DEBUGTRACE) {
            // These extras are written only in debug-trace builds; each policy file is written
            // only when app, the policy and its JSON are all non-null.
            SSGPolicy ssgPolicy = (app == null) ? null : app.getDefaultPolicy();
            if ((ssgPolicy != null) && (ssgPolicy.getJSONString() != null)) {
                tmpFile = new File(tempDir, "profile.txt");
                // 強引だが "\" を除去
                String json = ssgPolicy.getJSONString().replaceAll("\\\\", "");
                // The pattern matches a single backslash, so escaped quotes such as \" become
                // plain quotes before the text is written.
                writeTextFile(tmpFile, json);
            }
            ssgPolicy = (app == null) ? null : app.getUserPolicy();
            if ((ssgPolicy != null) && (ssgPolicy.getJSONString() != null)) {
                tmpFile = new File(tempDir, "profile_user.txt");
                // 強引だが "\" を除去
                String json = ssgPolicy.getJSONString().replaceAll("\\\\", "");
                writeTextFile(tmpFile, json);
            }
            // アプリ情報のCSVファイルを出力
            File tmpAppInfo = new File(tempDir, "app_info.csv");
            writeAppInfoCsv(tmpAppInfo);
        }

        // ここで（新しく）zipファイルを作成 (Java標準ライブラリの機能)
        String[] list = tempDir.list();
        boolean zipFlag = false;
        String filePath = tempDir.getPath() + "/" + zipFileName;
        ZipOutputStream zos = null;
        try {
            // The zip is written inside tempDir, which is deleted at the end; only the copy made
            // for sharing outlives this method.
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(filePath)));
        } catch (FileNotFoundException e) {
            SSBLog.d(e);
            return new ExportLogResult();
        }

        for (String file : list) {
            if (file.equalsIgnoreCase("ssbLog.csv")
                    || file.equalsIgnoreCase("ssbp_info.txt")
                    || file.equalsIgnoreCase("profile.txt")
                    || file.equalsIgnoreCase("app_info.csv")
                    || file.equalsIgnoreCase("profile_user.txt")) {
                // Zipの結果
                File sslf = new File(tempDir, file);
                // Each call overwrites zipFlag, so after both loops it holds the outcome of the
                // last file added, including files from the exception folder.
                zipFlag = addFileToZip(zos, sslf);
            }

        }

        // 例外ハンドラのフォルダ内のファイルも圧縮
        String strPath = SSBUncaughtExceptionHandler.getFolderPath(getContext());
        File ssbPath = new File(strPath);
        if (ssbPath.exists()) {
            for (String file : ssbPath.list()) {
                File sslf = new File(ssbPath, file);
                zipFlag = addFileToZip(zos, sslf);
            }
        }
        // zipの閉じ方
        try {
            // Closing in finally writes the zip's central directory, and the stream is closed even
            // if flush fails.
            zos.flush();
        } catch (IOException e) {
            SSBLog.d(e);
        } finally {
            try {
                zos.close();
            } catch (IOException e) {
                SSBLog.d(e);
            }
        }

        if (zipFlag) {
            // 共有用にコピーし、FileProvider経由のURIを取得する
            File makeZipFile = new File(filePath);
            // Earlier shared copies are removed before the new zip is copied; if copyTo returns
            // null, result stays null and becomes a failure below.
            SharedFileUtils.removeAll(getContext());
            File ret = SharedFileUtils.copyTo(getContext(), makeZipFile);
            if (ret != null) {
                result = new ExportLogTaskLoader.ExportLogResult(true);
                result.mailLogFileName = zipFileName;
                result.mailText = systemInfoText;
                // The authority must match a FileProvider declared for this package whose paths
                // cover the copied file, or getUriForFile throws IllegalArgumentException.
                result.mailUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", ret);
            }
        }

        // Removes the temp files and the original zip, while the shared copy behind the URI is
        // kept.
        FileUtil.deleteFileAll(tempDir);

        if (result == null) {
            result = new ExportLogResult();
        }
        return result;
    }

    // 配信のイベント
    @Override
    public void deliverResult(ExportLogResult result) {
        // Handles both fresh and redelivered results; loadInBackground returns a non-null result
        // on every path, so isSuccess can be called here.
        SSBLog.d("Creation of log file %s.", result.isSuccess() ? "succeeded" : "failed");
        lastResult = result;
        super.deliverResult(result);
    }

    // AsyncTaskLoader を起動するときに呼ばれる
    @Override
    public void onStartLoading() {
        // A cached result is redelivered without starting a new export, for example when the
        // loader is kept across a configuration change.
        if (lastResult != null) {
            deliverResult(lastResult);
            return;
        }
        SSBLog.d();
        // Starts work on the first start, and later only when content was flagged as changed;
        // otherwise a loader that has started but has no result yet waits for the load already
        // running.
        if (takeContentChanged() || !forceLoaded) {
            forceLoad();
        }
    }

    // Loader のリセット時に呼ばれる
    @Override
    public void onReset() {
        super.onReset();
        // Clearing both fields makes the next onStartLoading run the export again from scratch.
        lastResult = null;
        forceLoaded = false;
    }

    // forceLoad 時に呼ばれる
    @Override
    public void onForceLoad() {
        super.onForceLoad();
        // Set after super, so onStartLoading knows a load has begun even before any result is
        // cached.
        forceLoaded = true;
    }

    // 解像度
    public final String densityName(int density) {
        String typeName;
        // Only the listed DisplayMetrics constants are mapped; any other dpi, for example 420,
        // returns the fallback text.
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                typeName = "DENSITY_LOW";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                typeName = "DENSITY_MEDIUM";
                break;
            case DisplayMetrics.DENSITY_TV:
                typeName = "DENSITY_TV";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                typeName = "DENSITY_HIGH";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                typeName = "DENSITY_XHIGH";
                break;
            case DisplayMetrics.DENSITY_400:
                typeName = "DENSITY_400";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                typeName = "DENSITY_XXHIGH";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                typeName = "DENSITY_XXXHIGH";
                break;

            default:
                typeName = "(not find type)";
        }
        return typeName;
    }
}
