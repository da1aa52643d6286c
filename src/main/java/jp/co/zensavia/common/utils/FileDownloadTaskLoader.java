/*
 * Downloads one URL into a local file on a loader background thread and reports the outcome as a
 * ResultData. The constructor stores the activity in a static weak reference and builds the
 * MIME-to-extension table. Setters supply headers, POST form data, target directory and
 * certificate alias before loading starts. onStartLoading installs a default Authenticator, shows
 * the progress dialog and forces a load; loadInBackground then calls download, which sends an
 * OkHttp request through a loopback HTTP proxy, picks a name with resolveFileName, streams the
 * body to disk while posting progress, and deletes the partial file on failure. deliverResult
 * caches the result so a later start delivers it again instead of downloading again.
 */
package jp.co.zensavia.common.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.AsyncTaskLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.HttpAuthSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.codec.DecoderUtil;

public class FileDownloadTaskLoader extends AsyncTaskLoader<FileDownloadTaskLoader.ResultData> {

    /**
     * Tag under which onStartLoading shows the progress dialog fragment.
     */
    public static final String DL_PROGRESS_DIALOG_TAG = FileDownloadTaskLoader.class.getName() + ".downloadProgressDialog";

    /**
     * Set by download from resolveFileName; the delete paths use it only in log lines.
     */
    public String fileName;
    /**
     * Computed once from DownloadUtils in the constructor; used whenever downloadDir is null or
     * empty.
     */
    public final String defaultDownloadDir;
    /**
     * Starts as "" so the default directory applies; setDownloadDir never stores null.
     */
    public String downloadDir;
    public String url;
    /**
     * Both this and contentType are given at construction, but download overwrites them with the
     * response headers before resolving the name.
     */
    public String contentDisposition;
    public String contentType;
    /**
     * Keys are bare MIME types without parameters; values are extensions without a dot, where ""
     * marks a type that implies no extension.
     */
    public Map<String, String> mimeTypes;
    /**
     * Static, so every loader shares it and each constructor replaces it with its own activity.
     */
    public static WeakReference<AppCompatActivity> activityRef;
    /**
     * Null means no dialog is used; once set, the dialog being garbage collected makes the copy
     * loop abort the download.
     */
    public WeakReference<ProgressDialogFragment> progressDialogRef;
    /**
     * Keeps onStartLoading from showing the dialog a second time.
     */
    public boolean dialogShown = false;
    /**
     * Cached by deliverResult and cleared by onReset.
     */
    public ResultData result;
    /**
     * Sent on every request as the X-SSB-agent header.
     */
    public final String ssbAgent;
    public String userAgent;
    public String refUrl;
    public String cookies;
    /**
     * Passed to SSLTrustUtil.setAlias for https downloads; null is passed through as is.
     */
    public String certAlias;
    /**
     * Set in onForceLoad and cleared in onReset; onStartLoading forces a load only while it is
     * false or content has changed.
     */
    public boolean started = false;
    /**
     * Set by initMimeTypes when policy allows; isSupportedExtension checks it.
     */
    public boolean docuWorksAllowed = false;
    /**
     * A non-null, non-empty map turns the request into a form POST.
     */
    public Map<String, String> postData = null;


    /**
     * Outcome of one download. It starts as a failure with message id 0 and no file; download sets
     * the file before writing, marks success only after the whole body is written, and clears the
     * file again when it deletes a partial copy.
     */
    public class ResultData {
        public boolean success = false;
        /**
         * 0 means no message was chosen; otherwise a string resource id such as downloadCanceled
         * or downloadFailed.
         */
        public int errorMessageId = 0;
        public File file = null;
        public final String fromURL;

        /**
         * The URL is fixed at creation so the receiver can match the result to its request.
         */
        public ResultData(final String url) {
            fromURL = url;
        }

        public void setFile(final File f) {
            file = f;
        }

        public void setErrorMessageId(final int id) {
            errorMessageId = id;
        }

        public void markSuccess() {
            success = true;
        }

        public int getErrorMessageID() {
            return errorMessageId;
        }

        public File getFile() {
            return file;
        }

