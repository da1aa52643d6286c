/*
 * Keeps the tree of downloaded items stored in DownloadSharedPreferences in step with the files
 * under the app's private "dl" directory, and opens those files in a viewer. Instance methods read
 * the stored list through getDownloadItemList, which sorts it by the saved sort type, change it in
 * memory (add, rename, remove), then write the whole list back through downloadPrefs. Folder and
 * zip items hold child lists, so lookups and path updates recurse through getItem(). Static
 * helpers work on names and paths and choose whether a file is shown in the browser, in the in-app
 * DocViewer or in an external viewer app.
 */
package jp.co.zensavia.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.preferences.DownloadSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.viewer.DocViewer;

@SuppressWarnings("squid:S1199")
public class DownloadUtils extends ContextWrapper {

    public static final String FILE_PROTOCOL = "file://";

    /**
     * Entries are lowercase because getFileExtension lowercases before checkShowingInBrowser
     * compares, so "Report.HTML" yields "html" and matches.
     */
    public static final List<String> DISPLAY_IN_BROWSER_EXTENSIONS = Arrays.asList(
            "txt", "htm", "html", "shtml", "phtml", "xml",
            "gif", "jpg", "jpeg", "jpe", "png"
    );

    /**
     * Static and shared, so each new failure message cancels the one still on screen instead of
     * queuing behind it.
     */
    public static Toast toast;

    public final DownloadSharedPreferences downloadPrefs;

    public DownloadUtils(Context context) {
        super(context);

        this.downloadPrefs = new DownloadSharedPreferences(context);
    }

