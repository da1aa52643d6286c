/*
 * Copies, locates and deletes the app's files under the private files directory, which holds a
 * "share" folder and a "pbk" tree with one subfolder per bookmark or folder ID. Path builders
 * (getShareFolderPath, getPersonalBookmarkFolderPath via getDirPath) feed the copy and delete
 * helpers, so every operation resolves paths the same way. copyToShareFolder creates the share
 * folder on demand and then delegates to copyFile. Each delete method ends in the recursive
 * deleteFileAll. getPersonalBookmarkIconMap reads an icon JSON file from a bookmark's folder into
 * a string map.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import jp.co.zensavia.common.log.SSBLog;

public class FileUtil
{

    public static final String PERSONAL_BOOKMARK_FOLDER = "pbk";

    /**
     * @param source 複写元
     * @param dist 複写先
     * @throws IOException
     */
    public static void copyFile(File source, File dist) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(dist);
            // Streams in 1024-byte chunks, so large files are never held in memory whole; read
            // returns -1 at end of stream, which ends the loop.
            byte[] buf = new byte[1024];
            int len;
            //読み込みのバイト数から
            while ((len = in.read(buf)) > 0) {
                //書き込むバイトでファイルを作る
                out.write(buf,0,len);
            }
        }
        finally {

            // Streams are closed in finally so they are released whether the copy finishes or
            // throws; the exception itself still reaches the caller.
            if (in!=null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * 引数のファイルを共有フォルダにコピーする
     *
     * @param context
     * @param source 複写元
     */
    public static File copyToShareFolder(Context context, File source)
    {
        // Returns the copied File, or null when the folder cannot be created or the copy throws;
        // callers must check for null.
        String shareFolderPath = getShareFolderPath(context);

        File shareFolder = new File(shareFolderPath);

        // mkdir creates a single level, which is enough here because the parent is the app's files
        // directory.
        if (!shareFolder.exists()) {
            if (!shareFolder.mkdir()) {

                SSBLog.d("mkdir failed");
                return null;
            }
        }

        // The copy keeps the source's file name, so an earlier copy with the same name in the
        // share folder is overwritten.
        File dist = new File(shareFolder, source.getName());

        try {
            copyFile(source, dist);
        } catch (IOException e) {
            SSBLog.d(e);
            return null;
        }

        return dist;
    }

    /***
     * 共有フォルダパスを戻す
     * <pre>
     * [filesディレクトリ]/share
     * </pre>
     * @param context 呼び出し先アクティビティ
     * @return 共有フォルダパス
     */
    public static String getShareFolderPath(Context context)
    {
        // The result is the files-directory path followed by the separator and "share", for
        // example ".../files/share".
        String filesDirPath = context.getFilesDir().toString();
        return  filesDirPath + File.separatorChar + "share";
    }

    /**
     * Deletes a file or a whole directory tree depth-first, returning false for null or missing
     * targets and stopping at the first child that cannot be deleted.
     */
    public static boolean deleteFileAll(File target)
    {
        boolean result = false;

        if (target != null && target.exists()) {
            if (target.isDirectory()) {
                String[] filenames = target.list();

                // Children must go first, because deleting a directory only succeeds once it is
                // empty.
                for (String filename : filenames) {
                    if (!deleteFileAll(new File(target, filename))) {
                        return false;
                    }
                }
            }
            // Reached for plain files and for directories whose children were all removed; its
            // result becomes the return value.
            result = target.delete();
        }

        return result;
    }

    /**
     * 指定された簡単アクセスで作成されたファイルを全て削除する
     * 
     * @param context アプリケーションコンテキスト
     * @param quickAccessId 簡単アクセスID
     * @return 全てのファイルの削除の成否
     */
    public static boolean deletePersonalBookmarkFile(Context context, String quickAccessId)
    {
        // jsonファイルの削除
        File jsonFile = new File(getPersonalBookmarkFolderPath(context, quickAccessId)
                + File.separatorChar + quickAccessId +  ".json");
        // The JSON path is files/pbk/<id>/<id>.json. ret carries this result into a
        // non-short-circuit OR with the HTML deletion, so the HTML step always runs and the method
        // returns true if either deletion succeeded.
        boolean ret = deleteFileAll(jsonFile);

        // htmlファイルの削除
        ret = QuickAccess.deleteHtmlFile(context, quickAccessId) | ret;
        return  ret;
    }

    /**
     * 指定されたフォルダ配下のファイルを全て削除する
     *
     * @param context アプリケーションコンテキスト
     * @param folderId フォルダID
     * @return 全てのファイルの削除の成否
     */
    public static boolean deletePersonalBookmarkFolder(Context context, String folderId)
    {
        // Removes the folder's whole subtree under pbk, including any icon subfolder.
        return  deleteFileAll(new File(getPersonalBookmarkFolderPath(context, folderId)));
    }

    /**
     * Directoryのパスを戻す
     *
     * @param rootPath ホームディレクトリのパス
     * @param type ディレクトリの種類
     * @param folderName フォルダ名
     * @return フォルダパス
     */
    public static String getDirPath(String rootPath, String type, String folderName)
    {
        // Joins the three parts with the platform separator; for example ("/root", "pbk", "abc")
        // gives "/root/pbk/abc". No part is checked for null or for separators of its own.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(rootPath);
        strBuilder.append(File.separatorChar);
        strBuilder.append(type);
        strBuilder.append(File.separatorChar);
        strBuilder.append(folderName);
        String dirPath = strBuilder.toString();

        return dirPath;
    }

    /***
     * 簡単アクセスフォルダパスを戻す
     * <pre>
     * [filesディレクトリ]/pbk/[スクリプト画面ID]
     * </pre>
     * @param context 呼び出し先アクティビティ
     * @param htmlName スクリプト画面ID
     * @return Htmlフォルダパス
     */
    public static String getPersonalBookmarkFolderPath(Context context,String htmlName)
    {
        // Uses the absolute files-directory path, so the result is files/pbk/<htmlName>.
        String filesDirPath = context.getFilesDir().getAbsolutePath();
        return getDirPath(filesDirPath, PERSONAL_BOOKMARK_FOLDER, htmlName);
    }

    /***
     * 指定された簡単アクセスのアイコン画像Mapを戻す
     * 
     * @param context アプリケーションコンテキスト
     * @param quickAccessId 簡単アクセスID
     * @return アイコン画像Map
     */
    public static Map<String,String> getPersonalBookmarkIconMap(Context context,String quickAccessId)
    {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        // Starts as an empty map, which is what callers get for a null or empty ID, a missing
        // icons.json, or an IOException.
        Map<String,String> stringMap = new HashMap<>();
        try {
            // Without an ID no path can be built, so the empty map is returned straight away.
            if(quickAccessId != null && !quickAccessId.isEmpty()) {
                String iconDirPath = FileUtil.getPersonalBookmarkFolderPath(context,quickAccessId)
                        +File.separatorChar
                        +"icon";
                File jsonFile = new File(iconDirPath,"icons.json");
                // A bookmark without icons has no icons.json, which counts as "no icons" rather
                // than as an error.
                if(!jsonFile.exists()){
                    return stringMap;
                }
                fis = new FileInputStream(jsonFile);
                isr = new InputStreamReader(fis);
                Gson gson = new Gson();
                Type type = new TypeToken<Map<String,String>>(){}.getType();
                // The TypeToken gives Gson the full generic type Map<String,String>. Only
                // IOException is caught, so a JSON syntax error reaches the caller.
                stringMap = gson.fromJson(isr, type);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // The reader is closed before the underlying stream; close failures are only printed,
            // so the map already read is still returned.
            try {
                if (isr != null) {
                    isr.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stringMap;
    }

    /**
     * 共有フォルダを削除する
     *
     * @param context アプリケーションコンテキスト
     */
    public static void removeShareFolder(Context context)
    {

        String shareFolderPath = getShareFolderPath(context);

        File shareFolder = new File(shareFolderPath);

        // The result is ignored, so a partial deletion is silent here.
        deleteFileAll(shareFolder);
    }

    /**
     * 簡便アクセスの全ファイルを削除する
     * 
     * @param context アプリケーションコンテキスト
     * @return 削除の成否
     */
    public static boolean deletePersonalBookmarkFolder(Context context)
    {
        // Removes every bookmark's data at once by deleting the whole files/pbk tree.
        File target = new File(context.getFilesDir().getAbsolutePath() + File.separatorChar + PERSONAL_BOOKMARK_FOLDER);
        return deleteFileAll(target);
    }
}
