/*
 * Builds a diagnostic zip of the app log, a device and configuration report, debug-only extras and
 * any crash files, then hands it out as a shareable content URI for mail. A caller sets a Context,
 * calls sendDiagnosticInfo and listens as an Observer. The inner AsyncTask clears a private tmp
 * folder, writes the text files there on a pool thread, zips them, and on the main thread copies
 * the zip to shared storage. Results reach observers through STATE_CHANGED and SET_INFO events and
 * are read back through the getters.
 */
package jp.co.zensavia.common.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.core.content.FileProvider;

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
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Observable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.ssg.SSGProxy;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;

public class ExportLogTask extends Observable {

	/**
	 * Must be set before sendDiagnosticInfo; the info report casts it to Activity for display
	 * metrics, so it must be an Activity.
	 */
	private Context context;

	/**
	 * Tri-state: null while a run is in progress or none has run, otherwise the outcome of the
	 * last run; isSuccess maps null to false.
	 */
	private Boolean success;

	/**
	 * Guards against overlapping runs and is changed only through setStarted, so that each change
	 * notifies observers.
	 */
	private boolean started;

	/**
	 * Mail body, content URI and zip name from the last successful run; the text and URI are
	 * cleared when a new run starts.
	 */
	private String mailText;
	private Uri mailUri;
	private String mailFileName;

	/**
	 * Passed as the argument to notifyObservers so observers can tell a start or finish apart from
	 * the arrival of mail data.
	 */
	public enum Event {
		STATE_CHANGED, // 状態変化（開始、完了）
		SET_INFO // 終了時のメール情報設定
	}

	public ExportLogTask() {
		context = null;
		success = null;
		mailText = null;
		mailUri = null;
		mailFileName = null;
	}

	/**
	 * Runs one export: onPreExecute wipes tempDir, doInBackground writes and zips the files, and
	 * onPostExecute publishes the result; it reads and writes the outer instance's fields.
	 */
	private class DiagnosticTask extends AsyncTask<Void, Void, Boolean> {

		private final File tempDir;
		private String infoText;
		private final Application_SSB app;
		private final String fileName;