    /**
     * Root of all downloaded and extracted files, e.g. "<filesDir>/dl"; removeDownloadFiles later
     * splits parent paths at this "dl" segment.
     */
    public static String getDownloadDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath()
                + File.separatorChar
                + "dl";
    }

    /**
     * Returns the lowercased text after the last dot: "a.tar.GZ" gives "gz", "name." gives "" and
     * ".bashrc" or "readme" give null because the index must be above 0. A null fileName throws
     * NullPointerException.
     */
    public static String getFileExtension(String fileName) {
        String fileExt = null;

        int delimiterIndex = fileName.lastIndexOf('.');
        if (delimiterIndex > 0) {
            fileExt = fileName.substring(delimiterIndex + 1).toLowerCase();
        }
        return fileExt;
    }

    public static boolean isDocuWorksFile(String fileName) {
        return DownloadItem.Type.XDW.equal(fileName)
                || DownloadItem.Type.XBD.equal(fileName)
                || DownloadItem.Type.XCT.equal(fileName);
    }

    /**
     * When the item is an xdw document and policy allows it, only the external viewer is tried: a
     * false return or ActivityNotFoundException shows the launch-failed toast and returns without
     * falling back to DocViewer. Every other item goes to showDocViewer.
     */
    public static void showAtViewer(Activity activity, DownloadItem item) {
        SSBLog.d(item.getDisplayName());

        if (item.isXdwDocument() && SSGPolicyUtil.allowOpenOfDocuworks(activity)) {
            try {
                if (showDocuworks(activity, item)) {
                    return;
                }
            } catch (ActivityNotFoundException e) {
                SSBLog.d(e);
            }
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(activity.getApplicationContext(), R.string.msg_launchDocuWorkViewerFailed, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        if (!showDocViewer(activity, item)) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(activity.getApplicationContext(), R.string.msg_launchViewerFailed, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Returns true without opening anything for folder and zip items, so the caller shows no error
     * for them; false comes only from ActivityNotFoundException thrown while DocViewer opens the
     * file.
     */
    public static boolean showDocViewer(Activity activity, DownloadItem item) {
        boolean result = false;

        try {
            DownloadItem.Type type = item.getType();
            if (type == DownloadItem.Type.FOLDER || type == DownloadItem.Type.ZIP) {
                return true;
            }

            if (item.isZipFile()) {
                return true;
            }

            SSBLog.d("open file(%s) in viewer", item.getName());

            File file = new File(item.getParentPath(), item.getName());
            DocViewer.show(activity, file);
            result = true;

        } catch (ActivityNotFoundException e) {
            SSBLog.d(e);
        }
        return result;
    }

    /**
     * Copies the file to the share folder so FileProvider can expose it as a content URI. Returns
     * false when the copy gives null or getUriForFile throws IllegalArgumentException;
     * ActivityNotFoundException, e.g. when the target app is not installed, goes to the caller.
     */
    public static boolean showDocuworks(Activity activity, DownloadItem item) throws ActivityNotFoundException {
        boolean result = false;
        DownloadItem.Type type = item.getType();
        if (type == DownloadItem.Type.FOLDER || type == DownloadItem.Type.ZIP) {
            return true;
        }

        if (item.isZipFile()) {
            result = true;
            return result;
        }
        File file = FileUtil.copyToShareFolder(activity,
                new File(item.getParentPath(), item.getName()));

        if (file != null) {
            try {
                SSBLog.d("open file(%s) in DocuWorks", file.getName());

                // The authority must equal the provider declared as packageName + ".fileprovider",
                // otherwise getUriForFile throws and the method returns false.
                Uri sharedUri = FileProvider.getUriForFile(
                        activity,
                        activity.getPackageName() + ".fileprovider",
                        file);

                Intent intent = new Intent(Intent.ACTION_VIEW, sharedUri);
                // The read grant lets the receiving app open the content URI without any storage
                // permission of its own.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setClassName("jp.co.fujixerox.docuworks.android.viewer",
                        "jp.co.fujixerox.docuworks.android.viewer.activity.MainActivity");
                intent.putExtra("ADDITIONAL_PROHIBIT", 1);
                // Uses a fixed request code so the activity can tell this viewer's result apart
                // from others.
                activity.startActivityForResult(intent, SSBConst.REQUEST_CODE_VIEW_DOCUWORKS);
                result = true;
            } catch (IllegalArgumentException e) {
                SSBLog.d(e);
            }
        }
        return result;
    }

    /**
     * Returns false when the display preference is VIEWER_ONLY, the name is null or empty, or the
     * extension is missing or not listed; the preference is read again on each call.
     */
    public boolean checkShowingInBrowser(String fileName) {
        CommonSharedPreferences prefs = new CommonSharedPreferences(getBaseContext());
        boolean result = false;
        if (prefs.getDisplayContentType() == CommonSharedPreferences.DISPLAY_CONTENT_TYPE.VIEWER_ONLY) {
            return result;
        }

        if (fileName == null || fileName.isEmpty()) {
            return result;
        }
        String ext = getFileExtension(fileName);
        if ((ext != null) && DISPLAY_IN_BROWSER_EXTENSIONS.contains(ext)) {
            result = true;
        }
        return result;
    }

    /**
     * Each call builds a fresh list from preferences and sorts it, so callers edit this copy and
     * must save it for changes to last.
     */
    public List<DownloadItem> getDownloadItemList() {
        List<DownloadItem> itemList = downloadPrefs.getDownloadItems();

        sort(itemList, downloadPrefs.getSortType());

        return itemList;
    }

    /**
     * Depth-first search by equals; returns the first match or null. The returned instance belongs
     * to the given list, so changing it changes what renameDownloadFile later saves.
     */
    public final DownloadItem findItemRecursive(List<DownloadItem> list, DownloadItem key) {
        DownloadItem item = null;
        for (DownloadItem listItem : list) {
            if (listItem.equals(key)) {
                item = listItem;
                break;
            } else if (listItem.hasChild()) {
                item = findItemRecursive(listItem.getItem(), key);
                if (item != null) {
                    break;
                }
            }
        }
        return item;
    }

    /**
     * The new item is appended to the end; the next getDownloadItemList call sorts it into place.
     */
    public void addDownloadItemList(DownloadItem item) {
        List<DownloadItem> list = getDownloadItemList();

        list.add(item);

        saveDownloadItemList(list);
    }

    /**
     * ディレクトリ配下のファイルを走査し、名前が一致するアイテムのパスを再帰的に更新する。
     */
    public final void applyFilePaths(List<DownloadItem> fileList, File parentFile) {
        if (fileList == null || fileList.isEmpty()) {
            return;
        }
        if (!parentFile.isDirectory()) {
            return;
        }
        File[] files = parentFile.listFiles();
        if (files == null) {
            return;
        }
        // Matches each file on disk to the item with the same name at this level only; items with
        // no matching file keep their old path, and recursion continues just into directories
        // whose item has a child list.
        for (File file : files) {
            List<DownloadItem> nextFiles = null;
            for (DownloadItem item : fileList) {
                if (item.getName().equals(file.getName())) {
                    item.setPath(file.getPath());
                    nextFiles = item.getItem();
                    break;
                }
            }
            if (file.isDirectory() && nextFiles != null) {
                applyFilePaths(nextFiles, file);
            }
        }
    }

    /**
     * Only for zip items: every child, and the children of FOLDER children through the recursive
     * call (which passes the same isZipFile check), gets the zip's own path.
     */
    public final void setPathRecursively(DownloadItem item, String path) {
        if (!item.isZipFile()) {
            return;
        }
        if (item.getItem() != null && !item.getItem().isEmpty()) {
            for (DownloadItem childItem : item.getItem()) {
                childItem.setPath(path);
                if (childItem.getType() == DownloadItem.Type.FOLDER) {
                    setPathRecursively(childItem, path);
                }
            }
        }
    }

    /**
     * Returns null when the new name is already taken, the disk rename fails or the item is not in
     * the stored list. Otherwise the file is renamed on disk first, then the stored entry is
     * updated and the list saved.
     */
    public DownloadItem renameDownloadFile(DownloadItem item, String newName) {
        DownloadItem newItem = null;

        File newFile = new File(item.getParentPath(), newName);
        if (newFile.exists()) {
            return newItem;
        } else {
            File currentFile = new File(item.getParentPath(), item.getName());
            if (!currentFile.renameTo(newFile)) {
                return newItem;
            }
        }

        List<DownloadItem> list = getDownloadItemList();

        newItem = findItemRecursive(list, item);

        if (newItem == null) {
            return null;
        }
        // A renamed directory takes its children's paths from disk; a renamed zip gives every
        // child the zip's new path, since children live inside the archive.
        if (newFile.isDirectory()) {
            applyFilePaths(newItem.getItem(), newFile);
        } else {
            if (newItem.getType() == DownloadItem.Type.ZIP) {
                setPathRecursively(newItem, newFile.getPath());
            }
        }
        newItem.update(newName, newFile.getPath());
        newItem.setDisplayName(newName);

        saveDownloadItemList(list);

        return newItem;
    }

    /**
     * Returns the folder whose direct child matches both path and full display name, searching
     * folder children depth-first; null when no child matches.
     */
    public static DownloadItem findParentInFolder(DownloadItem parent, String path, String displayName) {
        DownloadItem findItem = null;

        List<DownloadItem> Folderitems = parent.getItem();

        if (Folderitems == null || Folderitems.isEmpty()) {
            return findItem;
        }

        for (DownloadItem item : Folderitems) {
            if (item.getPath().equals(path) && item.getFullDisplayName().equals(displayName)) {
                findItem = parent;
                break;
            }
            if (item.isFolder()) {
                findItem = findParentInFolder(item, path, displayName);
                if (findItem != null) {
                    break;
                }
            }
        }

        return findItem;
    }

    public static DownloadItem findParentItem(List<DownloadItem> list, String path, String displayName) {
        DownloadItem findItem = null;

        for (DownloadItem item : list) {
            if (item.getPath().equals(path) && item.getFullDisplayName().equals(displayName)) {
                // return null:list内で親参照の必要なし
                break;
            }
            // Searches inside each top-level item in turn and stops at the first parent found.
            findItem = findParentInFolder(item, path, displayName);
            if (findItem != null) {
                break;
            }
        }
        return findItem;
    }

    /**
     * Deletes each item's file or folder from disk, then removes it from the stored tree; the list
     * is saved only when at least one entry was removed.
     */
    public boolean removeDownloadFiles(List<DownloadItem> items) {

        boolean isChanged = false;

        List<DownloadItem> list = getDownloadItemList();

        for (DownloadItem item : items) {
            File file = new File(item.getParentPath(), item.getName());
            if (file.exists()) {
                if (FileUtil.deleteFileAll(file)) {
                    SSBLog.t("delete files.(%s)", file.getName());
                }
            }
            List<DownloadItem> removeItem = null;
            // E.g. parent path ".../files/dl/a/b" is cut at "dl" to "dl/a/b" and split into ["dl",
            // "a", "b"]; a single element means the item sits at the top level.
            String[] folders = item.getParentPath()
                    .substring(item.getParentPath().indexOf("dl"))
                    .split(File.separator);
            // only "dl"
            if (folders.length == 1) {
                isChanged |= list.remove(item);
                continue;
            }
            removeItem = list;
            // Walks one folder name per level into that folder's child list; when a name is not
            // found the search stays at the last level reached.
            for (int i = 1; i < folders.length; i++) {
                for (DownloadItem childItem : removeItem) {
                    if (childItem.getName().equals(folders[i])) {
                        removeItem = childItem.getItem();
                        break;
                    }
                }
            }
            if (removeItem == null) {
                continue;
            }
            // remove relies on DownloadItem.equals to find the entry.
            isChanged |= removeItem.remove(item);
        }

        if (isChanged) {
            downloadPrefs.setDownloadItems(list);
        }

        return isChanged;
    }

    /**
     * Clears the stored list only after the directory is gone, so the list and the disk stay in
     * step when deletion fails.
     */
    public boolean removeAllDownloadFiles() {
        SSBLog.d();

        boolean deleted = true;

        File downloadDir = new File(getDownloadDirPath(getBaseContext()));
        if (downloadDir.exists()) {
            deleted = FileUtil.deleteFileAll(downloadDir);
        } else {
            // ダウンロードディレクトリが存在しない場合、Preferenceのみ削除
            deleted = true;
        }

        if (deleted) {
            downloadPrefs.removeDownloadItems();
        }
        return deleted;
    }

    public void saveDownloadItemList(List<DownloadItem> list) {
        downloadPrefs.setDownloadItems(list);
    }

    /**
     * The collection is cast to List, so passing another kind throws ClassCastException; a null
     * sortType throws NullPointerException at the switch, and the default case leaves the order
     * unchanged.
     */
    public static void sort(Collection<DownloadItem> list, SortTYpe sortType) {
        switch (sortType) {
            case NAME:
                Collections.sort((List<DownloadItem>) list, DownloadItem.NameComparator);
                break;
            case DATE:
                Collections.sort((List<DownloadItem>) list, DownloadItem.DateComparator);
                break;
            default:
                break;
        }
    }

    public enum SortTYpe {
        NAME,
        DATE
    }

}
