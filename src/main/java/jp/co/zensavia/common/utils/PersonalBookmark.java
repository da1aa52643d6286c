/*
 * Keeps one bookmark tree and one common quick-access list for an ID, and reads and writes them as
 * JSON in a directory under the app's files directory. The three-argument constructor first
 * decides whether the connected access point forces the shared default key, and only then loads.
 * Loading either reads the JSON file or creates and saves an empty data set when no file exists.
 * Instance methods search and edit the in-memory tree, build flat folder lists and merge
 * quick-access orders, and saveDataToFile or saveDataAndUpload write the data back. The static
 * update helpers run inside the synchronized updateFile: they reread the file, patch some fields
 * and rewrite it through writeData, which writes a temporary file and then renames it.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnection;
import jp.co.zensavia.common.utils.webAPI.WebAPIModelLocator;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;

/**
 * 個人別ブックマークとQuickAccess設定の読み込み、保存を行うクラスです。
 */
public class PersonalBookmark extends ContextWrapper {

    /**
     * Used in place of fileKey, in both the file name and the directory, whenever useOnlyDefault
     * is true, so every instance that has that flag set reads and writes the same file whatever ID
     * it was given.
     */
    public static final String USEONLY_PBK_ID = "aa426315-203c-4670-bc0d-ed2836825c3a";

    /**
     * Can be null after loadLocalData fails to parse the file. Several methods check for null, but
     * getLastModified, getLastUpdate, needUpload, setLastModified, setLastUpdate and integrateData
     * dereference it directly, so callers must have it loaded first.
     */
    public PersonalBookmarkData bookmarkData = null;

    /**
     * The ID given to the constructor, used to build the file name and directory. It is the empty
     * string when the instance was built from a data object.
     */
    public final String fileKey;

    /**
     * Only the three-argument constructor sets this, and it does so before any file access,
     * because getFileName and getDataDirectory read it to choose the key.
     */
    public boolean useOnlyDefault = false;

    /**
     * Stays null until loadLocalData runs. That method sets it to false and then to true only when
     * it finds the file in the data directory.
     */
    public Boolean existLocalData = null;

    /**
     * Passes readFile = true, so the data is loaded from disk, or created and saved, during
     * construction.
     */
    public PersonalBookmark(Context context, String id) {
        this(context, id, true);
    }

    /**
     *
     * @param readFile ファイルから読むかどうか
     */
    public PersonalBookmark(Context context, String id, boolean readFile) {
        super(context);

        fileKey = id;
        // getApplicationContext works here because super(context) has already set the base
        // context. The default-only decision must come before the read below so that loading uses
        // the shared file.
        if (id != null && getApplicationContext() instanceof Application_SSB) {
            AccessPoint connectedAp = ((Application_SSB)getApplicationContext()).getConnectedAccessPoint();
            if (connectedAp != null && connectedAp.isUseOnlyDefaultQuickAccess()) {
                // AP設定に基づいて接続しているAPのPBKファイルは常にデフォルトのみを有効とする
                SSBLog.d("use only default QA");
                useOnlyDefault = true;
            }
        }

        // With readFile false nothing touches the disk: the data starts empty and existLocalData
        // stays null.
        if (readFile) {
            setPersonalBookmarkDataFromFile();
        } else {
            bookmarkData = new PersonalBookmarkData(context);
        }
    }

    /**
     * Wraps data that already exists without reading the disk. fileKey is "" and useOnlyDefault
     * stays false, so getFileName returns ".json" and the directory is built from an empty key.
     */
    public PersonalBookmark(Context context, PersonalBookmarkData bookmarkData) {
        super(context);
        fileKey = "";
        this.bookmarkData = bookmarkData;
    }

    /**
     * Static form of getFileName, used by the FilenameFilter in loadLocalData to match the exact
     * file name of the enclosing instance.
     */
    public static String fileNameOf(PersonalBookmark instance) {
        return instance.getFileName();
    }

    public final String getFileName() {
        // For example, fileKey "abc" gives "abc.json". With useOnlyDefault set, the constant
        // USEONLY_PBK_ID plus ".json" is returned whatever fileKey is.
        return useOnlyDefault ? USEONLY_PBK_ID + ".json" : fileKey + ".json";
    }

    /**
     * 個人別ブックマークの保存先ディレクトリを取得します。
     *
     * @return ディレクトリパス
     */
    public final String getDataDirectory() {
        if (useOnlyDefault) {
            return FileUtil.getDirPath(getFilesDir().getAbsolutePath(), "pbk", USEONLY_PBK_ID);
        }
        return FileUtil.getDirPath(getFilesDir().getAbsolutePath(), "pbk", fileKey);
    }

    /**
     * 本クラスに現在紐づいている個人別ブックマークデータを取得します。<br>
     *
     * @return 個人別ブックマークデータ
     */
    public PersonalBookmarkData getBookmarkData() {
        return bookmarkData;
    }

    /**
     * JSONファイルのLastModifiedを取得します。<br>
     *
     * @return LastModified(発行)
     */
    public Date getLastModified() {
        return bookmarkData.getLastModified();
    }

    /**
     * JSONファイルのLastUpdateを取得します。<br>
     *
     * @return LastUpdate
     */
    public Date getLastUpdate() {
        return bookmarkData.getLastUpdate();
    }