		/**
		 * The zip name is fixed here, so the zip written in the background and the one shared
		 * afterwards have the same name.
		 */
		DiagnosticTask() {
			fileName = createZipFileName();
			tempDir = new File(context.getFilesDir().getPath() + "/tmp");
			app = (Application_SSB) context.getApplicationContext();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the calling thread before the background step, so leftovers from an earlier
			// run are never zipped again.
			FileUtil.deleteFileAll(tempDir);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// mkdir creates only the last level, which is enough because getFilesDir already
			// exists.
			if (tempDir.exists() == false) {
				if (!tempDir.mkdir()) {
					return false;
				}
			}

			boolean result;
			result = false;

			// A log file that failed or had no entries is deleted, so the name filter below finds
			// no log file to add.
			final File logFile = new File(tempDir, "ssbLog.csv");
			if (!writeLogCsv(logFile)) {
				FileUtil.deleteFileAll(logFile);
			}
			final File infoFile = new File(tempDir, "ssbp_info.txt");
			if (!writeInfoFile(infoFile)) {
				FileUtil.deleteFileAll(infoFile);
			}
			// Policy JSON and the installed-app list go into the zip only when the debug trace
			// flag is on.
			if (Application_SSB.SSBP_DEBUGTRACE) {
				// 一時ファイルに書き込み
				final SSGPolicy policy = app.getSSGPolicy();
				if (policy != null) {
					final File policyFile = new File(tempDir, "ssbp_policy.txt");
					String json = policy.getJSONString();
					if (json == null) {
						json = "empty";
					}
					writeText(policyFile, json);
				}
				final File installFile = new File(tempDir, "app_info.csv");
				writeInstalledApps(installFile);
			}

			// ファイルリストをZip
			final String[] fileList = tempDir.list();
			final String zipFolder = tempDir.getPath() + "/" + fileName;
			ZipOutputStream zipOutputStream;
			try {
				zipOutputStream = new ZipOutputStream(
						new BufferedOutputStream(new FileOutputStream(
								zipFolder)));
			} catch (FileNotFoundException e) {
				SSBLog.d(e);
				return result;
			}

			// This local shadows the field of the same name; only the field, the zip name, is used
			// in onPostExecute.
			String fileName;

			for (String aFileList : fileList) {
				fileName = aFileList;
				// Only the four known report names are zipped, and case is ignored when matching
				// them.
				if (fileName.equalsIgnoreCase("ssbLog.csv")
						|| fileName.equalsIgnoreCase("ssbp_info.txt")
						|| fileName.equalsIgnoreCase("ssbp_policy.txt")
						|| fileName.equalsIgnoreCase("app_info.csv")) {
					// result is overwritten on each call, so it ends up as the outcome of the last
					// addToZip call; it stays false if nothing is added.
					result = addToZip(zipOutputStream, new File(tempDir,
							fileName));
				}
			}

			// クラッシュファイルリストを圧縮
			File crashDir = new File(
					SSBUncaughtExceptionHandler.getFolderPath(context));
			// Every file in the crash folder is added under its own base name, after the report
			// files.
			if (crashDir.exists()) {
				// クラッシュファイル
				File file;
				// クラッシュファイル名
				final String[] crashFileList = crashDir.list();
				for (String crash : crashFileList) {
					fileName = crash;
					file = new File(crashDir, fileName);
					result = addToZip(zipOutputStream, file);
				}
			}

			// Closing in finally finishes the zip's central directory even if flushing throws.
			try {
				zipOutputStream.flush();
			} catch (IOException e) {
				SSBLog.d(e);
			} finally {
				try {
					zipOutputStream.close();
				} catch (IOException e) {
					SSBLog.d(e);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			SSBLog.d("result = %b", result);
			success = result;
			// Observers get STATE_CHANGED here, before the copy below; a failed copy then sets
			// success to false after that event.
			setStarted(false);

			// 送信用中間ファイルコピー
			if (success) {
				File data = null;
				String path = tempDir.getPath() + "/" + fileName;
				data = new File(path);

				// 一時ファイル削除
				SharedFileUtils.removeAll(context);

				// ConentURI 作成
				File copied = SharedFileUtils.copyTo(context, data);
				if (copied != null) {
					// The authority is the package name plus ".fileprovider" and must match the
					// provider declared in the manifest, or getUriForFile throws.
					Uri contentUri = FileProvider.getUriForFile(context,
							context.getPackageName() + ".fileprovider", copied);
					setMailInfo(infoText, contentUri, fileName);
				} else {
					success = false;
				}
			}

			// 一時ファイル削除
			FileUtil.deleteFileAll(tempDir);
		}

		/**
		 * Returns the first line or null for an empty file, and closes the reader even when
		 * reading throws.
		 */
		private String readFirstLine(final String path) throws IOException {
			final BufferedReader reader = new BufferedReader(
					new FileReader(path), 256);
			try {
				return reader.readLine();
			} finally {
				reader.close();
			}
		}

		/**
		 * The match splits the first line of /proc/version into version, builder in parentheses,
		 * build number after '#', and the text from the weekday on, then rejoins them over three
		 * CRLF-separated lines. If the line does not match, or reading fails, the method returns
		 * "Unavailable".
		 */
		private String getKernelVersion() {
			try {
				final String procVersionStr = readFirstLine("/proc/version");
				final String PROC_VERSION_REGEX = "Linux version (\\S+) \\((\\S+?)\\) (?:\\(gcc.+? \\)) (#\\d+) (?:.*?)?((Sun|Mon|Tue|Wed|Thu|Fri|Sat).+)";
				final Pattern p = Pattern.compile(PROC_VERSION_REGEX);
				final Matcher m = p.matcher(procVersionStr);

				if (!m.matches()) {
					SSBLog.v("Regex did not match on /proc/version: "
							+ procVersionStr);
					return "Unavailable";
				}

				if (m.groupCount() < 4) {
					SSBLog.v("Regex match on /proc/version only returned "
							+ m.groupCount() + " groups");
					return "Unavailable";
				}

				return (new StringBuffer(m.group(1)).append("\r\n")
						.append(m.group(2)).append(" ").append(m.group(3))
						.append("\r\n").append(m.group(4))).toString();
			} catch (IOException e) {
				SSBLog.d(e);
				return "Unavailable";
			}
		}

		/**
		 * The version string with dots removed gives "1814", so the name becomes
		 * "ssbp_and18140_diag_" plus a 14-digit local timestamp and ".zip".
		 */
		private String createZipFileName() {
			String appVer = "1.8.14".replace(".", "");
			return "ssbp_and" + appVer + "0_diag_"
					+ (new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)).format(new Date())
					+ ".zip";
		}

		/**
		 * Overwrites the file with the text as UTF-8 and returns true only if the write and flush
		 * completed; close errors are logged and do not change the result.
		 */
		private boolean writeText(File outFile, String stringData) {
			FileOutputStream out = null;
			OutputStreamWriter writer = null;
			BufferedWriter bufferedWriter = null;
			boolean result;

			result = false;

			try {
				out = new FileOutputStream(outFile, false);

				writer = new OutputStreamWriter(out, "UTF-8");
				bufferedWriter = new BufferedWriter(writer);
				bufferedWriter.write(stringData);
				bufferedWriter.flush();
				result = true;

			} catch (FileNotFoundException e1) {
				SSBLog.d(e1);
			} catch (UnsupportedEncodingException e2) {
				SSBLog.d(e2);
			} catch (IOException e3) {
				SSBLog.d(e3);
			} finally {
				try {
					if (bufferedWriter != null) {
						bufferedWriter.close();
					}
					if (writer != null) {
						writer.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
					SSBLog.d(e);
				}
			}
			return result;

		}


		/**
		 * Writes each log entry exactly as returned, with no separator added, and returns false
		 * when there are no entries so the caller deletes the empty file.
		 */
		private boolean writeLogCsv(File logCsvFile) {

			SSBLog.d("make CSV file");

			FileOutputStream out = null;
			OutputStreamWriter writer = null;
			BufferedWriter bufferedWriter = null;
			boolean result;

			result = false;

			try {
				out = new FileOutputStream(logCsvFile, false);

				// ログ情報書き込み
				writer = new OutputStreamWriter(out, "UTF-8");
				bufferedWriter = new BufferedWriter(writer);

				List<String> logs = SSBLog.getLogs();
				if ((logs != null) && !logs.isEmpty()) {
					for (String s : logs) {
						bufferedWriter.write(s);
						bufferedWriter.flush();
					}
					result = true;
				}
			} catch (FileNotFoundException e1) {
				SSBLog.d(e1);
			} catch (UnsupportedEncodingException e2) {
				SSBLog.d(e2);
			} catch (IOException e3) {
				SSBLog.d(e3);
			} finally {
				try {
					if (bufferedWriter != null) {
						bufferedWriter.close();
					}
					if (writer != null) {
						writer.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					SSBLog.d(e);
				}
			}
			return result;

		}

		/**
		 * Builds the plain-text report with CRLF line endings: header, time and IP, build and
		 * kernel data, hardware features, storage and memory, display metrics, access points and
		 * per-app host settings. The text is kept in infoText as the mail body before it is
		 * written to the file.
		 */
		private boolean writeInfoFile(File infoFile) {
			final int sdkVersion = android.os.Build.VERSION.SDK_INT;
			String company = context.getString(R.string.company_name);
			String appName = context.getString(jp.co.zensavia.dslv.lib.R.string.app_name);

			SSBLog.d("make Info file");

			long time = System.currentTimeMillis();
			StringBuilder content = new StringBuilder();
			content.append(String.format("%s %s Ver.%s.%s", company, appName,
					"1.8.14", "0"));
			content.append("\r\n");
			// The "kk" pattern gives the hour as 1 to 24.
			content.append(formatLine(
					"System time",
					DateFormat.format("yyyy/MM/dd kk:mm:ss", new Date(time))
							.toString()));
			SSGProxy proxy = app.getSsgProxy();
			content.append(formatLine("IP address",
					(proxy == null) ? "" : proxy.getIPAddress()));
			content.append("\r\n");
			content.append(formatLine("BOARD", Build.BOARD));
			content.append(formatLine("HARDWARE", Build.HARDWARE));
			content.append(formatLine("MODEL", Build.MODEL));
			content.append(formatLine("PRODUCT", Build.PRODUCT));
			content.append(formatLine("VERSION CODENAME", Build.VERSION.CODENAME));
			content.append(formatLine("VERSION RELEASE", Build.VERSION.RELEASE));
			content.append(formatLine("VERSION SDK_INT", "" + sdkVersion));
			content.append("\r\n");
			content.append(formatLine("BUILD NUMBER", Build.DISPLAY));
			// The leading CRLF puts the multi-line kernel text below its label.
			content.append(formatLine("KERNEL VERSION", "\r\n"
					+ getKernelVersion()));
			// VMの情報を取得
			content.append(formatLine("Java VM Version",
					System.getProperty("java.vm.version")));
			// WebView/Chromeの情報を取得
			final PackageManager packageManager = context.getPackageManager();
			// Both lookups share one try, so if the WebView package is missing its exception also
			// skips the Chrome line.
			try {
				// WebViewのバージョン取得
				PackageInfo identity = packageManager.getPackageInfo("com.google.android.webview", 0);
				if (identity != null) {
					content.append(formatLine("WebView Version", identity.versionName));
				}
				// Chromeのバージョン取得
				identity = packageManager.getPackageInfo("com.android.chrome", 0);
				if (identity != null) {
					content.append(formatLine("Chrome Version", identity.versionName));
				}
			} catch (PackageManager.NameNotFoundException ignored) {
			}
			// バイブレーション
			final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			content.append(formatLine("has Vibrator", String.valueOf(vibrator.hasVibrator())));
			// 指紋認証情報
			if (sdkVersion >= Build.VERSION_CODES.M) {
				int result = context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT);
				if (result != PackageManager.PERMISSION_GRANTED) {
					content.append(formatLine("FP PERMISSION", "DENIED"));
				} else {
					content.append(formatLine("FP PERMISSION", "GRANTED"));
					final FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
					if (fingerprintManager == null) {
						content.append(formatLine("FP getSysSrv", "null"));
					} else {
						content.append(formatLine("FP Hardware", String.valueOf(fingerprintManager.isHardwareDetected())));
						content.append(formatLine("FP Enrolled", String.valueOf(fingerprintManager.hasEnrolledFingerprints())));
					}
				}
			}

			content.append("\r\n");
			// デバイス領域
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize;
			long totalBlocks;
			long availableBlocks;
			// Below API 18 the int getters are used; either way the byte counts are computed as
			// products of longs.
			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				blockSize = stat.getBlockSize();
				totalBlocks = stat.getBlockCount();
				availableBlocks = stat.getAvailableBlocks();
			} else {
				blockSize = stat.getBlockSizeLong();
				totalBlocks = stat.getBlockCountLong();
				availableBlocks = stat.getAvailableBlocksLong();
			}
			String totalSize = Formatter.formatFileSize(context, totalBlocks
					* blockSize);
			String totalAvailableSize = Formatter.formatFileSize(context,
					blockSize * availableBlocks);
			content.append(formatLine("File System Size", totalSize));
			content.append(formatLine("File System Free Size",
					totalAvailableSize));

			final ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			// Memory classes are passed to formatMemory as they are, so values below 1024 print
			// with no unit.
			content.append(formatLine("MemoryClass",
					formatMemory(am.getMemoryClass())));
			content.append(formatLine("LargeMemoryClass",
					formatMemory(am.getLargeMemoryClass())));

			Runtime runtime = Runtime.getRuntime();
			content.append(formatLine("totalMemory",
					formatMemory(runtime.totalMemory())));
			content.append(formatLine("freeMemory",
					formatMemory(runtime.freeMemory())));
			content.append(formatLine("usedMemory",
					formatMemory(runtime.totalMemory() - runtime.freeMemory())));
			content.append(formatLine("maxMemory",
					formatMemory(runtime.maxMemory())));

			content.append(formatLine("NativeHeapSize",
					formatMemory(Debug.getNativeHeapSize())));

			content.append(formatLine("NativeHeapAlloc",
					formatMemory(Debug.getNativeHeapAllocatedSize())));

			content.append(formatLine("NativeHeapFree",
					formatMemory(Debug.getNativeHeapFreeSize())));

			// Display
			Display display = ((Activity) context).getWindowManager()
					.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			next(content);
			next(content);
			content.append("----- Display -----");
			next(content);
			content.append(formatLine("density", "" + metrics.density));
			content.append(formatLine("densityDpi", "" + metrics.densityDpi));
			content.append(formatLine("scaledDensity", "" + metrics.scaledDensity));
			content.append(formatLine("widthPixels", "" + metrics.widthPixels));
			content.append(formatLine("heightPixels", "" + metrics.heightPixels));
			content.append(formatLine("xdpi", "" + metrics.xdpi));
			content.append(formatLine("ydpi", "" + metrics.ydpi));
			String typeName = getDensityName(metrics.densityDpi);
			content.append(formatLine("Density", typeName));
			next(content);
			next(content);

			content.append("---- SSG config ----\r\n");
			final AccessPointSharedPreferences prefs = new AccessPointSharedPreferences(context);
			final List<AccessPoint> list = prefs.getAccessPoints();
			// One block per saved access point; cn and user lines appear only when those values
			// are non-null.
			for (AccessPoint ap : list) {
				final AccessPoint.SettingData data = ap.getData();
				content.append(String.format("[%s]", ap.getName()));
				content.append("\r\n");
				content.append(formatLine("host", data.getServer()));
				content.append(formatLine("port", data.getPort() + ""));
				if (data.getCertificate() != null) {
					content.append(formatLine("cn", data.getCertificate()));
				}
				if (data.getUserId() != null) {
					content.append(formatLine("user", data.getUserId()));
				}
				content.append("\r\n");
			}
			content.append("\r\n");

			content.append("---- Apps config ----\r\n");
			// SecureDesktop
			String aString = null;
			content.append("* SecureDesktop\r\n");
			aString = SSGPolicyUtil.getSSDHost(context);
			aString = aString != null ? aString : "N/A";
			content.append(formatLine("host", aString));
			final int port = SSGPolicyUtil.getSSDPort(context);
			content.append(formatLine("port", port + ""));
			if (app.findSSDClient()) {
				content.append(formatLine("SSD Client", "found"));
			} else {
				content.append(formatLine("SSD Client", "not found"));
			}
			content.append("\r\n");

			// SecureMail
			content.append("* SecureMail\r\n");
			aString = SSGPolicyUtil.getSSMHost(context);
			aString = aString != null ? aString : "N/A";
			content.append(formatLine("host", aString));
			final int ssmPort = SSGPolicyUtil.getSSMPort(context);
			content.append(formatLine("port", ssmPort + ""));
			aString = SSGPolicyUtil.getSSMProtocol(context);
			aString = aString != null ? aString : "N/A";
			content.append(formatLine("protocol", aString));
			content.append("\r\n");

			// SecureFile
			content.append("* SecureFile\r\n");
			aString = SSGPolicyUtil.getSSFHost(context);
			aString = aString != null ? aString : "N/A";
			content.append(formatLine("host", aString));
			final int ssfPort = SSGPolicyUtil.getSSFPort(context);
			content.append(formatLine("port", ssfPort + ""));
			aString = SSGPolicyUtil.getSSFProtocol(context);
			aString = aString != null ? aString : "N/A";
			content.append(formatLine("protocol", aString));

			infoText = content.toString();
			// 書き込み
			return writeText(infoFile, infoText);
		}

		/**
		 * Writes one CRLF row per app: quoted label, package name and version name. Packages that
		 * fail getPackageInfo are logged and skipped, and if no apps are found no file is written.
		 */
		private void writeInstalledApps(final File appCsvFile) {
			PackageManager pkgMgr = context.getPackageManager();

			// インストール済アプリ
			final List<ApplicationInfo> infos = pkgMgr.getInstalledApplications(0);
			if (infos == null || infos.size() == 0) {
				return;
			}

			final StringBuilder sb = new StringBuilder();
			// Only the label is quoted; the package and version fields are written as-is.
			String csvFormat = "\"%s\",%s,%s\r\n";
			// アプリ情報
			for (ApplicationInfo info : infos) {
				try {
					PackageInfo pkgInfo = pkgMgr.getPackageInfo(info.packageName, 0);
					String line = String.format(csvFormat, info.loadLabel(pkgMgr).toString(),
												info.packageName,
												pkgInfo.versionName);
					sb.append(line);
				} catch (PackageManager.NameNotFoundException e) {
					SSBLog.d(e);
				}
			}
			// 書き込み
			writeText(appCsvFile, sb.toString());
		}

		/**
		 * Every report line uses the "name : value" form and ends with CRLF.
		 */
		private String formatLine(String name, String value) {
			return name + " : " + value + "\r\n";
		}

		/**
		 * Divides by 1024 at most twice and groups digits with commas from the right. For example
		 * 5,242,880 gives 5120 and then 5, printed "5MB"; 500,000 gives 488, printed "488KB"; 2^40
		 * gives 1048576, printed "1,048,576MB".
		 */
		private String formatMemory(long memory) {
			String unit = null;
			if (memory >= 1024) {
				memory = memory / 1024;
				if (memory >= 1024) {
					memory = memory / 1024;
					unit = "MB";
				} else {
					unit = "KB";
				}
			}

			StringBuilder sb = new StringBuilder("" + memory);
			// Starting three digits from the end, a comma goes in every third position until the
			// front; for "1048576" commas are inserted at indexes 4 and 1.
			for (int i = sb.length() - 3; i > 0; i = i - 3) {
				sb.insert(i, ",");
			}
			if (unit != null) {
				sb.append(unit);
			}
			return sb.toString();
		}

		private StringBuilder next(StringBuilder sb){
			return sb.append("\r\n");
		}

		/**
		 * Copies one file into a new entry named by its base name, in 8 KB chunks. The entry is
		 * closed even after a read failure, and the zip stream itself is left open for the caller.
		 */
		private boolean addToZip(ZipOutputStream zos,File toZipFile) {
			SSBLog.d("output zip file");

			boolean result;

			result = false;

			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(toZipFile));
				ZipEntry newEntry = new ZipEntry(toZipFile.getName());
				zos.putNextEntry(newEntry);
				byte[] buf = new byte[8192];
				int size;

				while ((size = in.read(buf)) != -1) {
					zos.write(buf, 0, size);
				}
				result = true;
			} catch (IOException e) {
				SSBLog.d(e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						SSBLog.d(e);
					}
				}
				try {
					zos.closeEntry();
				} catch (IOException e) {
					SSBLog.d(e);
				}
			}

