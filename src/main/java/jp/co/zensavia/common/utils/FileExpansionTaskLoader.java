/*
 * Extracts chosen entries of a zip archive on a background thread via zip4j, as an
 * AsyncTaskLoader. The caller must pass the entries to setExpansionDownloadItems before loading
 * starts. loadInBackground writes each entry into "dl/work/<folderName>", and only when every
 * entry succeeds renames that work folder to "dl/<folderName>"; any failure deletes the work
 * folder instead. The outcome is a ResultData status code, kept in result and handed out again by
 * onStartLoading until onReset clears it.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.zensavia.common.log.SSBLog;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

public class FileExpansionTaskLoader extends AsyncTaskLoader<FileExpansionTaskLoader.ResultData> {

    public final String zipFilePath;
    public final String extractDir;
    public final String firstFolderPath;
    public final String folderName;
    public final String workDir;
    public final String firstFolderName;
    public final String password;

    public ResultData result;

    public String fromUrl;

    public List<DownloadItem> expansionDownloadItems;

    public boolean forceLoaded = false;

    /**
     * With folderName "a/b": extractDir is "dl/a/b", workDir "dl/work/a/b", firstFolderName "a"
     * and firstFolderPath "dl/a".
     */
    public FileExpansionTaskLoader(Context context, String folderName, String zipFilePath, String password) {
        super(context);

        this.folderName = folderName;
        this.extractDir = DownloadUtils.getDownloadDirPath(context)
                + File.separatorChar
                + folderName;
        this.workDir = DownloadUtils.getDownloadDirPath(context)
                + File.separatorChar
                + "work"
                + File.separatorChar
                + folderName;
        this.zipFilePath = zipFilePath;
        this.password = password;
        // Only the parameter is cut to its first segment; this.folderName has already been set to
        // the full value.
        int index = folderName.indexOf(File.separatorChar);
        if (index != -1) {
            folderName = folderName.substring(0, index);
        }
        this.firstFolderName = folderName;
        firstFolderPath = DownloadUtils.getDownloadDirPath(context)
                + File.separatorChar
                + folderName;
    }

    public void setExpansionDownloadItems(List<DownloadItem> items) {
        this.expansionDownloadItems = items;
    }

    /**
     * Caches the result so onStartLoading can hand it out again without extracting a second time.
     */
    @Override
    public void deliverResult(ResultData data) {
        SSBLog.d("status(%d)", data.getStatus());

        result = data;
        super.deliverResult(data);
    }

    /**
     * Splits at the last dot and adds "(n)" until no file exists under extractDir, e.g.
     * "docs/report.pdf" becomes "docs/report(1).pdf" when the first name is taken. Without a dot
     * after index 0 the extension is empty, so "readme" becomes "readme.".
     */
    public final String makeUniqueFileName(DownloadItem item) {
        String originalName = item.getPath();

        String fileName = item.getPath();
        String fileExt = "";
        int delimiterIndex = originalName.lastIndexOf('.');
        if (delimiterIndex > 0) {
            fileName = originalName.substring(0, delimiterIndex);
            fileExt = originalName.substring(delimiterIndex + 1);
        }

        originalName = String.format(Locale.getDefault(), "%s.%s", fileName, fileExt);

        int duplicatedNum = 0;
        File file = new File(extractDir, originalName);
        while (file.exists()) {
            duplicatedNum++;
            // e.g) ファイル名(1).拡張子
            originalName = String.format(Locale.getDefault(), "%s(%d).%s", fileName, duplicatedNum, fileExt);
            file = new File(extractDir, originalName);
        }

        return originalName;
    }

    @Override
    public ResultData loadInBackground() {

        ResultData data = new ResultData();

        if (expansionDownloadItems == null || expansionDownloadItems.isEmpty()) {
            SSBLog.d("not found extractFiles.");
            data.setStatus(ResultData.FAILED);
            return data;
        }

        // Each of the three checks ends the load with FAILED before the archive is opened.
        if (TextUtils.isEmpty(folderName)) {
            SSBLog.d("not found folderName.");
            data.setStatus(ResultData.FAILED);
            return data;
        }

        if (TextUtils.isEmpty(zipFilePath)) {
            SSBLog.d("nothing zipFilePath.");
            data.setStatus(ResultData.FAILED);
            return data;
        }

        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            // An encrypted archive with no password returns NO_PASSWORD so the caller can ask for
            // one and load again.
            if (zipFile.isEncrypted()) {
                if (TextUtils.isEmpty(password)) {
                    data.setStatus(ResultData.NO_PASSWORD);
                    return data;
                }
                zipFile.setPassword(password);
            }

            for (DownloadItem fileItem : expansionDownloadItems) {
                // Kept from the first entry only and copied into the result on success.
                if (fromUrl == null) {
                    fromUrl = fileItem.getFromUrl();
                }

                String originalName = makeUniqueFileName(fileItem);

                File expanFile = new File(workDir, originalName);
                // A name that resolves outside workDir, e.g. through "..", stops extraction with
                // FAILED before anything is written.
                if (!isWithinDir(workDir, expanFile)) {
                    SSBLog.d("invalid entry path.(%s)", originalName);
                    data.setStatus(ResultData.FAILED);
                    break;
                }
                // A failed mkdirs is only logged; opening the output stream then fails and ends
                // the loop with FAILED.
                if (!expanFile.getParentFile().exists()) {
                    if (!expanFile.getParentFile().mkdirs()) {
                        SSBLog.d("make dir failed.(%s)", expanFile.getPath());
                    }
                }

                if (expanFile.isDirectory()) {
                    if (!expanFile.exists() && !expanFile.mkdir()) {
                        SSBLog.d("make dir failed.(%s)", expanFile.getPath());
                    }
                } else {
                    FileHeader fileHeader = zipFile.getFileHeader(fileItem.getZipEntryName());

                    ZipInputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        is = zipFile.getInputStream(fileHeader);
                        fos = new FileOutputStream(expanFile);
                        byte[] buffer = new byte[1024];
                        int n;
                        // Copies 1 KB at a time until read returns zero or less.
                        while ((n = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, n);
                        }
                    } catch (ZipException e) {
                        SSBLog.d(e);
                        // 5: パスワード誤り
                        if (e.getCode() == 5) {
                            data.setStatus(ResultData.INVALID_PASSWORD);
                        } else {
                            data.setStatus(ResultData.FAILED);
                        }
                        break;
                    } catch (FileNotFoundException e) {
                        SSBLog.d(e);
                        data.setStatus(ResultData.FAILED);
                        break;
                    } catch (IOException e) {
                        SSBLog.d(e);
                        if (e.getMessage() != null && e.getMessage().contains("- Wrong Password?")) {
                            data.setStatus(ResultData.INVALID_PASSWORD);
                        } else {
                            data.setStatus(ResultData.FAILED);
                        }
                        break;
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                SSBLog.d(e);
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                SSBLog.d(e);
                            }
                        }
                    }
                }
                // Stops at the first entry that did not succeed, so the status tells what went
                // wrong first.
                if (data.getStatus() != ResultData.SUCCESS) {
                    break;
                }
            }
        } catch (ZipException e) {
            e.printStackTrace();
            data.setStatus(ResultData.FAILED);
        }
        // The rename publishes the work folder as extractDir in one step, so a half-finished
        // extraction is never visible at the final path.
        if (data.getStatus() == ResultData.SUCCESS) {
            File work = new File(workDir);
            if (work.renameTo(new File(extractDir))) {
                data.setStatus(ResultData.COMPLETE);
                // The trailing separator is kept, e.g. "a/" for folderName "a/b".
                data.setFirstFolderName(firstFolderName + File.separator);
                data.setFirstFolderPath(firstFolderPath);
                data.setFromUrl(fromUrl);
                data.updateExpansionDateTime();
            } else {
                data.setStatus(ResultData.FAILED);
                if (work.exists()) {
                    FileUtil.deleteFileAll(work);
                }
            }
            // Deletes the work folder's parent (e.g. "dl/work/a") only if empty, because
            // File.delete does not remove a folder that still holds files.
            if (work.getParentFile().exists()) {
                if (work.getParentFile().delete()) {
                    SSBLog.d("delete work folder");
                }
            }
        } else {
            // Deletes the partly written work folder so a later attempt starts clean.
            if (!folderName.isEmpty()) {
                File work = new File(workDir);
                if (work.exists()) {
                    FileUtil.deleteFileAll(work);
                }
            }
        }

        return data;
    }

    /**
     * Compares canonical paths, and the added separator keeps a sibling such as "work2" from
     * counting as inside "work"; an IOException counts as outside.
     */
    private static boolean isWithinDir(String baseDir, File file) {
        try {
            String basePath = new File(baseDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            SSBLog.d(e);
            return false;
        }
    }

    /**
     * Records that loading was started so onStartLoading does not start it again unless content
     * changed.
     */
    @Override
    public void onForceLoad() {
        SSBLog.d();
        super.onForceLoad();
        forceLoaded = true;
    }

    /**
     * Drops the cached result and the flag, so the next start runs the extraction again.
     */
    @Override
    public void onReset() {
        SSBLog.d();

        super.onReset();

        result = null;

        forceLoaded = false;
    }

    /**
     * A cached result is delivered at once; otherwise loading starts when content changed or it
     * has not been forced yet.
     */
    @Override
    public void onStartLoading() {
        if (result != null) {
            deliverResult(result);
            return;
        }

        SSBLog.d();
        if (takeContentChanged() || !forceLoaded) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        SSBLog.d();

        super.onStopLoading();
    }

    /**
     * SUCCESS is the starting value and means no error so far; only COMPLETE, set after the final
     * rename, marks a finished extraction, which is why isSuccess tests COMPLETE.
     */
    public class ResultData {

        public static final int FAILED = 1;
        public static final int NO_PASSWORD = 2;
        public static final int INVALID_PASSWORD = 5;
        public static final int SUCCESS = 0;
        public static final int COMPLETE = -1;

        public int status = SUCCESS;
        public String firstFolderName;
        public String fromUrl;
        public Date expansionDateTime;
        public String firstFolderPath;

        public void updateExpansionDateTime() {
            this.expansionDateTime = new Date();
        }

        protected void setStatus(int status) {
            this.status = status;
        }

        protected int getStatus() {
            return status;
        }

        public Date getExpansionDateTime() {
            return expansionDateTime;
        }

        /**
         * True only after the work folder was renamed into place, not merely when no entry failed.
         */
        public boolean isSuccess() {
            return status == COMPLETE;
        }

        public String getFirstFolderName() {
            return firstFolderName;
        }

        public String getFirstFolderPath() {
            return firstFolderPath;
        }

        public String getFromUrl() {
            return fromUrl;
        }

        protected void setFirstFolderName(String firstFolderName) {
            this.firstFolderName = firstFolderName;
        }

        protected void setFirstFolderPath(String firstFolderPath) {
            this.firstFolderPath = firstFolderPath;
        }

        protected void setFromUrl(String fromUrl) {
            this.fromUrl = fromUrl;
        }

        public boolean isInvalidPassword() {
            return status == INVALID_PASSWORD;
        }
    }

}