        public String getFromURL() {
            return fromURL;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Returns the raw shared reference; callers must check get() for null.
     */
    public static WeakReference getActivityRef() {
        return activityRef;
    }

    /**
     * Rejects the extension early when DownloadUtils.isDocuWorksFile matches and docuWorksAllowed
     * is false; otherwise accepts it only if some DownloadItem.Type reports equal. resolveFileName
     * uses this only when the MIME type is unknown.
     */
    public final boolean isSupportedExtension(String extension) {
        if (!docuWorksAllowed && DownloadUtils.isDocuWorksFile(extension)) {
            return false;
        }

        for (DownloadItem.Type type : DownloadItem.Type.values()) {
            if (type.equal(extension)) {
                return true;
            }
        }
        return false;
    }

    private String decodeFilename(String src) {
        String newName = null;
        try {
            // The greedy leading .* makes the match bind to the last "filename" in the header;
            // quotes around the value are optional and the group stops at a quote. Example:
            // attachment; filename="report.pdf" gives report.pdf.
            Pattern p = Pattern
                    .compile(".*filename\\s*=\\s*[\"]{0,1}([^\"]+)[\"]{0,1}.*");

            Matcher m = p.matcher(src);
            if (m.matches()) {

                // Group 1 is the raw value between the optional quotes.
                newName = m.group(1);

                // Decode MIME encoded words.
                newName = DecoderUtil.decodeEncodedWords(newName, DecodeMonitor.SILENT);

                //encoded string
                if (newName.matches(".*(%[a-fA-F0-9]{2})+.*")) {
                    // Each %XX is decoded as one iso-8859-1 character, e.g. "%41b.txt" becomes
                    // "Ab.txt".
                    newName = SSBUtils.urlDecode(newName, "iso-8859-1");
                }
                //replace invalid char
                newName = newName.replaceAll("\\p{Cn}", "?");
                // Unassigned, control, format and private-use characters, backslashes and slashes
                // all become '?', so the result is one path segment inside the download directory.
                newName = newName.replaceAll("\\p{Cc}", "?");
                newName = newName.replaceAll("\\p{Cf}", "?");
                newName = newName.replaceAll("\\p{Co}", "?");
                newName = newName.replace("\\", "?");
                newName = newName.replace("/", "?");

                SSBLog.d("decoded: " + newName);

            }
        } catch (IllegalStateException e) {
            // Logged only; newName stays whatever was assigned before the exception, or null if
            // nothing matched.
            SSBLog.d("IllegalStateException");
        }
        return newName;
    }

    /**
     * Takes the name from Content-Disposition (filename* through MimeHelper, plain filename
     * through decodeFilename), else from the last URL path segment, else "attach". It then checks
     * the name against the MIME type and appends "(n)" until no file of that name exists. Null
     * means the download must be canceled.
     */
    public final String resolveFileName(String type, String contentDisposition) {
        // Parameters such as "; charset=UTF-8" are not part of the type looked up.
        String ext = mimeTypes.get(type == null ? null : type.split(";")[0].trim());
        String fName = null;
        if(contentDisposition != null && (!contentDisposition.isEmpty())) {
            if(contentDisposition.contains("filename*=")) {
                fName = MimeHelper.decodeContentDispositionFilename(contentDisposition);
            } else {
                fName = decodeFilename(contentDisposition);
            }
        }
        if(fName == null){
            try {
                URL u = new URL(url);
                String urlPath = u.getPath();
                int separator = urlPath.lastIndexOf("/");
                // A path ending in "/" has no file segment. Example: /files/a%20b.pdf gives "a
                // b.pdf" before sanitizing.
                if (separator > -1 && !urlPath.endsWith("/")) {
                    fName = SSBUtils.urlDecode(urlPath.substring(separator + 1), "iso-8859-1");
                    fName = SSBUtils.sanitizeFileName(fName);
                }
            } catch (MalformedURLException mue) {
                SSBLog.t(mue);

            }
            if (fName == null) {
                // "attach" is also the marker the checks below use to detect that no name was
                // found.
                fName = "attach";
            }
        }

        String fName0;
        String fName1;
        // separator > 0 treats a leading-dot name such as ".profile" as having no extension.
        // Example: report.v2.pdf splits into "report.v2" and "pdf".
        int separator = fName.lastIndexOf(".");
        if (separator > 0) {
            fName0 = fName.substring(0, separator);
            fName1 = fName.substring(separator + 1, fName.length());
        } else {
            fName0 = fName;
            fName1 = "";
        }

        // Unknown type needs a real name with a supported extension. A known type with a non-empty
        // extension rejects a name without one. A known empty-extension type such as octet-stream
        // accepts a name without extension. A name with an extension and a known type is accepted
        // without checking the extension.
        if (ext == null) {
            SSBLog.d("unknown mime type");
            if (fName.equals("attach")) {
                SSBLog.d("unknown filename");
                return null;
            } else if (fName1.isEmpty()) {
                SSBLog.d("extension empty");
                return null;
            } else if (!isSupportedExtension(fName1)) {
                SSBLog.d("unknown extension");
                return null;
            }
        } else if (fName1.isEmpty()) {
            if (!ext.isEmpty()) {
                SSBLog.d("extension empty");
                return null;
            }
            SSBLog.d("app/octet-steam");
        } else {
            SSBLog.d("normal file");
        }

        // The loader's activity is gone, so there is no one left to receive the file.
        if (activityRef.get() == null) {
            SSBLog.d("Activity was destroyed");
            return null;
        }

        // Suffixes are built from the original stem and extension, so they don't stack. Example:
        // if a.pdf and a(1).pdf exist, the loop ends at a(2).pdf.
        int i = 0;
        // Same directory rule download applies, so the free name is checked where the file will be
        // written.
        String dirPath = (downloadDir == null || downloadDir.isEmpty()) ? defaultDownloadDir : downloadDir;
        File file = new File(dirPath, fName);
        while (file.exists()) {
            fName = fName1.isEmpty()
                    ? String.format(Locale.getDefault(), "%s(%d)", fName0, ++i)
                    : String.format(Locale.getDefault(), "%s(%d).%s", fName0, ++i, fName1);
            file = new File(dirPath, fName);
        }

        return fName;
    }


    /**
     * No user agent, and empty disposition and type; download replaces both from the response
     * anyway.
     */
    public FileDownloadTaskLoader(final SSBLockActivity activity, final String url) {
        this(activity, url, null, "", "");
    }

    /**
     * Rebuilds the table from scratch on each call. The extra types at the end depend on the
     * application class and on policy.
     */
    public final void initMimeTypes(final Activity activity) {
        mimeTypes = new HashMap<>();

        mimeTypes.put("application/msword", "doc");
        mimeTypes.put("application/excel", "xls");
        mimeTypes.put("application/msexcel","xls");
        mimeTypes.put("application/x-excel", "xls");
        mimeTypes.put("application/x-msexcel","xls");
        mimeTypes.put("application/powerpoint", "ppt");
        mimeTypes.put("application/mspowerpoint", "ppt");

        mimeTypes.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        mimeTypes.put("application/vnd.ms-excel", "xls");
        mimeTypes.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        mimeTypes.put("application/vnd.ms-powerpoint", "ppt");
        mimeTypes.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        mimeTypes.put("application/vnd.ms-word.document.macroEnabled.12", "docm");
        mimeTypes.put("application/vnd.ms-excel.sheet.macroEnabled.12", "xlsm");
        mimeTypes.put("application/vnd.ms-powerpoint.presentation.macroEnabled.12", "pptm");

        mimeTypes.put("application/pdf", "pdf");
        mimeTypes.put("text/csv", "csv");
        mimeTypes.put("text/plain", "txt");
        mimeTypes.put("application/x-msmetafile", "wmf");
        mimeTypes.put("text/comma-separated-values", "csv");
        // An empty extension lets resolveFileName accept these types for names without an
        // extension.
        mimeTypes.put("application/octet-stream", "");
        mimeTypes.put("application/x-unknown-octet-stream", "");
        mimeTypes.put("application/x-zip-compressed", "zip");
        mimeTypes.put("application/zip", "zip");
        mimeTypes.put("application/x-zip", "zip");
        mimeTypes.put("image/bmp", "bmp");
        mimeTypes.put("image/gif", "gif");
        mimeTypes.put("image/jpeg", "jpg");
        mimeTypes.put("image/png", "png");
        mimeTypes.put("image/tiff", "tif");
        mimeTypes.put("image/x-ms-bmp", "bmp");
        mimeTypes.put("text/html", "html");
        mimeTypes.put("text/xml", "xml");
        mimeTypes.put("application/xml", "xml");

        // docuWorksAllowed is only ever set to true here; it keeps its false default otherwise.
        Application app = activity.getApplication();
        if ((app instanceof Application_SSB) &&
                SSGPolicyUtil.allowOpenOfDocuworks(activity)) {
            docuWorksAllowed = true;
            mimeTypes.put("application/vnd.fujixerox.docuworks", "xdw");
            mimeTypes.put("application/vnd.fujixerox.docuworks.binder", "xbd");
            mimeTypes.put("application/vnd.fujixerox.docuworks.container", "xct");
        }
    }

    /**
     * userAgent may be null, in which case download sends no User-Agent header.
     */
    public FileDownloadTaskLoader(final AppCompatActivity activity,
                                  final String url,
                                  final String userAgent,
                                  final String contentDisposition,
                                  final String contentType) {

        super(activity);
        initMimeTypes(activity);
        // The shared activity reference must be set before the two lines below read it.
        FileDownloadTaskLoader.activityRef = new WeakReference<>(activity);
        ssbAgent = SSBUtils.getSSBAgentString(activityRef.get());
        defaultDownloadDir = DownloadUtils.getDownloadDirPath(activityRef.get());
        this.url = url;
        this.contentType = contentType;
        this.contentDisposition = contentDisposition;
        downloadDir = "";
        certAlias = null;
        this.userAgent = userAgent;
        refUrl = null;
    }

    /**
     * Returns a failed ResultData on every error path. errorMessageId is set only when the name is
     * rejected (downloadCanceled) or when the directory or an old file can't be handled
     * (downloadFailed).
     */
    public final ResultData download() {
        SSBLog.d(activityRef.get().getClass().getSimpleName());

        ResultData result = new ResultData(url);

        OkHttpClient client;
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            SSBLog.d(e);
            // A malformed URL fails with message id 0 and no file.
            return result;
        }

        Request.Builder b = new Request.Builder();
        b.url(u)
         .addHeader("X-SSB-agent", ssbAgent);

        if (userAgent != null) {
            b.addHeader("User-Agent", userAgent);
        }

        if (refUrl != null && !refUrl.isEmpty()) {
            b.addHeader("Referer", refUrl);
        }

        // set "lang"
        Locale loc = Locale.getDefault();
        // Examples: Locale.US gives "en-US", Japanese in Japan gives "ja-JP,en-US", a
        // language-only French locale gives "fr,en-US".
        String val = loc.equals(Locale.US) ? "en-US" :
                loc.getCountry().isEmpty() ?
                String.format("%s,en-US", loc.getLanguage()) :
                String.format("%s-%s,en-US", loc.getLanguage(), loc.getCountry());

        b.addHeader("Accept-Language", val);

        if (cookies != null && !cookies.isEmpty()) {
            b.addHeader("Cookie", cookies);
        }

        // FormBody form-encodes each pair; the order follows HashMap iteration, which is not
        // defined.
        if (postData != null && !postData.isEmpty()) {
            SSBLog.d("method POST");
            FormBody.Builder builder = new FormBody.Builder();
            for(String key : postData.keySet()) {
                builder.add(key, postData.get(key));
            }
            b.post(builder.build());
        }

        Request request = b.build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        try {
            // All traffic goes through an HTTP proxy on the loopback address, port 1235. Auth
            // challenges go to HttpAuthenticator, and the client is limited to HTTP/1.1.
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1235)))
                    .authenticator(new HttpAuthenticator(activityRef.get()))
                    .protocols(new ArrayList<Protocol>() {{add(Protocol.HTTP_1_1);}});