    /**
     * JSONファイルのLastModifiedを文字列で取得します。<br>
     *
     * @return LastModified(発行)
     */
    public String getLastModifiedToString() {
        return bookmarkData.getLastModifiedToString();
    }

    /**
     * JSONファイルのLastUpdateを文字列で取得します。<br>
     *
     * @return LastUpdate
     */
    public String getLastUpdateToString() { return bookmarkData.getLastUpdateToString(); }


    /**
     * 個人別ブックマークデータ(JSON)をファイルに保存します。
     *
     * @param saveData 保存する個人別ブックマークデータ
     * @param directory ディレクトリ
     * @param filename ファイル名
     */
    public static void saveData(PersonalBookmarkData saveData, String directory, String filename){
        // Only joins directory and filename. writeData creates any missing parent directories.
        File file = new File(directory, filename);

        writeData(saveData, file);
    }
    
    /**
     * Returns null when the file does not exist. Only FileNotFoundException is caught, so a Gson
     * parse exception, which is unchecked, reaches the caller after the reader is closed. The
     * DefaultItem converter registered here must be able to read what writeData produces through
     * GsonUtils.
     */
    public static PersonalBookmarkData readData(File file) {
        PersonalBookmarkData readData = null;

        BufferedReader buffReader = null;
        try {
            buffReader = new BufferedReader(new FileReader(file));
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(QuickAccess.DefaultItem.class, new QuickAccessDefaultItemConverter());
            readData = builder.create().fromJson(buffReader, PersonalBookmarkData.class);
        } catch (FileNotFoundException e) {
            SSBLog.w(e.getMessage());
        } finally {
            if (buffReader != null) {
                try {
                    buffReader.close();
                } catch (IOException e) {
                    SSBLog.d(e);
                }
            }
        }

        // Logs the timestamps only when parsing produced an object, and guards each one against
        // null before formatting it.
        if (readData != null) {
            SSBLog.d("read finish. LastModified = %s, LastUpdate = %s",
                    readData.getLastModified() == null ? "null" : readData.getLastModifiedToString(),
                    readData.getLastUpdate() == null ? "null" : readData.getLastUpdateToString()
            );
        } else {
            SSBLog.d("read failed");
        }


        return readData;
    }
    