			return result;
		}

		/**
		 * Only exact matches to the listed constants get a name; any other dpi gives "(not find
		 * type)".
		 */
		private String getDensityName(int dpi) {
			switch (dpi) {
				case DisplayMetrics.DENSITY_LOW:
					return "DENSITY_LOW";
				case DisplayMetrics.DENSITY_MEDIUM:
					return "DENSITY_MEDIUM";
				case DisplayMetrics.DENSITY_TV:
					return "DENSITY_TV";
				case DisplayMetrics.DENSITY_HIGH:
					return "DENSITY_HIGH";
				case DisplayMetrics.DENSITY_400:
					return "DENSITY_400";
				case DisplayMetrics.DENSITY_XHIGH:
					return "DENSITY_XHIGH";
				case DisplayMetrics.DENSITY_XXHIGH:
					return "DENSITY_XXHIGH";
				case DisplayMetrics.DENSITY_XXXHIGH:
					return "DENSITY_XXXHIGH";
				default:
					return "(not find type)";
			}
		}
	}

	/**
	 * Does nothing when the state is unchanged, so observers see each transition once. Starting
	 * clears success, mail text and URI, but the file name is kept.
	 */
	private void setStarted(boolean started) {
		if (this.started == started) {
			return;
		}
		this.started = started;
		if (this.started) {
			success = null;
			mailText = null;
			mailUri = null;
		}
		// Observable sends no notification unless setChanged is called first.
		setChanged();
		notifyObservers(Event.STATE_CHANGED);
	}

	/**
	 * Called only after a successful copy, and observers get SET_INFO after the STATE_CHANGED for
	 * the finish.
	 */
	private void setMailInfo(String text, Uri uri, String fileName) {
		mailText = text;
		mailUri = uri;
		mailFileName = fileName;
		setChanged();
		notifyObservers(Event.SET_INFO);
	}

	/**
	 * Throws NullPointerException if setContext was not called, and returns without action while a
	 * run is in progress. The task runs on the thread pool executor, not the default serial one,
	 * so it can run beside other AsyncTasks.
	 */
	public void sendDiagnosticInfo() {
		Objects.requireNonNull(context, "not setting context.(ExportLogTask)");

		if (started) {
			return;
		}
		setStarted(true);
		new DiagnosticTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	public void setContext(Context context){
		this.context = context;
	}

	/**
	 * Copying the field to a local means the null check and the unboxing use the same value.
	 */
	public boolean isSuccess(){
		final Boolean success = this.success;

		if(success == null){
			return false;
		}
		return success;
	}

	public boolean isStarted(){
		return started;
	}

	public String getMailText(){
		return mailText ;
	}

	public Uri getMailUri(){
		return mailUri ;
	}

	/**
	 * Unlike the text and URI, this value is not cleared when a new run starts.
	 */
	public String getmMailFileName(){
		return mailFileName;
	}
}