            // Matches the "https" scheme; plain http keeps OkHttp's default socket factory.
            boolean isHttps = u.getProtocol().startsWith("https");
            if (isHttps) {
                SSLContext ssl = SSLContext.getInstance("TLS");
                if (activityRef.get() != null) {
                    SSLTrustUtil stu = new SSLTrustUtil(activityRef.get());
                    stu.setAlias(certAlias);
                    // Key managers select the client certificate by alias, and trust managers
                    // decide which servers are accepted. OkHttp also needs the X509TrustManager
                    // given alongside the socket factory.
                    ssl.init(stu.createKeyManager(),
                            stu.createTrustManager(),
                            null);
                    builder.sslSocketFactory(ssl.getSocketFactory(), stu.getX509TrustManager());
                } else {
                    // Thrown so the catch below turns a destroyed activity into a failed result.
                    throw new KeyManagementException(" failed SSLTrustUtil. activity was destroyed");
                }
            }
        } catch (Exception e) {
            // Any setup error ends the download before a connection is made.
            SSBLog.d("%s: %s", e.getClass().getSimpleName(), e.getMessage());
            return result;
        }
        client = builder.build();
        // try-with-resources closes the response on every path. A non-success status or missing
        // body falls through to the final return as a failure with id 0.
        try (Response response = client.newCall(request).execute();) {
            if (response.isSuccessful() && response.body() != null) {

                /* Extract information from the body and save it to the file. */
                long fileSize;
                int byteRead = 0;
                long totalBytes = 0;
                int buffSize1 = 8192;
                int buffSize2 = 1024;
                int begValue;
                int endValue;
                boolean isClipped = false;
                final ResponseBody body = response.body();
                // The response headers replace the constructor values; resolveFileName still falls
                // back to the url field for the name.
                contentType = response.header("Content-Type");
                contentDisposition = response.header("Content-Disposition");
                fileName = resolveFileName(contentType, contentDisposition);
                if (fileName == null) {
                    result.setErrorMessageId(R.string.downloadCanceled);
                    // Caught by the outer catch, which leaves the message id in place for the
                    // caller.
                    throw new IOException("DL cancel : " + SSBUtils.ifNullBlankStr(contentType) + SSBUtils.ifNullBlankStr(contentDisposition));
                }

                if (downloadDir == null || downloadDir.isEmpty()) {
                    downloadDir = defaultDownloadDir;
                }
                final File dir = new File(downloadDir);
                if (!dir.exists()) {
                    // mkdir creates only the last level, so the parent directory must already
                    // exist.
                    if (!dir.mkdir()) {
                        result.setErrorMessageId(R.string.downloadFailed);
                        throw new IOException("cannot create " + dir.getAbsolutePath());
                    }
                }
                SSBLog.d("new DL file(%s)", fileName);
                final File file = new File(downloadDir, fileName);
                // resolveFileName chose a name that was free at that moment; this handles a file
                // created with that name since then.
                if (file.exists()) {
                    if (!file.delete()) {
                        result.setErrorMessageId(R.string.downloadFailed);
                        throw new IOException("cannot delete " + file.getAbsolutePath());
                    }
                }
                // Recorded before writing so the failure handler can find and delete a partial
                // file.
                result.setFile(file);

                String sizeString = response.header("Content-Length");
                if (sizeString != null) {
                    // A malformed value throws NumberFormatException, which the outer catch turns
                    // into a failure. A missing header gives 0, which means the size is unknown.
                    fileSize = Long.parseLong(sizeString);
                } else {
                    fileSize = 0;
                }

                // The dialog's max and progress are ints, so larger sizes are scaled down by
                // powers of 1024. Example: 5,000,000,000 bytes uses begValue 1024 and endValue
                // 4,882,812, so progress counts KiB.
                if (fileSize > Integer.MAX_VALUE) {
                    begValue = buffSize2;
                    while (fileSize / begValue > Integer.MAX_VALUE)
                        begValue *= buffSize2;
                    endValue = (int)(fileSize / begValue);
                    isClipped = true;
                } else {
                    begValue = 1;
                    endValue = (int)fileSize;
                }

                if(progressDialogRef != null && activityRef.get() != null && progressDialogRef.get() != null) {
                    // Effectively final copy for the Runnable.
                    int totalSize = endValue;
                    activityRef.get().runOnUiThread(new Runnable() {
                        public void run() {

                            Dialog dialog = progressDialogRef.get().getDialog();
                            if (dialog != null) {
                                // An unknown size (0) shows indeterminate progress.
                                if (totalSize == 0) {
                                    ((ProgressDialog) dialog).setIndeterminate(true);
                                } else {
                                    ((ProgressDialog) dialog).setIndeterminate(false);
                                    ((ProgressDialog) dialog).setProgressNumberFormat("%,d/%,d");
                                    ((ProgressDialog) dialog).setMax(totalSize);
                                }
                            }
                        }
                    });
                }

                // Both streams close automatically, also when the copy is aborted.
                try (
                        InputStream in = new BufferedInputStream(body.byteStream());
                        OutputStream opt = new FileOutputStream(file.getCanonicalPath())) {

                    long backupProgress = 0;
                    for (byte[] tmp = new byte[buffSize1]; ;) {
                        // Stops when the loader is canceled, the activity is collected, or a
                        // dialog was set and has been collected. The InterruptedException reaches
                        // the handler below, which deletes the partial file.
                        if (isLoadInBackgroundCanceled()
                                || activityRef.get() == null
                                || (progressDialogRef != null && progressDialogRef.get() == null)) {
                            throw new InterruptedException("is Load in background canceled");
                        }

                        // Only end of stream ends the loop; read may return fewer bytes than the
                        // buffer size.
                        if ((byteRead = in.read(tmp, 0, buffSize1)) == -1) {
                            SSBLog.d("complete download");
                            break;
                        } else {
                            totalBytes += byteRead;

                            if (fileSize != 0) {
                                // UI updates are posted only when the whole percent changes, so
                                // about 100 posts at most. Example: for 1,000,000 bytes, 8192
                                // bytes read is 0% and 16384 is 1%.
                                long curProgress = (int) (totalBytes * 100 / fileSize);
                                if (backupProgress != curProgress) {
                                    // Uses the same units as the max set above, so the bar stays
                                    // in range after scaling.
                                    int curValue = isClipped ? (int) (totalBytes / begValue) : (int) totalBytes;
                                    if(progressDialogRef != null && activityRef.get() != null && progressDialogRef.get() != null) {
                                        // Effectively final copy for the Runnable.
                                        int progressNow = curValue;
                                        activityRef.get().runOnUiThread(new Runnable() {
                                            public void run() {

                                                if (progressDialogRef.get().getDialog() != null) {
                                                    ((ProgressDialog) progressDialogRef.get().getDialog()).setProgress(progressNow);
                                                }
                                            }
                                        });
                                    }
                                }
                                backupProgress = curProgress;
                            }
                            // Written after the progress check, so progress counts bytes read, not
                            // bytes already on disk.
                            opt.write(tmp, 0, byteRead);
                        }
                    }

                    // Reached only after end of stream, with every chunk written.
                    result.markSuccess();
                    return result;

                } catch (Exception ex) {
                    // Any failure while copying deletes the partial file and clears the reference,
                    // so the caller gets no file to open.
                    SSBLog.d("%s: %s", ex.getClass().getSimpleName(), ex.getMessage());
                    if (result.getFile() != null && result.getFile().exists()) {
                        if (result.getFile().delete()) {
                            SSBLog.d("delete %s", fileName);
                            result.setFile(null);
                        }
                    }

                    return result;
                }
            }

        } catch (Exception ex) {
            // Network errors, a rejected name and directory errors end here; result keeps any
            // message id set before the throw.
            SSBLog.d("%s: %s", ex.getClass().getSimpleName(), ex.getMessage());
        }

        return result;
    }

    @Override
    public void deliverResult(ResultData data) {
        // Caching here lets onStartLoading deliver the same result again without downloading.
        SSBLog.d("download is " + (data.isSuccess()? "success" : "failed"));
        result = data;
        super.deliverResult(data);
    }

    @Override
    public ResultData loadInBackground() {

        // Runs on the loader's background thread, so download may block on the network.
        return download();
    }


    @Override
    public void onCanceled(ResultData data) {
        super.onCanceled(data);
        SSBLog.d();
        if (data != null && data.getFile() != null && data.getFile().exists()) {
            if (data.getFile().delete()) {
                SSBLog.d("delete filed. (%s)", fileName);
            }
        }
    }

    @Override
    public void onForceLoad() {
        SSBLog.d();
        super.onForceLoad();
        // Recorded after forcing so a later onStartLoading doesn't start a second download.
        started = true;
    }


    @Override
    public void onReset() {
        // Stops and cancels any running load, then clears the cache and the started flag so the
        // next start downloads again.
        super.onReset();
        SSBLog.d();
        onStopLoading();
        cancelLoad();
        result = null;
        started = false;
    }

    @Override
    public void onStartLoading() {
        // A cached result is delivered again without setting the authenticator or showing the
        // dialog.
        if (result != null) {
            deliverResult(result);
            return;
        }

        SSBLog.d();

        // Authenticator.setDefault is process-wide for java.net connections. Saved entries are
        // keyed by "host:prompt", and each value holds the Base64 user name and Base64 password
        // separated by a colon.
        Authenticator.setDefault(new Authenticator() {
            @Override
            public PasswordAuthentication getPasswordAuthentication() {
                SSBLog.d();
                // load saved username/password
                if (activityRef.get() != null) {
                    String userInfo;
                    HttpAuthSharedPreferences data = new HttpAuthSharedPreferences(activityRef.get());
                    Map<String, String> savedInfo = data.getAuthInfo();
                    if (savedInfo != null) {
                        if ((userInfo = savedInfo.get(this.getRequestingHost() + ":" + this.getRequestingPrompt())) != null) {
                            String username = userInfo.split(":", -1)[0];
                            String password = userInfo.split(":", -1)[1];
                            if (username != null && password != null) {
                                byte[] dec_username = Base64.decode(username, Base64.DEFAULT);
                                byte[] dec_password = Base64.decode(password, Base64.DEFAULT);
                                if (dec_username != null && dec_password != null) {
                                    // Return (username,password) pair.
                                    return new PasswordAuthentication(new String(dec_username), new String(dec_password).toCharArray());
                                }
                            }
                        }
                    }
                }
                // No saved entry leads here; the base class returns null, meaning no credentials.
                return super.getPasswordAuthentication();
            }
        });

        SSBLog.d("takeContentChange = %b, mIsStarted = %b", takeContentChanged(), started);

        // Starts only on the first start or after a content change; the dialog is shown once, on
        // the UI thread, before the load is forced.
        if (takeContentChanged() || !started) {
            if(progressDialogRef != null && !dialogShown && activityRef.get() != null && progressDialogRef.get() != null) {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialogRef.get().show(activityRef.get().getSupportFragmentManager(), DL_PROGRESS_DIALOG_TAG);
                        // Set inside the Runnable, so it turns true only once the show call has
                        // run.
                        dialogShown = true;
                    }
                });
            }
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        // Logs which activity the shared reference currently holds.
        SSBLog.d(activityRef.get().getClass().getSimpleName());
        super.onStopLoading();
    }

    /**
     * Held weakly so the loader doesn't keep the fragment alive; download aborts if it is
     * collected.
     */
    public void setProgressDialogFragment(ProgressDialogFragment dlg) {
        progressDialogRef = new WeakReference<>(dlg);
    }

    /**
     * Copied so later changes to the caller's map don't affect the request; null keeps the
     * previous data.
     */
    public void setPostData(HashMap<String, String>data) {
        if (data != null ) {
            postData = new HashMap<>(data);
        }
    }

    /**
     * "" makes download omit the Cookie header.
     */
    public void setCookiesString(String cookies) {
        this.cookies = (cookies == null)? "" : cookies;
    }

    /**
     * Unlike the other setters, "" still sends a User-Agent header, because download skips it only
     * when null.
     */
    public void setUserAgent(final String userAgent) {
        this.userAgent = (userAgent == null) ? "" : userAgent;
    }

    /**
     * "" makes download omit the Referer header.
     */
    public void setRefURL(final String refURL) {
        this.refUrl = (refURL == null) ? "" : refURL;
    }

    /**
     * Null is ignored; "" means the default directory.
     */
    public void setDownloadDir(String dir) {
        if (dir != null) {
            downloadDir = dir;
        }
    }

    public void setCertAlias(String alias) {
        certAlias = alias;
    }
}