    /**
     * A null saveData returns without touching the disk. Otherwise the data is serialized by
     * GsonUtils with QuickAccess.DefaultItem as its extra argument, and the result is written as
     * UTF-8.
     */
    public static void writeData(PersonalBookmarkData saveData, File file) {
        SSBLog.d();

        if (saveData == null) {
            SSBLog.d("save data is null.");
            return;
        } else {
            // カスタムGsonで書き込み
            SSBLog.d("LastModified = %s, LastUpdate = %s",
                    saveData.getLastModified() == null ? "null" : saveData.getLastModifiedToString(),
                    saveData.getLastUpdate() == null ? "null" : saveData.getLastUpdateToString()
            );
            String toSaveJson = GsonUtils.getJsonFromObject(saveData, QuickAccess.DefaultItem.class);
            if (toSaveJson != null && !toSaveJson.isEmpty()) {
                // A failure of mkdirs is only logged, and the write is still attempted. The JSON
                // goes to a temporary file that replaces the old one only once it is written, so
                // a failed write leaves the old file. A null or empty JSON string writes nothing
                // and leaves any existing file as it is.
                if (!file.getParentFile().exists()) {
                    if (!file.getParentFile().mkdirs()) {
                        SSBLog.w("make dir failed.(%s)", file.getPath());
                    }
                }
                // The temporary file sits beside the target, so the rename moves the file within
                // the same directory.
                File tmpFile = new File(file.getPath() + ".tmp");
                FileOutputStream fileOutputStream = null;
                OutputStreamWriter outputStreamWriter = null;
                BufferedWriter bufferedWriter = null;
                try {
                    // The append flag is false, so any .tmp file left by an earlier failed write
                    // is truncated rather than extended.
                    fileOutputStream = new FileOutputStream(tmpFile, false);
                    outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
                    bufferedWriter = new BufferedWriter(outputStreamWriter);
                    bufferedWriter.write(toSaveJson);
                    bufferedWriter.flush();
                    // flush runs first so that the JSON is in the file before the rename. The
                    // writers are still open at this point and are closed only in finally. If the
                    // rename fails, the IOException is caught below and the .tmp file stays on
                    // disk.
                    if (!tmpFile.renameTo(file)) {
                        throw new IOException("rename file failed.(" + file.getName() + ")");
                    }
                    SSBLog.d("saveData succeed");
                } catch (IOException e) {
                    e.printStackTrace();
                    SSBLog.d(e);
                } finally {
                    // Closing the BufferedWriter also closes the writer and stream it wraps, so
                    // the two calls that follow repeat a close on streams that are already closed.
                    try {
                        if (bufferedWriter != null) {
                            bufferedWriter.close();
                        }
                        if (outputStreamWriter != null) {
                            outputStreamWriter.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * All three checks must pass, so a directory or a file that cannot be read is rejected.
     */
    public static boolean isReadableFile(File path) {
        return path.exists() && path.isFile() && path.canRead();
    }

    /**
     * 対象フォルダ配下にあるフォルダの階層数を返します。
     *
     * @param folderId 対象フォルダのID
     * @param folders フォルダ一覧
     * @return 配下の階層数
     */
    public static int getHasFolderCount(String folderId, List<FolderItem> folders) {
        // Expects folders in the flat depth-first order that getFolders produces. It skips entries
        // until the target is found, then treats each following folder with a greater level as a
        // descendant, and stops at the first folder whose level is not greater. The count grows
        // only when a level deeper than any seen so far appears. For example, with the target at
        // level 1 followed by levels 2, 3, 2, 3, 4, 1, the result is 3. A target that is not in
        // the list, or a null or empty list, gives 0.
        int count = 0;
        if (folders != null && !folders.isEmpty()) {
            int targetLevel = -1;
            int deepestLevel = -1;
            for (FolderItem folder : folders) {
                if (targetLevel >= 0 && folder.getLevel() > targetLevel) {
                    if (folder.getLevel() > deepestLevel) {
                        count++;
                        deepestLevel = folder.getLevel();
                    }
                    continue;
                }
                if (folder.getId().equals(folderId)) {
                    targetLevel = folder.getLevel();
                    continue;
                }
                if (targetLevel >= 0) {
                    return count;
                }
            }
            return count;
        }
        return count;
    }
    
    /**
     * The synchronized static method locks on the class, so the read-modify-write cycles of the
     * two helpers below never overlap, whichever instance starts them. A target that is neither a
     * String nor a PersonalBookmarkData does nothing.
     */
    public static synchronized void updateFile(@NonNull Object target, @NonNull File savePath) {
        SSBLog.d();
        if (target instanceof String) {
            updateLastUpdateInFile((String) target, savePath);
        } else if (target instanceof PersonalBookmarkData) {
            PersonalBookmarkData updateData = (PersonalBookmarkData) target;
            updateQuickAccessInFile(
                    updateData.getCommonQuickAccess(),
                    updateData.getBookmark(),
                    savePath
            );
        }
    }
    /**
     * JSONファイルに保存されているLastUpdateを更新します。<br>
     * <br>
     * @param firstUpdateHashValue 新しいLastUpdate値
     * @param savePath 保存先パス
     */
    public static void updateLastUpdateInFile(String firstUpdateHashValue, File savePath) {
        // If the file cannot be read, nothing is written. A missing LastModified is set to now
        // before LastUpdate is replaced, so the rewritten file always has both values. This method
        // takes no lock itself and relies on updateFile for one.
        SSBLog.d(firstUpdateHashValue);
        PersonalBookmarkData targetData = readData(savePath);
        if (targetData == null) {
            SSBLog.d("data read failed from file.");
            return;
        }
        if (targetData.getLastModified() == null) {
            targetData.setLastModifiedToNow();
        }
        targetData.setLastUpdate(firstUpdateHashValue);
        writeData(targetData, savePath);
    }

    /**
     * ファイルに保存されたJSONにあるLastUpdateを指定した値で更新します。
     *
     * @param firstUpdateHashValue 新しいLastUpdate値
     * @param directory ディレクトリ名
     * @param filename ファイル名
     */
    public static void updateLastUpdate(String firstUpdateHashValue, String directory, String filename) {

        // Rejects null or empty paths and values, and updates only a readable file that already
        // exists, so this path never creates a file.
        if(directory == null || directory.isEmpty() || filename == null || filename.isEmpty()) {
            SSBLog.d("file Path or Name is empty.");
            return;
        }
        if(firstUpdateHashValue == null || firstUpdateHashValue.isEmpty()) {
            SSBLog.d("lastUpdate data is null or empty");
            return;
        }

        File readFile = new File(directory, filename);
        if(isReadableFile(readFile)){
            updateFile(firstUpdateHashValue, readFile);
        }
    }

    /**
     * 本クラスのファイルに保存されたJSONにあるLastUpdateを指定した値で更新します。
     *
     * @param firstUpdateHashValue 新しいLastUpdate値
     */
    public void updateLastUpdate(String firstUpdateHashValue) {
        // Uses the resolved directory and file name, so an instance with useOnlyDefault set
        // updates the shared default file.
        updateLastUpdate(firstUpdateHashValue, getDataDirectory(), getFileName());
    }

    /**
     * JSONファイルに保存されたQuickAccessを更新します。<br>
     *
     * @param updateQuickAccess 更新するQuickAccessデータ
     * @param updateBookmark 更新するブックマークデータ
     * @param savePath 保存先パス
     */
    public static void updateQuickAccessInFile(List<QuickAccessItem> updateQuickAccess, PersonalBookmarkItem updateBookmark, @NonNull File savePath) {
        // Only the quick-access list and the bookmark tree are replaced on the data read from
        // disk. Every other field is written back as the file held it.
        SSBLog.d();
        PersonalBookmarkData targetData = readData(savePath);
        if (targetData == null) {
            SSBLog.d("data read failed from file.");
            return;
        }
        targetData.setCommonQuickAccess(updateQuickAccess);
        targetData.setBookmarkItems(updateBookmark);
        writeData(targetData, savePath);
    }


    /**
     * 個人別ブックマーク:ファイル保存データを更新します。
     */
    public void updateBookmarkData() {
        // getFileName always ends in ".json", so the filename check cannot stop this method. The
        // file must already exist and be readable, and only the quick-access list and the tree of
        // bookmarkData are written into it, through updateFile.
        String directory = getDataDirectory();
        String filename = getFileName();
        if(directory.isEmpty() || filename.isEmpty()) {
            SSBLog.d("file Path ro Name is empty.");
            return;
        }

        if(bookmarkData == null) {
            SSBLog.d("update data is null.");
            return;
        }

        File saveFile = new File(directory, filename);
        if(isReadableFile(saveFile)){
            updateFile(bookmarkData, saveFile);
        }
    }

    /**
     * 個人別ブックマークアイテムの内容を更新します。<br>
     *
     * @param item     個人別ブックマークアイテム
     * @param parentId 親ID(NULLの場合はルートへ)
     * @return 更新された場合は更新した個人別ブックマークアイテム、更新できなかった場合はNULL
     */
    public PersonalBookmarkItem updatePersonalBookmark(PersonalBookmarkItem item, String parentId) {

        // The current parent is found by the item's ID. If the requested parent is empty or
        // different, the item is removed from its old parent and appended to the new one, or to
        // the root when parentId is empty, with level = parent level + 1. If the new parent ID is
        // not found, the item has already been removed and is not re-added, and null is returned.
        // For the same parent, the element that matches equals is swapped for the given instance
        // at the same index, which keeps its position and level.
        if (item == null) {
            return null;
        }

        // まず、対象の親を取得する。
        PersonalBookmarkItem parent = getParentBookmarkItem(item.getId());
        if (parent != null) {
            // 元の親と異なる項目の場合は削除してから再追加
            if (parentId == null || parentId.isEmpty() || !parentId.equals(parent.getId())) {

                // 親から削除してしまう。
                parent.getItems().remove(item);
                parent = null;
                // 親を上書き
                if (parentId != null && !parentId.isEmpty()) {
                    parent = findBookmarkItem(parentId);
                } else if (bookmarkData != null) {
                    parent = bookmarkData.getBookmark();
                }

                if (parent != null) {
                    item.setLevel(parent.getLevel() + 1);
                    parent.addItem(item);
                    return item;
                }
            } else {
                // 同じ親の場合はArrayListなのでその位置に入れ替え
                int findIndex = parent.getItems().indexOf(item);
                // If indexOf finds nothing, for example because equals does not match the stored
                // element, the method falls through and returns null without changing the tree.
                if (findIndex > -1) {
                    // 同じindexで入れ替え
                    parent.getItems().remove(item);
                    parent.getItems().add(findIndex, item);
                    return item;
                }
            }
        } else {

            // 親がない場合は指定した親(指定がなければルート)へ追加する
            if (parentId != null && !parentId.isEmpty()) {
                parent = findBookmarkItem(parentId);
            } else if (bookmarkData != null) {
                parent = bookmarkData.getBookmark();
            }
            if (parent != null) {
                item.setLevel(parent.getLevel() + 1);
                parent.addItem(item);
                return item;
            }
        }
        return null;
    }

    /**
     * 個人別ブックマークをファイルから読み込みます。<br>
     * 読み込み対象のファイルがない場合は新規にファイルを作成して返します。
     *
     * @return 個人別ブックマークデータ
     */
    public final PersonalBookmarkData loadLocalData() {

        SSBLog.d();
        // Reset to false before the lookup, so a second call reflects the disk as it is now.
        existLocalData = false;
        final File dataDir = new File(getDataDirectory());
        PersonalBookmarkData personalBK = null;
        if (dataDir.exists() && dataDir.isDirectory()) {
            // The filter matches the exact resolved file name, so other files in the same
            // directory are ignored.
            File[] file = dataDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.equals(fileNameOf(PersonalBookmark.this));
                }
            });
            // The directory exists but the file does not, so an empty data set is created and
            // written at once. Later calls then find the file.
            if (file.length == 0) {
                personalBK = new PersonalBookmarkData(this);
                saveToStorage(personalBK);
            } else {
                existLocalData = true;
                // The stream and reader are closed automatically. The same DefaultItem converter
                // as in readData is registered so that both read paths parse the file alike.
                try (FileInputStream fis = new FileInputStream(file[0]);
                     InputStreamReader reader = new InputStreamReader(fis)) {
                    GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapter(QuickAccess.DefaultItem.class, new QuickAccessDefaultItemConverter());
                    // An IOException or a parse error here is only printed and leaves personalBK
                    // null, which setPersonalBookmarkDataFromFile stores as bookmarkData.
                    personalBK = builder.create().fromJson(reader, PersonalBookmarkData.class);
                } catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // 指定されたIDでディレクトリが無く、指定されたIDでJSONなし。
            // 明示的に新規作成。
            personalBK = new PersonalBookmarkData(this);
            saveToStorage(personalBK);
        }
        return personalBK;
    }

    /**
     * 指定されたIDの個人別ブックマークのファイルがストレージにあるかどうか
     * @return ストレージにあればtrue
     */
    public Boolean isExistLocalData() {
        return existLocalData;
    }

    /**
     * 本クラスに指定したIDに該当するアイテムを検索して返します。
     * @param id 検索対象のID
     * @return ID に該当するアイテム。なければnull
     */
    public PersonalBookmarkItem findBookmarkItem(String id) {
        // The search starts at the root and is depth-first, and the first item with a matching ID
        // is returned.
        if (bookmarkData == null) {
            return null;
        }
        return findItem(bookmarkData.getBookmark(), id);
    }

    /**
     * 本クラスに指定したIDに該当するフォルダの上位フォルダを検索して返します。
     *
     * @param id 検索対象のID
     * @return ルートから親までのフォルダリスト。なければnull
     */
    public List<FolderItem> getParentFolders(String id) {
        // Returns the folders from the root down to the direct parent of the given folder. A
        // non-folder ID, the root's own ID or an unknown ID gives null, because findParentFolders
        // matches folders only.
        if (bookmarkData == null) {
            return null;
        }
        if (bookmarkData.getBookmark() == null) {
            return null;
        }
        return findParentFolders(bookmarkData.getBookmark(), id);
    }

    /**
     * 本クラスのフォルダを一覧にして返します。
     *
     * @return フォルダ一覧。なければnull
     */
    public List<FolderItem> getFolders() {
        // The one-element array holds null, so no folder is disabled, and createFolderItem skips
        // the null entry.
        return getFolders(new String[]{null});
    }

    /**
     * 本クラスのフォルダをルートも含めて一覧にして返します。<br>
     *
     * @param invalidFolderIds 無効フォルダとなるID
     * @return フォルダ一覧。なければnull
     */
    public List<FolderItem> getFolders(String... invalidFolderIds) {
        // The root comes first, followed by every descendant folder in depth-first order. A folder
        // listed in invalidFolderIds is disabled, and so is everything below it, because each
        // child's enabled state is ANDed with its parent's. For example, disabling folder A
        // disables A and all its subfolders, while A's siblings keep their own state.
        if (bookmarkData == null) {
            return null;
        }

        List<FolderItem> result = null;
        // The IDs are copied into a new ArrayList before they are passed to the helpers.
        List<String> invalidFolderList = new ArrayList<>(Arrays.asList(invalidFolderIds));
        if(bookmarkData.getBookmark() != null) {

            PersonalBookmarkItem startFrom = bookmarkData.getBookmark();
            result = new ArrayList<>();
            FolderItem rootFolder = createFolderItem(startFrom, invalidFolderList);
            result.add(rootFolder);
            if(startFrom.getItems() != null && startFrom.getItems().size() > 0) {
                List<FolderItem> folderItems = createFolderItems(startFrom.getItems(), rootFolder.isEnabled(), invalidFolderList);
                if(folderItems != null) {
                    result.addAll(folderItems);
                }
            }
        }

        return result;
    }

    /**
     * 指定したフォルダ配下にあるフォルダの階層数を返します。
     *
     * @param folderId 対象フォルダのID
     * @return 配下の階層数
     */
    public int getMaxLevelCount_inFolder(String folderId) {
        // This works only because getFolders returns the flat depth-first order that
        // getHasFolderCount walks.
        return getHasFolderCount(folderId, getFolders());
    }

    /**
     * 個人別ブックマークアイテムを階層構造から探して取得します。
     * @param item 検索対象ルートアイテム
     * @param targetId ID
     * @return ID に該当するアイテム。なければnull
     */
    public final PersonalBookmarkItem findItem(PersonalBookmarkItem item, String targetId) {
        // The root itself is checked before its children, so passing the root's ID returns the
        // root. IDs are compared with getId().equals, so every item needs a non-null ID.
        if (item == null) {
            return null;
        }
        // まず自分自身のID
        if (item.getId().equals(targetId)) {
            return item;
        }
        // 自分の配下
        return findItemInList(item.getItems(), targetId);
    }

    /**
     * 配下のアイテムを検索します
     * @param targetList 検索対象のアイテムリスト
     * @param targetId ID
     * @return ID に該当するアイテム。なければnull
     */
    public final PersonalBookmarkItem findItemInList(List<PersonalBookmarkItem> targetList, String targetId) {
        // The search is depth-first and pre-order, and only folders are descended into. A matching
        // ID on a non-folder is still returned, because every item's ID is checked before the
        // isFolder test.
        if (targetList == null || targetList.size() == 0) {
            return null;
        }
        PersonalBookmarkItem found = null;
        // 配下のアイテムに対して
        for(PersonalBookmarkItem listItem : targetList) {
            if (listItem.getId().equals(targetId)) {
                return listItem;
            } else {
                // フォルダの場合で配下に該当IDがあるかどうか
                if (listItem.isFolder()) {
                    found = findItemInList(listItem.getItems(), targetId);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * フォルダ形式に変換します。
     * @param sourceData フォルダ化する個人別ブックマークアイテム
     * @param parentEnabled 親フォルダが有効かどうか
     * @param disabledFolderIds 無効化するフォルダIDリスト
     * @return フォルダ形式の一覧
     */
    public final List<FolderItem> createFolderItems(List<PersonalBookmarkItem> sourceData, boolean parentEnabled, List<String> disabledFolderIds) {

        // Non-folder items are skipped together with anything beneath them. Returns null rather
        // than an empty list when no folder is found, and getFolders checks for that.
        if(sourceData == null || sourceData.size() == 0) {
            return null;
        }

        FolderItem folderItem;
        List<FolderItem> resultFolderList = new ArrayList<>();
        for (PersonalBookmarkItem item : sourceData) {
            if (item.isFolder()) {
                folderItem = createFolderItem(item, disabledFolderIds);
                // A folder is enabled only if its parent is enabled and its own ID was not
                // disabled. This value is then passed down to the folder's children.
                folderItem.setEnabled(parentEnabled && folderItem.isEnabled());
                resultFolderList.add(folderItem);
                List<FolderItem> children = createFolderItems(item.getItems(), folderItem.isEnabled(), disabledFolderIds);
                if (children != null) {
                    resultFolderList.addAll(children);
                }

            }
        }
        if(resultFolderList.size() == 0) {
            resultFolderList = null;
        }
        return resultFolderList;
    }

    /**
     * フォルダアイテムを返します。
     * @param recordedItem 変換するフォルダアイテム
     * @param disabledFolderIds 無効化するフォルダIDリスト
     * @return 変換後フォルダアイテム
     */
    public final FolderItem createFolderItem(PersonalBookmarkItem recordedItem, List<String> disabledFolderIds) {
        FolderItem newItem;
        // An item with a negative level is shown with the localized R.string.personalBookmark
        // title instead of its own. Items placed under a parent are given level = parent level +
        // 1, and integrateData uses level 0 for a direct child of the root.
        if(recordedItem.getLevel() < 0) {
            newItem = new FolderItem(recordedItem.getId(), getString(R.string.personalBookmark), recordedItem.getLevel());
        } else {
            newItem = new FolderItem(recordedItem.getId(), recordedItem.getTitle(), recordedItem.getLevel());
        }

        if (disabledFolderIds != null) {
            // Any match sets enabled to false. Without a match, the item keeps whatever enabled
            // state the FolderItem constructor gave it.
            for (String id : disabledFolderIds) {
                if (id != null && id.equals(recordedItem.getId())) {
                    newItem.setEnabled(false);
                }
            }
        }

        return newItem;
    }

    /**
     * 指定した個人別ブックマークデータを本クラスの個人別ブックマークに取り込みます。<br>
     * 取り込み時に現在日時をタイトルとしたフォルダにまとめて取り込みます。
     *
     * @param intergrateSource 個人別ブックマークデータ
     */
    public void integrateData(PersonalBookmark intergrateSource) {
        // The source root is copied through cloneNewID, titled with the current local time in the
        // pattern yyyy-MM-dd HH:mm:ss, set to level 0, passed through trimItems and appended under
        // this instance's root. The source is left unchanged, and this instance's bookmarkData and
        // root must not be null.
        if (intergrateSource.getBookmark() == null || intergrateSource.getBookmark().getItems() == null) {
            return;
        }

        PersonalBookmarkItem source =
                intergrateSource.getBookmark().cloneNewID();
        source.setTitle(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        source.setLevel(0);
        source.trimItems();
        bookmarkData.getBookmark().addItem(source);
    }

    public PersonalBookmarkItem getBookmark() {
        return bookmarkData == null ? null : bookmarkData.getBookmark();
    }

    /**
     * Returns the item whose direct children include targetId, searching folders depth-first. The
     * root's own ID has no parent and gives null.
     */
    public final PersonalBookmarkItem findParentItem(PersonalBookmarkItem current, String targetId) {
        if(current == null
                || current.getItems() == null
                || current.getItems().size() == 0) {
            return null;
        }

        for(PersonalBookmarkItem item : current.getItems()) {
            if(item.getId().equals(targetId)) {
                return current;
            } else if(item.isFolder()) {
                PersonalBookmarkItem result = findParentItem(item, targetId);
                if(result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * 本クラスに指定したIDに該当するアイテムの親アイテムを返します。
     * @param id 検索対象のID
     * @return ID に該当するアイテムの親。なければnull
     */
    public PersonalBookmarkItem getParentBookmarkItem(String id) {
        if (bookmarkData == null) {
            return null;
        }

        return findParentItem(bookmarkData.getBookmark(), id);
    }

    /**
     * When a folder with targetId is found among current's children, the method returns a list
     * holding current. Each caller on the way back then inserts its own current at index 0, so for
     * root > A > B with target B, A's call returns [A] and the root turns it into [root, A].
     * current must not be null.
     */
    public final List<FolderItem> findParentFolders(PersonalBookmarkItem current, String targetId) {
        if(current.getItems() == null || current.getItems().size() == 0) {
            return null;
        }

        List<FolderItem> mergeFolders = null;
        for(PersonalBookmarkItem item : current.getItems()) {
            if(item.isFolder()) {
                if(item.getId().equals(targetId)) {
                    // カレントアイテムが対象フォルダの親になる
                    List<FolderItem> chainFolders = new ArrayList<>();
                    chainFolders.add(createFolderItem(current, null));
                    return chainFolders;
                } else {
                    // フォルダだけ対象
                    mergeFolders = findParentFolders(item, targetId);
                }
            }
            // 既に親を見つけて戻ってきている
            if(mergeFolders != null) {
                // このカレントを頭につける。
                mergeFolders.add(0, createFolderItem(current, null));
                return mergeFolders;
            }
        }
        return null;
    }

    /**
     * 個人別ブックマークをストレージ保存します。
     * @param target 個人別ブックマークデータ
     */
    public final void saveToStorage(PersonalBookmarkData target) {
        // A null target is replaced by a new empty data set, which then overwrites the file on
        // disk.
        PersonalBookmarkData toSave = target == null ? new PersonalBookmarkData(this) : target;
        saveData(toSave, this.getDataDirectory(), getFileName());
    }

    /**
     * アップロードが必要かどうかを返します。
     *
     * @return アップロードが必要ならtrue
     */
    public boolean needUpload() {
        // True when the data is not marked as uploaded. bookmarkData must not be null.
        return !bookmarkData.isUploaded();
    }

    /**
     * 個人別ブックマークのストレージ保存と、条件を満たす場合はサーバへのアップロードを行います。
     */
    public void saveDataAndUpload() {

        SSBLog.d();
        boolean bAccountSet = false;
        CommonSharedPreferences pref = new CommonSharedPreferences(this.getBaseContext());

        String account = pref.getAccount();
        if (account != null && !account.isEmpty()) {
            bAccountSet = true;
        }
        // LastModified is stamped with the current UTC time, and the file is saved before any
        // upload, so the local file is up to date whether or not an upload follows.
        bookmarkData.setLastModified(SSBUtils.getUTCDateString("yyyy-MM-dd'T'HH:mm:ss'Z'"));
        saveDataToFile();
        // An upload needs three things: the user-info service enabled by policy, a non-empty
        // account, and an AppCompatActivity as the base context. In every other case the
        // NOT_CONNECT result is recorded on the WebAPI connect model.
        if (SSGPolicyUtil.isEnableUserinfoService(this.getBaseContext()) && bAccountSet) {
            if (this.getBaseContext() instanceof AppCompatActivity) {
                SSBLog.d("Upload data");
                if (getApplicationContext() instanceof Application_SSB) {
                    AccessPoint connectedAp = ((Application_SSB)getApplicationContext()).getConnectedAccessPoint();
                    // The connected access point's sync flag is cleared before the sync call is
                    // made.
                    if (connectedAp != null) {
                        // 同期状態を未完了にする
                        connectedAp.setSyncPersonalInfo(false);
                    }
                }
                String host = SSGPolicyUtil.getSSGHostName(this.getBaseContext());
                int port = SSGPolicyUtil.getUserinfoServicePort(this.getBaseContext());

                WebAPIConnection connection = WebAPIConnection.getInstance();
                connection.syncPersonalInfo(this.getBaseContext(), account, host, port, bookmarkData, getDataDirectory(), getFileName());
            } else {
                SSBLog.d("Upload no data");
                WebAPIModelLocator.getInstance().getWebApiConnectModel().setPersonalInfoConnectResult(WebAPIConnect.PersonalInfoResult.NOT_CONNECT, null);
            }
        } else {
            SSBLog.d("Upload no data");
            WebAPIModelLocator.getInstance().getWebApiConnectModel().setPersonalInfoConnectResult(WebAPIConnect.PersonalInfoResult.NOT_CONNECT, null);
        }
    }

    /**
     * 個人別ブックマークをファイルから読み込みます。
     */
    public void setPersonalBookmarkDataFromFile(){

        SSBLog.d();

        // If the file cannot be parsed, loadLocalData returns null, and bookmarkData becomes null.
        this.bookmarkData = loadLocalData();
    }

    /**
     * bookmarkData must not be null.
     */
    public void setLastModified(String time) {
        bookmarkData.setLastModified(time);
    }

    public void setLastUpdate(String updateTime) {bookmarkData.setLastUpdate(updateTime);}

    public void setCommonQuickAccessItems(List<QuickAccessItem> updateQuickAccess) {
        if(bookmarkData == null) {
            // An empty data set is created when needed. The list is then stored by reference, so
            // later changes the caller makes to it show up here.
            bookmarkData = new PersonalBookmarkData(getBaseContext());
        }
        bookmarkData.commonQuickAccess = updateQuickAccess;
    }

    public void saveDataToFile() {
        saveToStorage(bookmarkData);
    }


    /**
     * 対象アイテム(フォルダの場合は配下を含む)にQuickAccessに表示するアイテムがあるかを返します。
     */
    public static boolean hasDisplayAtQuickAccess(PersonalBookmarkItem target) {
        // A folder counts only through its descendants; its own flag is never consulted. A
        // non-folder returns its own flag. target must not be null.
        if (target.isFolder()) {
            List<PersonalBookmarkItem> items = target.getItems();
            if(items != null) {
                for(PersonalBookmarkItem item : items) {
                    if(hasDisplayAtQuickAccess(item)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return target.getDisplayAtQuickAccess();
    }

    /**
     * QuickAccess項目情報を返します。
     *
     * @return QuickAccessItem一覧
     */
    public List<QuickAccessItem> getCommonQuickAccessItems() {
        return bookmarkData == null ? null : bookmarkData.commonQuickAccess;
    }


    /**
     * 本クラスのデータと指定したQuickAccessデータを比較して、QuickAccessのOrderをマージします。<br>
     *
     * @param targetQuickAccessData マージ対象のQuickAccess
     */
    public void mergeCommonQuickAccessItems(List<QuickAccessItem> targetQuickAccessData) {

        // The incoming QuickAccessItem objects are collected into a new list and get their order
        // changed in place. With no saved list, each item whose defaultOrder is non-null takes
        // that order. Otherwise, each item takes the order of the saved entry that matches its
        // key, and gets -2 when nothing matches or its type is not APP, INITIAL or DEFAULT. For
        // example, a DEFAULT item whose ID is saved with order 3 gets 3. The new list then
        // replaces the saved one.
        if(bookmarkData == null) {
            bookmarkData = new PersonalBookmarkData(getBaseContext());
        }

        // 更新するリストを用意しておく
        List<QuickAccessItem> updateQuickAccessItems = new ArrayList<>();
        updateQuickAccessItems.addAll(targetQuickAccessData);

        if (bookmarkData.commonQuickAccess == null || bookmarkData.commonQuickAccess.isEmpty()) {
            // 保存データが無いのでデフォルトの並び順を使う
            for(QuickAccessItem item : updateQuickAccessItems) {
                if(item.getDefaultOrder() != null && !item.getDefaultOrder().equals(item.getOrder())) {
                    item.setOrder(item.getDefaultOrder());
                }
            }

        } else { // データがあるからそこからデータを取る


            for(QuickAccessItem updateQuick : updateQuickAccessItems) {
                int order = -2;
                QuickAccess.itemType folderType = updateQuick.getType();
                for(QuickAccessItem saveData : bookmarkData.commonQuickAccess) {
                    boolean isSame = false;
                    // Each type is matched by calling a saved item's equals with a different key:
                    // the app, the initial item, or the default item's ID.
                    switch (folderType) {
                        case APP:
                            isSame = saveData.equals(updateQuick.getApp());
                            break;
                        case INITIAL:
                            isSame = saveData.equals(updateQuick.getInitialItem());
                            break;
                        case DEFAULT:
                            isSame = saveData.equals(updateQuick.getDefaultItem().getId());
                            break;
                        default:
                            break;
                    }
                    if(isSame){
                        order = saveData.getOrder();
                        break;
                    }
                }

                updateQuick.setOrder(order);

            } // ループ終わり
        }

        bookmarkData.commonQuickAccess = updateQuickAccessItems;
    }

    /**
     * 個人別ブックマークアイテムまたはQuickAccess項目のOrderを指定順に変更します。<br>
     *
     * @param targetQuickAccess QuickAccess要素
     * @param order 設定順
     * @return 真偽 Order更新可否
     */
    public boolean setQuickAccessOrder(QuickAccessItem targetQuickAccess, int order) {
        // An item linked to a bookmark changes that tree item's quick-access order and display
        // flag: an order of 0 or more shows it, and a negative order hides it. Any other item is
        // found in the common list by its default item ID, app or initial item, in that order of
        // priority. Returns true only when a value actually changed, so setting the same order
        // returns false.
        boolean isUpdate = false;
        if (targetQuickAccess.getPersonalBookmarkID() != null) {

            // ブックマークデータ項目へOrderを反映する
            PersonalBookmarkItem setTarget = findBookmarkItem(targetQuickAccess.getPersonalBookmarkID());
            if (setTarget != null && setTarget.getQuickAccessOrder() != order) {
                setTarget.setQuickAccessOrder(order);

                if (order >= 0) {
                    setTarget.setDisplayAtQuickAccess();
                } else {
                    setTarget.clearDisplayAtQuickAccess();
                }
                isUpdate = true;
            }
        } else {

            Object targetId = null;
            if(targetQuickAccess.getDefaultItem() != null) {
                targetId = targetQuickAccess.getDefaultItem().getId();
            } else if (targetQuickAccess.getApp() != null) {
                targetId = targetQuickAccess.getApp();
            } else if (targetQuickAccess.getInitialItem() != null) {
                targetId = targetQuickAccess.getInitialItem();
            }

            if(targetId != null) {
                // The first saved entry that matches and has a different order is changed, and the
                // loop stops there. commonQuickAccess must not be null on this path.
                for(QuickAccessItem item : bookmarkData.commonQuickAccess) {
                    if(item.equals(targetId) && item.getOrder() != order) {
                        item.setOrder(order);
                        isUpdate = true;
                        break;
                    }
                }
            }
        }

        return isUpdate;
    }

    /**
     * Never returns null. Each flagged folder becomes a QuickAccessItem carrying the folder's ID,
     * title and quick-access order, listed in the tree's pre-order.
     */
    public List<QuickAccessItem> getQuickAccessFolderItems() {
        List<QuickAccessItem> result = new ArrayList<>();

        if(bookmarkData == null || bookmarkData.getBookmark() == null) {
            return result;
        }

        List<PersonalBookmarkItem> displayedList = collectQuickAccessFolders(bookmarkData.getBookmark());
        if (displayedList.isEmpty()) {
            return result;
        }

        for (PersonalBookmarkItem bookmarkItem : displayedList) {
            QuickAccessItem item = new QuickAccessItem(bookmarkItem.getId());
            item.setTitle(bookmarkItem.getTitle());
            item.setOrder(bookmarkItem.getQuickAccessOrder());
            result.add(item);
        }

        return result;
    }

    /**
     * The root or any other folder is included when its own display flag is set, and its children
     * come after it in pre-order. Non-folders are never included and are not descended into.
     * target must not be null.
     */
    public final List<PersonalBookmarkItem> collectQuickAccessFolders(PersonalBookmarkItem target) {
        List<PersonalBookmarkItem> folderList = new ArrayList<>();
        if(target.isFolder() && target.getDisplayAtQuickAccess()) {
            folderList.add(target);
        }

        if(target.isFolder() && target.getItems() != null && !target.getItems().isEmpty()) {
            for(PersonalBookmarkItem child : target.getItems()) {
                List<PersonalBookmarkItem> childQuickAccessFolders = collectQuickAccessFolders(child);
                if(!childQuickAccessFolders.isEmpty()) {
                    folderList.addAll(childQuickAccessFolders);
                }
            }
        }
        return folderList;
    }
}
