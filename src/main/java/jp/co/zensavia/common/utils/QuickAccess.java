/*
 * Builds, caches and reorders the quick-access start page for one access point. The constructor
 * reads the start-page settings and the policy's initial items from SSGPolicyUtil. initialize()
 * normalizes the stored common quick-access list and the personal bookmark flags, then saves them.
 * getHtmlCode() either returns the cached HTML file for the current orientation or builds item
 * markup from asset templates. It then renders and writes one file for each orientation. The
 * static helpers filter, sort and look up QuickAccessItem lists, and they share the order
 * conventions: -1 means hidden or unassigned, and other values are display positions.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.preferences.MarsPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;

/**
 * Extends ContextWrapper so that the file, asset, string and system-service calls below go through
 * the Context given to the constructor; one instance is bound to a single access point ID.
 */
public class QuickAccess extends ContextWrapper {
    /**
     * Prefix put in front of bookmark, app and policy-initial URLs in the generated item links.
     * Default items get their own scheme instead, without this prefix.
     */
    public static final String URLSTR_SCHEME = "intent://url_string/";

    public static final String TYPE_PORTRAIT = "portrait";
    public static final String TYPE_LANDSCAPE = "landscape";

    /**
     * Targets for which isValidLongClick refuses long-press handling: six DefaultItem schemes plus
     * a separate SSD scheme. SMART_ON_CODE's scheme is not in this list, so a URL with that scheme
     * is not refused by it.
     */
    public static final List<String> specialSchemes = Arrays.asList(
            DefaultItem.HOME.toScheme(),
            DefaultItem.COMMON_BOOKMARK.toScheme(),
            DefaultItem.PERSONAL_BOOKMARK.toScheme(),
            DefaultItem.DOWN_LOAD.toScheme(),
            DefaultItem.SMART_ON_ID.toScheme(),
            DefaultItem.SETTING.toScheme(),
            "intent://SSD/");

    public final String accessPointId;
    public final StartPageType newTabStartPageType;
    public final StartPageType loginStartPageType;
    public final List<QuickAccessInitialItem> initialItems;

    /**
     * Java runs these field initializers after super(base) returns, so getBaseContext() already
     * gives the constructor's base context here.
     */
    public AccessPointSharedPreferences mAccessPointSharedPreferences = new AccessPointSharedPreferences(getBaseContext());
    public CommonSharedPreferences mCommonSharedPreferences = new CommonSharedPreferences(getBaseContext());
    public MarsPreferences mMarsPreferences = new MarsPreferences(getBaseContext());

    // 表示ページ設定.
    public enum StartPageType {
        BLANK,
        PORTAL_SITE,
        QUICK_ACCESS;
    }

    // デフォルト表示するアプリ.
    public enum DefaultItem {
        /**
         * Each entry holds a numeric id, a label string resource, an image file under ../image/, a
         * launch scheme and the label string used to match policy initial items.
         */
        HOME(0, R.string.home, "qa_home.png",
                "intent://home/",
                "qa-home"),
        COMMON_BOOKMARK(1, R.string.commonBookmark, "qa_folder.png",
                "intent://commonBookmark/",
                "qa-common-bookmark"),
        PERSONAL_BOOKMARK(2, R.string.personalBookmark, "qa_my_folder.png",
                "intent://personalBookmark/",
                "qa-personal-bookmark"),
        DOWN_LOAD(3, R.string.ssb_download, "qa_dl.png",
                "intent://downLoad",
                "qa-download"),
        SMART_ON_ID(4, R.string.browserAuth, "qa_smarton.png",
                "intent://smartOnID/",
                "qa-browser-auth"),
        SMART_ON_CODE(5, R.string.substituteCode, "qa_smarton_code.png",
                "intent://smartOnCode/",
                "qa-subcode"),
        SETTING(6, R.string.layout, "qa_custom.png",
                "intent://qaCustom",
                "setting"),
        ;

        public int itemId;
        public int labelResId;
        public String imageFileName;
        public String scheme;
        public String defaultLabel;

        private DefaultItem(int itemId, int labelResId, String imageFileName, String scheme,
                            String defaultLabel) {
            this.itemId = itemId;
            this.labelResId = labelResId;
            this.imageFileName = imageFileName;
            this.scheme = scheme;
            this.defaultLabel = defaultLabel;
        }

        /**
         * Returns the raw int id. checkSmartOnIdItems uses it as a list index when the policy
         * gives no order: SMART_ON_ID gives 4 and SMART_ON_CODE gives 5.
         */
        public static int idOf(DefaultItem item) {
            return item.itemId;
        }

        /**
         * Matches against the id as a decimal string. For example, "3" returns DOWN_LOAD, while a
         * null or unknown string returns null.
         */
        public static DefaultItem fromId(String itemId) {
            if (itemId == null) {
                return null;
            }

            for (DefaultItem item : DefaultItem.values()) {
                if (item.getId().equals(itemId)) {
                    return item;
                }
            }

            return null;
        }

        /**
         * Looks up an entry by its defaultLabel, e.g. "qa-home" returns HOME. A null, empty or
         * unmatched label returns null.
         */
        public static DefaultItem fromLabel(String label) {
            if (label == null || label.isEmpty()) {
                return null;
            }
            for (DefaultItem item : DefaultItem.values()) {
                if (item.getDefaultLabel().equals(label)) {
                    return item;
                }
            }

            return null;
        }

        public String getDefaultLabel() {
            return defaultLabel;
        }

        /**
         * The String form of itemId. fromId and findQuickAccess compare ids in this form.
         */
        public String getId() {
            return String.valueOf(itemId);
        }

        public int toStringResId() { return labelResId; }

        public String toImageFileName() {
            return imageFileName;
        }

        public String toScheme() {
            return scheme;
        }
    }

    public enum itemType {
        HEADER, DEFAULT, APP,
        PERSONAL_BOOKMARK,
        INITIAL,
        INVALID,
    }

    /**
     * Both start-page types and initialItems are fixed here from policy and never change
     * afterwards. Methods such as getOrderByLabel, addMissingInitialItems and assignDefaultOrders
     * read initialItems instead of querying the policy again.
     */
    public QuickAccess(Context base, @NonNull String accessPointId) {
        super(base);
        this.accessPointId = accessPointId;

        // A policy value of 1 gives the quick-access page on a new tab. A value of 0, or any other
        // value, falls back to a blank page.
        int pageType = SSGPolicyUtil.getPage_onNewTab(base);
        switch (pageType) {
            case 1:
                newTabStartPageType = StartPageType.QUICK_ACCESS;
                break;
            case 0:
            default:
                newTabStartPageType = StartPageType.BLANK;
                break;
        }

        // The login value 1 reuses whatever the new-tab choice resolved to, and 0 selects the
        // portal site. Any other value gives BLANK. For example, new-tab 0 with login 1 gives
        // BLANK for both.
        pageType = SSGPolicyUtil.getPage_atLogin(base);
        switch (pageType) {
            case 1:
                loginStartPageType = newTabStartPageType;
                break;
            case 0:
                loginStartPageType = StartPageType.PORTAL_SITE;
                break;
            default:
                loginStartPageType = StartPageType.BLANK;
                break;
        }

        // This may be null. Several methods treat a null list as "no policy": getOrderByLabel then
        // returns -1, and assignDefaultOrders numbers items by their list position.
        initialItems = SSGPolicyUtil.getQuickAccessInitials(getBaseContext());
    }

    /** 再描画が必要か?.
     * <p>
     * URL未設定(未接続状態)のときはfalseとする
     * <p>
     *
     * @param accessPointId 再描画する接続先のID
     *
     */
    public static boolean hasUpdateRequired(Context context, final String accessPointId) {
        // Returns true only when the ID is non-empty, the new-tab policy value is exactly 1, and
        // the HTML file for the current orientation is missing. Otherwise it returns false.
        if (accessPointId == null || accessPointId.isEmpty()) {
            return false;
        }

        if (SSGPolicyUtil.getPage_onNewTab(context) != 1) {
            return false;
        }

        if (!existsHtmlFile(context, accessPointId)) {
            return true;
        }
        return false;
    }

    /** クイックアクセスのHTMLファイル名を取得する.
     * <p>
     * <p>
     *
     * @param view コンテキスト
     * @param accessPointId 接続先のID
     *
     * @return ファイル名および生成エラーならnull
     */
    public static File getHtmlFile(Context view, @Nullable final String accessPointId) {
        SSBLog.d();
        // The file name depends on the current orientation, so the same access point maps to a
        // portrait file or a landscape file depending on the device configuration at call time.
        String orientation = getOrientationType(view);
        File file = null;
        if (accessPointId != null) {
            // For example, ID "ap1" in landscape gives "ap1_landscape.html" inside the folder that
            // FileUtil returns for that access point.
            String fileName = accessPointId + "_" + orientation + ".html";
            file = new File(FileUtil.getPersonalBookmarkFolderPath(view, accessPointId), fileName);
        }

        return file;
    }

    /** クイックアクセスのHTMLファイルの有無を取得する.
     * <p>
     * <p>
     *
     * @param view コンテキスト
     * @param accessPointId 接続先のID
     *
     * @return 有無
     */
    public static boolean existsHtmlFile(Context view, @Nullable final String accessPointId) {
        File file = getHtmlFile(view, accessPointId);
        if (file != null && file.exists()) {
            return true;
        }
        return false;
    }

    /** クイックアクセスのHTMLファイルの最終更新日時を取得する.
     *
     * @param context context
     * @param accessPointId ID
     * @return 最終更新日. 生成エラー場合はnull
     */
    public static Date getHtmlLastModified(Context context, final String accessPointId) {
        SSBLog.d();
        File htmlFile  = QuickAccess.getHtmlFile(context, accessPointId);
        if (htmlFile != null && htmlFile.exists()) {
            return new Date(htmlFile.lastModified());
        } else {
            return null;
        }
    }

    /** クイックアクセスのHTMLファイルを削除する.
     * <p>
     * ホーム画面はアクセスポイントIDのフォルダをディレクトリ名として
     * "(アクセスポイントID)_(landscape | portrait).html"とする.
     * <p>
     *
     * @param accessPointId 接続先のID
     *
     * @return true:削除成功
     */
    public final boolean deleteHtml(CharSequence accessPointId) {
        return deleteHtmlFile(this, accessPointId);
    }

    public static boolean deleteHtmlFile(Context context, CharSequence accessPointId) {
        SSBLog.d();

        // Stays false when neither orientation file exists. When both exist, the returned value is
        // the landscape delete result, because the second assignment overwrites the first.
        boolean delete = false;
        File deleteFile;

        // Both paths are built under getFilesDir()/pbk/<accessPointId>. writeHtmlFile writes into
        // the same "pbk" folder with the ID as a subfolder.
        String folderName = "pbk" + File.separatorChar + accessPointId;
        String portraitFile = accessPointId + "_portrait.html";
        deleteFile = new File(FileUtil.getDirPath(context.getFilesDir().getAbsolutePath(), folderName, portraitFile));
        if (deleteFile.exists()) {
            // Deletes only files that exist, so a missing orientation file leaves the previous
            // result untouched.
            delete = FileUtil.deleteFileAll(deleteFile);
        }
        portraitFile = accessPointId + "_landscape.html";
        deleteFile = new File(FileUtil.getDirPath(context.getFilesDir().getAbsolutePath(), folderName, portraitFile));
        if (deleteFile.exists()) {
            delete = FileUtil.deleteFileAll(deleteFile);
        }

        return delete;
    }

    /** クイックアクセスのファイルを書き込む.
     * <p>
     * アクセスポイントIDのフォルダに指定のファイル名で保存する.
     * <p>
     *
     * @param accessPointId 接続先のID
     * @param fileName ファイル名
     * @param html html
     */
    public final void writeHtmlFile(String accessPointId, String fileName, String html) {

        SSBLog.d();

        FileOutputStream fos = null;
        BufferedWriter bw = null;

        String folderName = "pbk";
        File file = null;

        try {
            // The target is getFilesDir()/pbk/<accessPointId>/<fileName>. renderPage passes names
            // of the form "<id>_<orientation>.html".
            String dirPath = FileUtil.getDirPath(getFilesDir().getAbsolutePath(), folderName, accessPointId);
            file = new File(dirPath, fileName);
            // Creates missing parent folders first. If that fails, the method logs a warning and
            // returns without writing, and the caller is not told.
            if(!file.getParentFile().exists()) {
                if (!file.getParentFile().mkdirs()) {
                    SSBLog.w("Failed to create a directory.(%s)",file.getPath());
                    return;
                }
            }
            // Removes an existing file before reopening it. A failed delete is only logged, and
            // opening the stream then overwrites the file anyway.
            if (file.exists()) {
                if (!file.delete()) {
                    SSBLog.w("delete to failed.(%s)", file.getName());
                }
            }
            // IOExceptions from the open or the write are caught and logged, and both streams are
            // closed in finally. A failed write therefore shows up only in the logs.
            fos = new FileOutputStream(file);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(html);
            bw.flush();
        } catch (IOException e) {
            e.printStackTrace();
            SSBLog.e(e.getMessage());
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * 表示方向.
     *
     * @param context context
     *
     * @return Landscape or Portrait
     */
    @NonNull
    public static String getOrientationType(Context context) {
        SSBLog.d();

        String orientation;
        // Any orientation other than landscape counts as portrait, including an undefined one, so
        // the result is always one of the two TYPE_ constants.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = TYPE_LANDSCAPE;
        } else {
            orientation = TYPE_PORTRAIT;
        }

        return orientation;
    }


    /** クイックアクセスHTML生成時にエスケープする文字.
     *
     * @param text HTMLエスケープする文字列
     *
     * @return エスケープ後の文字列
     */
    public final String escapeHtml(String text) {
        // "&" is replaced first so that the "&" characters introduced by the later entity
        // replacements are not escaped a second time. For example, "a<b" becomes "a&lt;b", not
        // "a&amp;lt;b".
        String escapeStr = text.replace("&", "&amp;");
        escapeStr = escapeStr.replace("<", "&lt;");
        escapeStr = escapeStr.replace(">", "&gt;");
        escapeStr = escapeStr.replace("\"", "&quot;");
        escapeStr = escapeStr.replace("'", "&#39;");
        // Full-width spaces become ASCII spaces before the next line, so both kinds end up as
        // &nbsp;.
        escapeStr = escapeStr.replace("　", " ");
        escapeStr = escapeStr.replace(" ", "&nbsp;");

        return escapeStr;
    }

    /**
     * 必要な数の空白要素を計算で算出.
     * <p>
     * 画面サイズに対して適切な数の空白要素を表示させる.
     * </p>
     *
     * @param totalItem          要素の数
     * @param screenHeightPixels 画面サイズの高さ
     *
     * @return 必要なブランクの数
     */
    public final int calcBlankItemCount(final int totalItem, final int screenHeightPixels) {
        // 画面サイズの90%を100単位で割った数を1行の要素数とする
        int needRow = (int) (screenHeightPixels * 0.9) / 100;
        // needRow comes from 90% of the given pixel count divided by 100. For example, 800 gives
        // (int)720/100 = 7. With 10 items, the remainder is 3, so 7 - 3 = 4 blanks fill the last
        // row.
        int amari = totalItem % needRow;

        int blankCount;
        // An exact multiple needs no padding. For example, 14 items with 7 per row give 0 blanks.
        if (amari == 0) {
            blankCount = 0;
        } else {
            // あまりが出ている場合には足りない要素数を算出する
            blankCount = needRow - amari;
        }

        return blankCount;
    }

    /**
     * アセットファイルを読み込む.
     *
     * @param assetFilePath アセットファイルパス(assetsフォルダ以降)
     *
     * @return ファイルの中に存在するテキスト
     */
    public final String readAssetText(String assetFilePath) throws IOException {

        SSBLog.d();

        InputStream is = null;
        BufferedReader br = null;
        StringBuilder result = new StringBuilder();

        try {

            is = getAssets().open(assetFilePath);

            br = new BufferedReader(new InputStreamReader(is));

            String line = "";
            // readLine strips the line breaks and none are added back, so the template text is
            // joined into one line.
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result.toString();
    }

    /**
     * HTMLファイルを読み込む.
     *
     * @param file HTMLファイル
     *
     * @return HTML text. 空の場合はnull
     */
    public final String readFileText(File file) throws IOException {

        SSBLog.d();

        FileInputStream fis = null;
        BufferedReader br = null;
        StringBuilder result = new StringBuilder();

        // A missing file is reported as FileNotFoundException, and getHtmlCode catches it as an
        // IOException and falls through to regeneration.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getName() + " is not found.");
        }

        try {
            fis = new FileInputStream(file);
            // The file is decoded as UTF-8. Like readAssetText, this concatenates lines without
            // separators.
            br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

            String line = "";
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String text = result.toString();
        // An empty file gives null instead of "". getHtmlCode treats that the same as an
        // unreadable file and rebuilds the page.
        return !text.isEmpty() ? text : null;
    }

    /** 描画用データ出力.
     *
     * <p>
     *
     * @param itemData htmlに適用する文字列
     * @param totalItemCount 追加する空白要素の数
     * @param accessPointId AccessPointID
     * @param fileName 保存するファイル名
     *
     * @return 生成したHTML. 失敗時はnull
     */
    public final String renderPage(final String itemData, final int totalItemCount,
                              final String accessPointId, final String fileName) {
        // index.htmlファイルを読み込む.
        String quickAccessHtml = "";
        try {
            // An IOException here is caught at the end of this method and gives null. An empty
            // template also gives null, and no file is written in that case.
            quickAccessHtml = readAssetText("quickAccess/index.html");
            if (!quickAccessHtml.isEmpty()) {

                // Item markup is copied into a builder so that the requested number of blank tiles
                // can be appended after the real items.
                StringBuilder item = new StringBuilder(itemData);

                // 画面上に表示される分の空白を追加する.
                if (totalItemCount > 0) {
                    // If the blank template cannot be read, the error is logged and the page is
                    // still produced, just without padding tiles.
                    String blankItem = "";
                    try {
                        blankItem = readAssetText("quickAccess/item_blank.html");
                        int blankCount = totalItemCount;
                        while (blankCount > 0) {
                            item.append(blankItem);
                            blankCount--;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        SSBLog.e(e.getMessage());
                    }
                }
                //@@itemと@@PageTitleを置き換える
                quickAccessHtml = quickAccessHtml.replace("@@item", item);
                // Every occurrence of both placeholders is replaced. The page title comes from the
                // quickAccess string resource of this context.
                quickAccessHtml = quickAccessHtml.replace("@@PageTitle", getString(R.string.quickAccess));

                // ファイルに書き出す.
                writeHtmlFile(accessPointId, fileName, quickAccessHtml);

                // The rendered HTML is returned even if writeHtmlFile failed, because that method
                // only logs its errors.
                if (quickAccessHtml.isEmpty()) {
                    quickAccessHtml = null;
                }
            } else {
                quickAccessHtml = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            quickAccessHtml = null;
        }

        return quickAccessHtml;
    }

    /** HTMLを作成する.
     *
     * <p>
     *
     * @return html
     */
    public QuickAccessHtmlInfo getHtmlCode() {

        SSBLog.d();

        String quickAccessHtml = null;
        // A missing ID or an unknown access point returns null before any file or asset is
        // touched.
        if (accessPointId == null || accessPointId.isEmpty()) {
            return null;
        }

        if (!mAccessPointSharedPreferences.existsAccessPoint(accessPointId)) {
            SSBLog.d("AccessPoint is not exists.(%s)", accessPointId);
            return null;
        }

        // 保存済みファイルパスを生成する.
        File htmlFile = getHtmlFile(getBaseContext(), accessPointId);

        // HTMLファイルが存在する場合
        if (htmlFile != null) {
            // The cached file for the current orientation is preferred. Any read error is logged,
            // and the page is then rebuilt from the stored data.
            try {
                quickAccessHtml = readFileText(htmlFile);
            } catch (IOException e) {
                SSBLog.w(e.getMessage());
            }
        }

        QuickAccessHtmlInfo info;

        if (quickAccessHtml != null && !quickAccessHtml.isEmpty()) {
            info = new QuickAccessHtmlInfo(quickAccessHtml);
            // A cache hit reports the cached file's own modification time.
            info.setLastModified(new Date(htmlFile.lastModified()));

            return info;
        }

        // item.htmlファイルを読み込む.
        String itemHtml;
        try {
            // Every tile is produced from this one template by replacing @@title, @@url, @@image
            // and @@background. A read failure or empty template returns null.
            itemHtml = readAssetText("quickAccess/item.html");
        } catch (IOException e) {
            e.printStackTrace();
            SSBLog.e(e.getMessage());
            return null;
        }

        // 読み込み失敗した時の処理.
        if (itemHtml == null || itemHtml.isEmpty()) {
            return null;
        }

        // HTML化対象のQuickAccessデータ
        PersonalBookmark personalBookmark = new PersonalBookmark(getBaseContext(), accessPointId);
        // Without a bookmark root or a stored common list, no HTML is generated and null is
        // returned.
        PersonalBookmarkItem bookmark = personalBookmark.getBookmark();
        if (null == bookmark) {
            return null;
        }

        List<QuickAccessItem> commonQuickAccess = personalBookmark.getCommonQuickAccessItems();
        if (commonQuickAccess == null) {
            // common QuickAccess リストがない場合はHTML作成しないまま
            SSBLog.d("not create HTML file.");
            return null;
        }

        // SmartOn items are enabled or disabled before the display list is built from this list.
        checkSmartOnIdItems(commonQuickAccess);

        List<QuickAccessItem> displayList = new ArrayList<>();

        // 共通クイックアクセスから表示要素の取得.
        displayList.addAll(getDisplayCommonQuickAccess(commonQuickAccess));

        // 個人ブックマークから表示要素の取得.
        if (SSGPolicyUtil.allowUseOfPersonalBookmark(getBaseContext())) {
            // Personal bookmark tiles are added only when policy allows personal bookmarks.
            // resetOrder then renumbers the combined list and writes the new positions back to
            // those bookmarks.
            displayList.addAll(getQuickAccess_fromBookmark(bookmark, false));
            resetOrder(displayList, personalBookmark);
        }

        // SSDアプリの有効状態に応じて表示要素を調整する.

        QuickAccessItem ssd = null;
        MenuApps menuApps = new MenuApps(getBaseContext());
        QuickAccessItem item;
        // Only the first SSD entry in the common list is used, both for the removal and for the
        // disabling below.
        for (Iterator<QuickAccessItem> iterator = commonQuickAccess.iterator(); iterator.hasNext(); ) {
            item = iterator.next();
            if (item.getApp() != null && item.getApp() == MenuApps.APP.SSD) {
                ssd = item;
                break;
            }
        }
        // This is the policy position for SSD: order minus one, -1 when there is no policy, or
        // null when the policy does not list SSD.
        Integer ssdDefaultOrder = getOrderByLabel(MenuApps.APP.SSD.toLabel());
        // If SSD is stored but the app is disabled, its tile is removed and the stored entry is
        // disabled. If SSD is not stored but the app is enabled and the policy gives a position, a
        // new tile is created.
        if (ssd != null && !menuApps.isEnabled(MenuApps.APP.SSD)) {
            displayList.remove(ssd);
            for (Iterator<QuickAccessItem> iterator = commonQuickAccess.iterator(); iterator.hasNext(); ) {
                item = iterator.next();
                if (item.getApp() != null && item.getApp() == MenuApps.APP.SSD) {
                    item.setEnable(false);
                    break;
                }
            }
        } else if (ssd == null && ssdDefaultOrder != null && menuApps.isEnabled(MenuApps.APP.SSD)) {
            // The new SSD tile takes displayList.size() as its order, so the sort below places it
            // after the existing tiles.
            QuickAccessItem ssdItem = new QuickAccessItem(MenuApps.APP.SSD, ssdDefaultOrder);
            ssdItem.setOrder(displayList.size());
            displayList.add(ssdItem);
            // The new tile is inserted into the common list right after DOWN_LOAD, at index 4,
            // which is the same place createCommonQuickAccess puts app entries.
            commonQuickAccess.add(DefaultItem.DOWN_LOAD.ordinal() + 1, ssdItem);
        }

        Collections.sort(displayList, QuickAccess.getOrderComparator());

        // クイックアクセス変更権限がある場合、変更ボタン追加
        if(SSGPolicyUtil.allowEditOfQuickAccess(getBaseContext())){
            // The edit tile is added after sorting and with an order past every other tile, so it
            // is always the last tile rendered.
            QuickAccessItem setting = new QuickAccessItem(DefaultItem.SETTING, null);
            setting.setOrder(displayList.size() + 1);
            displayList.add(setting);
        }

        // This maps a bookmark URL to an icon file name. It is used below to find
        // getFilesDir()/pbk/<id>/icon/<name>.png.
        Map<String, String> iconMap = FileUtil.getPersonalBookmarkIconMap(getBaseContext(), accessPointId);

        // HTML部品置き換え後の文字列リスト
        StringBuilder quickAccessHtmlList = new StringBuilder();
        for (QuickAccessItem quickAccessItem : displayList) {
            String launchUrl;
            // Tiles are rendered by the first source present: personal bookmark, then app, then
            // default item, then a policy initial item that has a URL. A bookmark ID whose
            // bookmark cannot be found is skipped.
            if (quickAccessItem.getPersonalBookmarkID() != null) {
                PersonalBookmarkItem bookmarkItem = personalBookmark.findBookmarkItem(quickAccessItem.getPersonalBookmarkID());
                if (bookmarkItem != null) {
                    String itemHtmlTmp = itemHtml.replace("@@title", escapeHtml(bookmarkItem.getTitle()));
                    String escapeUrl = TextUtils.htmlEncode(bookmarkItem.getURL());
                    itemHtmlTmp = itemHtmlTmp.replace("@@url", URLSTR_SCHEME + escapeUrl);
                    String localIconPath =  null;
                    File iconFile = null;
                    // The stored icon is used only when the map has the URL and the PNG exists.
                    // Otherwise the tile shows the default bookmark image.
                    if (iconMap.containsKey(bookmarkItem.getURL())) {
                        localIconPath = getFilesDir() + "/pbk/" + accessPointId + "/icon/" + iconMap.get(bookmarkItem.getURL()) + ".png";
                        iconFile = new File(localIconPath);
                    }
                    if (iconFile == null || !iconFile.exists()) {
                        itemHtmlTmp = itemHtmlTmp.replace("@@image", "../image/qa_default_bm.png");
                    } else {
                        itemHtmlTmp = itemHtmlTmp.replace("@@image", localIconPath);
                    }
                    // Bookmarks with a touch icon get the empty background class, and every other
                    // tile gets background_tile.
                    if (bookmarkItem.getHasTouchIcon()) {
                        itemHtmlTmp = itemHtmlTmp.replace("@@background", "background_tile_empty");
                    } else {
                        itemHtmlTmp = itemHtmlTmp.replace("@@background", "background_tile");
                    }
                    quickAccessHtmlList.append(itemHtmlTmp);
                }
            } else if (quickAccessItem.getApp() != null) {
                // An app without a launch URL gets an empty string, so its link is URLSTR_SCHEME
                // alone.
                String appUrlScheme = MenuApps.getApplicationUrl(getBaseContext(), quickAccessItem.getApp());
                launchUrl = appUrlScheme!= null ? appUrlScheme : "";
                String itemHtmlTmp = itemHtml.replace("@@title",
                        escapeHtml(TextUtils.htmlEncode(quickAccessItem.getApp().toApplicationName())));
                String replacedHtml;
                // Other apps get URLSTR_SCHEME in front of every @@url. For SSD, the first @@url
                // receives the raw launch URL, and any further occurrences are cleared.
                if (quickAccessItem.getApp() != MenuApps.APP.SSD) {
                    replacedHtml = itemHtmlTmp.replace("@@url", URLSTR_SCHEME + launchUrl);
                } else {
                    replacedHtml = itemHtmlTmp.replaceFirst("@@url", launchUrl);
                    replacedHtml = replacedHtml.replace("@@url", "");
                }
                replacedHtml = replacedHtml.replace("@@image", "../image/" + quickAccessItem.getApp().toImageFileName());
                replacedHtml = replacedHtml.replace("@@background", "background_tile");
                quickAccessHtmlList.append(replacedHtml);
            } else if (quickAccessItem.getDefaultItem() != null) {
                // Default items link straight to their own intent scheme, without the
                // URLSTR_SCHEME prefix.
                String itemHtmlTmp = itemHtml.replace("@@title",
                        escapeHtml(TextUtils.htmlEncode(getString(quickAccessItem.getDefaultItem().toStringResId()))));
                launchUrl = quickAccessItem.getDefaultItem().toScheme();
                launchUrl = (launchUrl == null) ? "" : launchUrl;
                itemHtmlTmp = itemHtmlTmp.replace("@@url", TextUtils.htmlEncode(launchUrl));
                itemHtmlTmp = itemHtmlTmp.replace("@@image", "../image/" + quickAccessItem.getDefaultItem().toImageFileName());
                itemHtmlTmp = itemHtmlTmp.replace("@@background", "background_tile");
                quickAccessHtmlList.append(itemHtmlTmp);
            } else if (quickAccessItem.getInitialItem() != null && quickAccessItem.getInitialItem().getURL() != null) {
                String itemHtmlTmp = itemHtml.replace("@@title",
                        escapeHtml(TextUtils.htmlEncode(quickAccessItem.getInitialItem().getLabel())));
                launchUrl = quickAccessItem.getInitialItem().getURL();
                itemHtmlTmp = itemHtmlTmp.replace("@@url", URLSTR_SCHEME + TextUtils.htmlEncode(launchUrl));
                itemHtmlTmp = itemHtmlTmp.replace("@@image", "../image/qa_default_bm.png");
                itemHtmlTmp = itemHtmlTmp.replace("@@background", "background_tile");
                quickAccessHtmlList.append(itemHtmlTmp);
            }
        }

        // If no tile produced markup, nothing is written and null is returned.
        if (quickAccessHtmlList.toString().isEmpty()) {
            return null;
        }

        // ブラウザの横幅、高さを取得する.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Without a WindowManager, the sizes needed for blank padding cannot be computed, so the
        // method gives up and returns null.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager == null) {
            return null;
        }
        Display webDisplay = windowManager.getDefaultDisplay();
        webDisplay.getMetrics(displayMetrics);

        // Raw pixels are divided by scaledDensity. For example, a width of 1080 at 2.625 gives
        // (int)411.
        int screenWidthPixels = (int) (displayMetrics.widthPixels / displayMetrics.scaledDensity);
        int screenHeightPixels = (int) (displayMetrics.heightPixels / displayMetrics.scaledDensity);

        String fileName;
        String orientation = getOrientationType(getBaseContext());

        // index.htmlファイルに内容を書き込み.
        String index;
        // 現在と反対の方向を生成.
        index = renderPage(quickAccessHtmlList.toString(),
                calcBlankItemCount(displayList.size(), screenHeightPixels),
                accessPointId,
                orientation.equals(TYPE_PORTRAIT)
                        ? accessPointId + "_landscape.html"
                        : accessPointId + "_portrait.html");
        // The file for the opposite orientation is written first. If that render fails, the
        // current orientation is not attempted.
        if (index == null) {
            return null;
        }

        // 現在の方向を生成.
        fileName = accessPointId + "_" + orientation + ".html";
        // The current orientation's page is rendered last, and its HTML is the value returned to
        // the caller.
        index = renderPage(quickAccessHtmlList.toString(),
                calcBlankItemCount(displayList.size(), screenWidthPixels),
                accessPointId,
                fileName);

        info = new QuickAccessHtmlInfo(index);
        // htmlFile is the current-orientation path computed before rendering. Its lastModified is
        // read now, after renderPage has written that file.
        info.setLastModified(htmlFile == null ? null : new Date(htmlFile.lastModified()));

        return info;
    }


    /**
     * @return initializeNewTabMenu 規約の初期化後のメニュー一覧
     */
    public List<QuickAccessItem> initialize() {
        // Returns null for a missing or unknown access point. Returns an empty list when the
        // new-tab page is BLANK. Otherwise returns the sorted display list rebuilt from saved
        // data.
        List<QuickAccessItem> newTabMenuViewItems = new ArrayList<>();

        // Both policy flags are read once at the start, and every branch below uses these same two
        // values.
        final boolean allowUsePbk = SSGPolicyUtil.allowUseOfPersonalBookmark(getBaseContext());
        final boolean allowEditQuickAccess = SSGPolicyUtil.allowEditOfQuickAccess(getBaseContext());

        if (accessPointId == null || accessPointId.isEmpty()) {
            return null;
        }

        if (!mAccessPointSharedPreferences.existsAccessPoint(accessPointId)) {
            SSBLog.d("AccessPoint is not exists.(%s)", accessPointId);
            return null;
        }

        SSBLog.d();

        // ファイルがあれば削除.
        deleteHtml(accessPointId);
        PersonalBookmark personalBookmark = new PersonalBookmark(getBaseContext(), accessPointId);

        // 新しいタブで表示するページが空白の場合
        // ブックマーク個人と接続先共通のクイックアクセスデータをすべて削除する.
        if (newTabStartPageType == StartPageType.BLANK) {
            // With a blank new-tab page, the common list is cleared and every bookmark's
            // quick-access data is removed, and the result is saved. No items are returned.
            if (personalBookmark.getCommonQuickAccessItems() != null) {
                personalBookmark.setCommonQuickAccessItems(null);
            }
            // This walks the whole bookmark tree recursively, and updateBookmarkData then saves
            // the cleared state.
            removeQuickAccessData_fromPersonalBookmark(personalBookmark.getBookmark());
            personalBookmark.updateBookmarkData();

        } else {

            // When editing is not allowed, user placements on personal bookmarks are removed, so
            // only the common items remain.
            if (!allowEditQuickAccess) {
                // クイックアクセス変更が不許可の場合.
                // 個人ブックマークのクイックアクセスデータを削除する.
                removeQuickAccessData_fromPersonalBookmark(personalBookmark.getBookmark());
            }

            List<QuickAccessItem> newTabMenuDisplay;
            List<QuickAccessItem> newTabMenuData;

            // 現在、表示可能なクイックアクセスデータを取得する.

            // 「１．クイックアクセスに表示する数」
            newTabMenuDisplay = getDisplayCommonQuickAccess(personalBookmark.getCommonQuickAccessItems());

            if (allowEditQuickAccess) {
                // クイックアクセス変更を許可する場合.

                // 個人ブックマークからの取得.
                List<QuickAccessItem> listTmp = getQuickAccess_fromBookmark(
                        personalBookmark.getBookmark(), false);

                newTabMenuDisplay.addAll(listTmp);
            }

            // 個人ブックマークの表示順のリストアップと再設定.
            resetOrder(newTabMenuDisplay, personalBookmark);

            // 保存されているクイックアクセスデータがない場合はデフォルトのクイックアクセスデータを作成.
            List<QuickAccessItem> quickAccessItems;
            // An empty or missing common list is replaced by the defaults from
            // createCommonQuickAccess before any enabling rules run.
            quickAccessItems = personalBookmark.getCommonQuickAccessItems();
            if (null == quickAccessItems || quickAccessItems.isEmpty()) {
                quickAccessItems = createCommonQuickAccess(getBaseContext());
                personalBookmark.setCommonQuickAccessItems(quickAccessItems);
            }

            // 一覧の中からIDだけを元に個人ブックマークを識別し、有効無効を設定.
            QuickAccessItem pbkItem = findQuickAccess(quickAccessItems, DefaultItem.PERSONAL_BOOKMARK.getId());
            // When personal bookmarks are not allowed, the PERSONAL_BOOKMARK tile is disabled and
            // the quick-access flags are stripped from every bookmark.
            if (!allowUsePbk && pbkItem != null) {
                pbkItem.setEnable(false);
                removeQuickAccessData_fromPersonalBookmark(personalBookmark.getBookmark());
            }
            MenuApps menuApps = new MenuApps(getBaseContext());
            // Every app entry whose app is not enabled in MenuApps is disabled. Entries that are
            // already enabled are left as they are rather than re-enabled here.
            for (QuickAccessItem quickAccessItem : quickAccessItems) {
                if (quickAccessItem.getApp() != null && !menuApps.isEnabled(quickAccessItem.getApp())) {
                    quickAccessItem.setEnable(false);
                }
            }
            // The order here matters: SmartOn items are adjusted, then missing policy URL items
            // are appended with order -1, then default orders are assigned, and finally everything
            // is saved once.
            checkSmartOnIdItems(quickAccessItems);

            //クイックアクセス初期値追加
            addMissingInitialItems(personalBookmark);
            // 自由カスタマイズ用項目のデフォルト表示順序設定
            assignDefaultOrders(personalBookmark);

            // After the save, the list is read back and filtered again, so the returned items
            // reflect the persisted state.
            personalBookmark.updateBookmarkData();

            // 「１．クイックアクセスに表示する数」を取得する.
            newTabMenuData = getDisplayCommonQuickAccess(personalBookmark.getCommonQuickAccessItems());

            // 個人ブックマークからの取得.
            newTabMenuData.addAll(getQuickAccess_fromBookmark(personalBookmark.getBookmark(), false));

            // 保存されていた表示順で設定.
            Collections.sort(newTabMenuData, getOrderComparator());

            // The result is sorted by display order, and it includes both common and personal
            // bookmark items.
            newTabMenuViewItems = newTabMenuData;
        }

        return newTabMenuViewItems;
    }

    /** NewTabMenu初期化用のリスト作成
     *
     * SSGでの制御対象となる要素分のリストを生成
     *
     * @return NewTabMenuの要素リスト
     */
    public static List<QuickAccessItem> createCommonQuickAccess(Context context) {
        // The list is built from the six DefaultItem values other than SETTING, with MenuApps
        // entries inserted after DOWN_LOAD. Each entry's order and default order both equal its
        // final index.
        SSBLog.d();

        // 表示順は、リスト追加時点の位置を使用
        List<QuickAccessItem> commonQuickAccess = new ArrayList<>();

        // Counts from 0 in the final loop, so order and default order end up as 0 through n-1.
        int order = 0;
        for (DefaultItem item : DefaultItem.values()) {
            if (DefaultItem.SETTING != item) {
                commonQuickAccess.add(new QuickAccessItem(item, -1));
            }
        }
        MenuApps menuApps = new MenuApps(context);
        if (menuApps.hasEntries()) {
            int pos = DefaultItem.DOWN_LOAD.ordinal();
            for (MenuApps.APP app : menuApps.getApplications()) {
                QuickAccessItem item = new QuickAccessItem(app, -1);
                // pos starts at DOWN_LOAD's index (3). The first app goes to index 4 and each
                // later app goes after the previous one. For example, with apps A and B: HOME,
                // COMMON_BOOKMARK, PERSONAL_BOOKMARK, DOWN_LOAD, A, B, SMART_ON_ID, SMART_ON_CODE.
                commonQuickAccess.add(pos + 1, item);
                pos++;
            }
        }

        for (QuickAccessItem item : commonQuickAccess) {
            item.setOrder(order);
            item.setDefaultOrder(order);
            order++;
        }

        return commonQuickAccess;
    }

    /**
     * 有効かつ表示順が設定されたクイックアクセスの表示要素を返す.
     *
     * @param commonQuickAccessItems : 保持している共通クイックアクセス要素リスト
     * @return 表示要素リスト
     */
    @VisibleForTesting
    public static List<QuickAccessItem> getDisplayCommonQuickAccess(List<QuickAccessItem> commonQuickAccessItems) {
        // Keeps the input order and never returns null. A null input gives an empty list.
        List<QuickAccessItem> displayItems = new ArrayList<>();
        if (commonQuickAccessItems == null) {
            return displayItems;
        }

        for (QuickAccessItem quickAccessItem : commonQuickAccessItems) {

            // 有効無効.
            if (!quickAccessItem.isEnable()) {
                continue;
            }

            // 表示リストに追加.
            if (quickAccessItem.getOrder() != -1) {
                // Only order -1 is excluded, so items given other negative orders, such as the -2
                // used in checkSmartOnIdItems, are still displayed.
                displayItems.add(quickAccessItem);
            }
        }

        return displayItems;
    }

    /** クイックアクセス要素の表示名を取得する.
     *
     * @param context context
     * @param item クイックアクセス要素
     * @return 表示名
     */
    public static String getName(Context context, QuickAccessItem item) {
        // The name comes from the first source present: default item string resource, bookmark
        // title, app name, initial item label, then header text. If none is present, the result is
        // "".
        if (item.getDefaultItem() != null) {
            return context.getString(item.getDefaultItem().toStringResId());
        }
        if (item.getPersonalBookmarkID() != null) {
            return item.getTitle();
        }
        if (item.getApp() != null) {
            return item.getApp().toApplicationName();
        }
        if (item.getInitialItem() != null) {
            return item.getInitialItem().getLabel();
        }
        if (item.isHeader()) {
            return item.getHeader();
        }
        return "";
    }

    /** 個人ブックマークからQuickAccessデータを取得
     *
     * @param item 登録されている個人ブックマークItem
     * @param getSelectable 個人ブックマーク登録選択に使用のため表示非対象も取得するか 取得する場合はtrue
     * @return QuickAccessItemリスト
     */
    @VisibleForTesting
    public static List<QuickAccessItem> getQuickAccess_fromBookmark(PersonalBookmarkItem item, boolean getSelectable) {
        // Each bookmark becomes an ID-only item carrying its title and its stored quick-access
        // order. The list follows the depth-first tree order.
        List<QuickAccessItem> quickAccessItemList = new ArrayList<>();

        if (null == item) {
            return quickAccessItemList;
        }

        List<PersonalBookmarkItem> itemList = getQuickAccessItemBookmarkData(item, getSelectable);

        if (itemList.isEmpty()) {
            return quickAccessItemList;
        }

        for (PersonalBookmarkItem bookmarkItem : itemList) {

            QuickAccessItem quickAccessItem = new QuickAccessItem(bookmarkItem.getId());
            quickAccessItem.setTitle(bookmarkItem.getTitle());
            quickAccessItem.setOrder(bookmarkItem.getQuickAccessOrder());
            quickAccessItemList.add(quickAccessItem);
        }

        return quickAccessItemList;
    }

    /**
     * 登録されている個人ブックマークItemからクイックアクセス表示可能なItem取得
     * @param item 登録されているブックマークItem
     * @param getSelectable 個人ブックマーク登録選択に使用のため表示非対象も取得するか 取得する場合はtrue
     * @return 表示可能なブックマークItem
     */
    @VisibleForTesting
    public static List<PersonalBookmarkItem> getQuickAccessItemBookmarkData(PersonalBookmarkItem item, boolean getSelectable) {

        List<PersonalBookmarkItem> personalBookmarkItemList = new ArrayList<>();

        // Only leaves are collected. A non-folder is included when getSelectable is true or when
        // it is flagged for quick access, and folders themselves are never returned.
        if (!item.isFolder()) {
            if (getSelectable || item.getDisplayAtQuickAccess()) {
                personalBookmarkItemList.add(item);
            }
        }

        // Recurses into every child, so nested bookmarks keep their depth-first order. For
        // example, [F1:[a,b], c] gives a, b, c.
        if (item.isFolder() && item.getItems() != null && !item.getItems().isEmpty()) {
            for (PersonalBookmarkItem personalBookmarkItem: item.getItems()) {
                List<PersonalBookmarkItem> itemList = getQuickAccessItemBookmarkData(personalBookmarkItem, getSelectable);
                if (!itemList.isEmpty()) {
                    personalBookmarkItemList.addAll(itemList);
                }
            }
        }

        return personalBookmarkItemList;
    }

    /** 初期表示のするクイックアクセスを方針から取得する
     *
     * @param context AP起動後のContext
     * @return 方針の順に並んだQuickAccessList
     */
    public static List<QuickAccessItem> getQuickAccessOfPolicy(Context context) {

        // Returns null when the context is null or no policy is available. Otherwise it returns
        // one item for each policy entry, in policy order.
        if (context == null) {
            return null;
        }

        List<QuickAccessInitialItem> initialItems = null;

        // The policy is read only when the application object is Application_SSB and its connected
        // access point has data. In every other case, initialItems stays null and null is
        // returned.
        if (context.getApplicationContext() instanceof Application_SSB) {
            AccessPoint accessPoint = ((Application_SSB) context.getApplicationContext()).getConnectedAccessPoint();
            if (accessPoint == null) {
                return null;
            }
            if (accessPoint.getData() != null) initialItems = SSGPolicyUtil.getQuickAccessInitials(context);
        }

        if (initialItems == null) {
            return null;
        }

        List<QuickAccessItem> initials = new ArrayList<>();

        QuickAccessItem initialItem;

        for (QuickAccessInitialItem item : initialItems) {
            DefaultItem defaultItem = item.getDefaultItem();
            if (defaultItem != null) {
                initialItem = new QuickAccessItem(defaultItem, item.getOrder());
            } else {
                // An entry that is not a default item is tried as an app by its label. If it is
                // neither, it becomes a plain initial-item entry.
                MenuApps.APP app = MenuApps.getAppFromLabel(item.getLabel());
                if (app != null) {
                    initialItem = new QuickAccessItem(app, item.getOrder());
                } else {
                    initialItem = new QuickAccessItem(item);
                }
            }
            initials.add(initialItem);
        }

        return initials;
    }

    /**
     * QuickAccessItemList リセット.
     *
     * @param quickAccessItemList : QuickAccessItemリスト
     * @return 表示順未設定の要素に表示順を割り当てた場合はtrueを返す
     */
    @VisibleForTesting
    static public boolean resetOrder(List<QuickAccessItem> quickAccessItemList, PersonalBookmark personalBookmark) {

        // Sorts first so that non-negative orders can be compacted in sequence. Negative orders
        // sort ahead of these and are skipped in the first pass.
        Collections.sort(quickAccessItemList, getOrderComparator());

        int orderCnt = 0;
        PersonalBookmarkItem bookmarkItemTmp;
        boolean isReSort = false;  // リストの整合性を取り直したか

        for (QuickAccessItem quickAccessItem : quickAccessItemList) {

            // This compacts the positions. For example, orders -1, 0, 3, 5 become 0, 1, 2 for the
            // non-negative items, and orderCnt ends at 3.
            if (quickAccessItem.getOrder() > -1) {
                if (quickAccessItem.getOrder() != orderCnt) {
                    quickAccessItem.setOrder(orderCnt);

                    // Bookmark-backed items also write their new position back to the matching
                    // PersonalBookmarkItem, so the order survives the next save.
                    if (null != quickAccessItem.getPersonalBookmarkID()) {
                        bookmarkItemTmp = personalBookmark.findBookmarkItem(quickAccessItem.getPersonalBookmarkID());
                        bookmarkItemTmp.setQuickAccessOrder(orderCnt);
                    }
                }
                orderCnt++;
            }
        }

        // Each negative order is given the next free slot after the ordered items, in the current
        // list order. This pass is the only way the method returns true.
        for (QuickAccessItem quickAccessItem : quickAccessItemList) {
            if (quickAccessItem.getOrder() < 0) {
                quickAccessItem.setOrder(orderCnt);

                if (null != quickAccessItem.getPersonalBookmarkID()) {
                    bookmarkItemTmp = personalBookmark.findBookmarkItem(quickAccessItem.getPersonalBookmarkID());
                    bookmarkItemTmp.setQuickAccessOrder(orderCnt);
                }
                orderCnt++;
                isReSort = true;
            }
        }

        // Sorts again so the list order matches the new numbers.
        Collections.sort(quickAccessItemList, getOrderComparator());

        return isReSort;
    }

    /** SmartOn関連項目の有効制御.
     *
     * @param list コモンクイックアクセスリスト.
     *
     * @return 変化があった場合はtrue
     */
    @VisibleForTesting
    public boolean checkSmartOnIdItems(List<QuickAccessItem> list) {

        // The method returns true when it disabled an item or inserted a new one. Enabling an item
        // that is already present does not set it.
        boolean hasChanged = false;
        int port = mCommonSharedPreferences.getMarsPort();
        boolean isConnected = mMarsPreferences.isConnected();
        final boolean exists = MarsPreferences.getPassEntries().size() != 0;
        // 「Mars起動設定済」+「ID/Passが登録済み」

        QuickAccessItem smartOnIdItem = findQuickAccess(list, DefaultItem.SMART_ON_ID.getId());
        QuickAccessItem smartOnCodeItem = findQuickAccess(list, DefaultItem.SMART_ON_CODE.getId());

        // Without a valid port and a connection, both SmartOn items are disabled and no new items
        // are inserted.
        if (port <= 0
                || !isConnected) {
            // 「Mars起動設定済」の条件を満たしていない場合、常に非表示
            if (smartOnIdItem != null) {
                smartOnIdItem.setEnable(false);
                hasChanged = true;
            }
            if (smartOnCodeItem != null) {
                smartOnCodeItem.setEnable(false);
                hasChanged = true;
            }

            return hasChanged;
        }

        // When connected and credential entries exist, SMART_ON_ID is enabled, or inserted if it
        // is missing. When no entries exist, an existing SMART_ON_ID item is disabled.
        if (!exists && null != smartOnIdItem) {
            // 「有効なID/ Passが存在しない」の場合は非表示
            smartOnIdItem.setEnable(false);
            hasChanged = true;
        } else if (exists) {
            // 「有効なID/ Passが設定済」の場合は登録されている場所に表示
            if (smartOnIdItem != null) {
                smartOnIdItem.setEnable(true);
            } else {
                DefaultItem item = DefaultItem.SMART_ON_ID;
                Integer defaultOrder = getOrderByLabel(item.getDefaultLabel());
                if (defaultOrder != null) {
                    // When there is no policy, the position falls back to the item's numeric id: 4
                    // for SMART_ON_ID and 5 for SMART_ON_CODE.
                    if (defaultOrder == -1) {
                        defaultOrder = DefaultItem.idOf(item);
                    }
                    QuickAccessItem newItem = new QuickAccessItem(item, defaultOrder);
                    // Order -2 is not -1, so getDisplayCommonQuickAccess keeps the item, and
                    // resetOrder's second pass moves it to the end.
                    newItem.setOrder(-2);
                    // List.add throws IndexOutOfBoundsException if this index is larger than the
                    // list's current size.
                    list.add(defaultOrder.intValue(), newItem);
                    hasChanged = true;
                }
            }
        }

        // Once connected, SMART_ON_CODE is enabled or inserted whether or not credential entries
        // exist.
        if (smartOnCodeItem != null) {
            smartOnCodeItem.setEnable(true);
        } else {
            DefaultItem item = DefaultItem.SMART_ON_CODE;
            Integer defaultOrder = getOrderByLabel(item.getDefaultLabel());
            if (defaultOrder != null) {
                if (defaultOrder == -1) {
                    defaultOrder = DefaultItem.idOf(item);
                }
                QuickAccessItem newItem = new QuickAccessItem(item, defaultOrder);
                newItem.setOrder(-2);
                list.add(defaultOrder.intValue(), newItem);
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    /** 指定のアプリがリストに含まれるか.
     *
     * @param list クイックアクセスリスト
     * @param app アプリ
     * @return 含まれる場合はtrue
     */
    @VisibleForTesting
    public boolean existsApplication(List<QuickAccessItem> list, MenuApps.APP app) {
        if (list == null) {
            return false;
        }
        for (QuickAccessItem item : list) {
            // Each entry's equals is called with the APP value itself, so the result depends on
            // how QuickAccessItem.equals treats an APP argument.
            if (item.equals(app)) {
                return true;
            }
        }
        return false;
    }

    /** 長押し押下を許可するか否かの制御
     *
     * @param url URLまたはスキーム
     *
     * @return 長押し押下時の処理を行わない場合はfalse
     */
    public static boolean isValidLongClick(String url) {
        if (specialSchemes.contains(url)) {
            return false;
        }

        if (url.startsWith("file://")) {
            return false;
        }

        for (String scheme : specialSchemes) {
            if (scheme != null && url.startsWith(scheme)) {
                return false;
            }
        }

        return true;
    }

    /**
     * NewTabMenuItemの比較による昇順ソッター取得.
     *
     * @return 比較関数
     */
    @NonNull
    public static Comparator<QuickAccessItem> getOrderComparator() {
        // Sorts ascending by order and treats equal orders as equal. Because Collections.sort is
        // stable, items with the same order keep their input order.
        return new Comparator<QuickAccessItem>() {
            @Override
            public int compare(QuickAccessItem lhs, QuickAccessItem rhs) {
                int lOrder = lhs.getOrder();
                int rOrder = rhs.getOrder();
                if (lOrder > rOrder) {
                    return 1;
                } else if (lOrder == rOrder) {
                    return 0;
                } else {
                    return -1;
                }
            }
        };
    }

    /**
     * IDを元にクイックアクセスの要素を検索.
     *
     * @param items 検索対象の一覧
     * @param obj   IDもしくはNewTabMenu要素、そのIDを持つ要素を返す
     *
     * @return 引数のIDと一致するもの
     */
    @VisibleForTesting
    public static QuickAccessItem findQuickAccess(List<QuickAccessItem> items, Object obj) {

        Object targetId = obj;

        // A QuickAccessItem argument is reduced to a key, taken from the first of these present:
        // default-item id string, bookmark ID, app. Any other argument is used as the key
        // directly.
        if (obj instanceof QuickAccessItem) {
            QuickAccessItem item = (QuickAccessItem) obj;
            if (item.getDefaultItem() != null) {
                targetId = item.getDefaultItem().getId();
            } else if (item.getPersonalBookmarkID() != null) {
                targetId = item.getPersonalBookmarkID();
            } else if (item.getApp() != null) {
                targetId = item.getApp();
            }
        }
        if (items != null) {
            for (QuickAccessItem current : items) {
                // The match depends on each entry's equals accepting the key's type, whether that
                // is a String id, an APP or an initial item.
                if (current.equals(targetId)) {
                    return current;
                }
            }
        }

        return null;
    }

    public static DefaultItem getDefaultItemFromScheme(String scheme) {
        if (scheme.startsWith(DefaultItem.HOME.toScheme())) {
            return DefaultItem.HOME;
        }

        if (scheme.startsWith(DefaultItem.COMMON_BOOKMARK.toScheme())) {
            return DefaultItem.COMMON_BOOKMARK;
        }

        if (scheme.startsWith(DefaultItem.PERSONAL_BOOKMARK.toScheme())) {
            return DefaultItem.PERSONAL_BOOKMARK;
        }

        if (scheme.startsWith(DefaultItem.DOWN_LOAD.toScheme())) {
            return DefaultItem.DOWN_LOAD;
        }

        if (scheme.startsWith(DefaultItem.SMART_ON_ID.toScheme())) {
            return DefaultItem.SMART_ON_ID;
        }

        if (scheme.startsWith(DefaultItem.SMART_ON_CODE.toScheme())) {
            return DefaultItem.SMART_ON_CODE;
        }

        if (scheme.startsWith(DefaultItem.SETTING.toScheme())) {
            return DefaultItem.SETTING;
        }

        return null;
    }

    /** 選択可能なクイックアクセス一覧を取得する.
     *
     * @return デフォルト表示順に並んだ共通クイックアクセスと個人ブックマークのクイックアクセス
     */
    public List<QuickAccessItem> getSelectableQuickAccessList() {
        // Never returns null. Missing data gives an empty list.
        SSBLog.d();

        List<QuickAccessItem> quickAccessItems = new ArrayList<>();

        if (accessPointId == null || accessPointId.isEmpty()) {
            return quickAccessItems;
        }

        if (!mAccessPointSharedPreferences.existsAccessPoint(accessPointId)) {
            SSBLog.d("AccessPoint is not exists.(%s)", accessPointId);
            return quickAccessItems;
        }

        PersonalBookmark personalBookmark = new PersonalBookmark(getBaseContext(), accessPointId);

        List<QuickAccessItem> commonQuickAccessItems = personalBookmark.getCommonQuickAccessItems();
        if (commonQuickAccessItems == null || commonQuickAccessItems.isEmpty()) {
            return quickAccessItems;
        }

        quickAccessItems.addAll(personalBookmark.getCommonQuickAccessItems());
        // The common items are sorted by defaultOrder rather than by display order, so the
        // selectable list shows the original default sequence.
        Collections.sort(quickAccessItems, new Comparator<QuickAccessItem>() {
            @Override
            public int compare(QuickAccessItem lhs, QuickAccessItem rhs) {
                int lOrder = lhs.getDefaultOrder();
                int rOrder = rhs.getDefaultOrder();
                if (lOrder > rOrder) {
                    return 1;
                } else {
                    if (lOrder == rOrder) {
                        return 0;
                    }

                    return -1;
                }
            }
        });

        // The header is added only when at least one bookmark exists. getSelectable is true here,
        // so bookmarks not currently flagged for quick access are also listed.
        if (SSGPolicyUtil.allowUseOfPersonalBookmark(getBaseContext())) {
            List<QuickAccessItem> quickAccessFromBookmark = getQuickAccess_fromBookmark(personalBookmark.getBookmark(), true);
            if (quickAccessFromBookmark.size() > 0) {
                QuickAccessItem header = QuickAccessItem.ofHeader(
                        getBaseContext().getString(R.string.personalBookmark));
                quickAccessItems.add(header);
            }
            quickAccessItems.addAll(quickAccessFromBookmark);
        }

        return quickAccessItems;
    }

    /**
     * Returns the enabled common items plus, when the policy allows it, the flagged bookmarks. The
     * list is sorted by display order only when canDisplayPB is true.
     */
    public List<QuickAccessItem> getQuickAccessList(boolean canDisplayPB) {
        SSBLog.d();

        List<QuickAccessItem> quickAccessItems = new ArrayList<>();

        if (accessPointId == null || accessPointId.isEmpty()) {
            return quickAccessItems;
        }

        if (!mAccessPointSharedPreferences.existsAccessPoint(accessPointId)) {
            SSBLog.d("AccessPoint is not exists.(%s)", accessPointId);
            return quickAccessItems;
        }

        PersonalBookmark personalBookmark = new PersonalBookmark(getBaseContext(), accessPointId);

        // 共通クイックアクセスから表示要素の取得.
        quickAccessItems.addAll(getDisplayCommonQuickAccess(personalBookmark.getCommonQuickAccessItems()));

        // 個人ブックマークから表示要素の取得.
        if (SSGPolicyUtil.allowUseOfPersonalBookmark(getBaseContext())) {
            quickAccessItems.addAll(getQuickAccess_fromBookmark(personalBookmark.getBookmark(), false));
        }

        if (canDisplayPB) {
            // 共通クイックアクセス + 通常個人ブックマーク配置のソート.
            Collections.sort(quickAccessItems, QuickAccess.getOrderComparator());
        }

        return quickAccessItems;
    }

    /** 規約のページ表示方針取得(ページタイプ：NewTab)
     */
    public StartPageType getStartPageTYpe_atNewTab() {
        return newTabStartPageType;
    }

    /** 規約のページ表示方針取得(ページタイプ：Login)
     */
    public StartPageType getStartPageType_atLogin() {
        return loginStartPageType;
    }

    /**
     * Returns the policy order minus one for the first label-only entry whose label matches. It
     * returns null when a policy exists but has no match, and -1 when there is no policy. For
     * example, an order of 3 gives 2.
     */
    public final Integer getOrderByLabel(String label) {
        if (initialItems != null) {
            for (QuickAccessInitialItem initialItem : initialItems) {
                // Entries with a URL are skipped, so only default-item and app labels can match
                // here.
                if ((label != null && initialItem.getURL() == null) && initialItem.getLabel().equals(label)) {
                    return initialItem.getOrder() - 1;
                }
            }

            return null;
        } else {
            return -1;  // 方針が無い場合
        }
    }

    /**
     * 個人ブックマークのデータからクイックアクセスデータを削除する
     *
     * @param item 削除対象のPersonalBookmarkItem
     * @return 変化があった場合はtrue
     * @see PersonalBookmarkItem#removeQuickAccessData()
     */
    @VisibleForTesting
    public boolean removeQuickAccessData_fromPersonalBookmark(PersonalBookmarkItem item) {
        // Returns true if any leaf in the tree reported removed data. Folders are only descended
        // into, and their own removeQuickAccessData is never called.
        boolean isChanged = false;

        if (null == item) {
            return false;
        } else {

            if (!item.isFolder()) {
                if (item.removeQuickAccessData()) {
                    isChanged = true;
                }
            }

            if (item.getItems() != null && item.getItems().size() > 0) {
                for (PersonalBookmarkItem itemTmp : item.getItems()) {
                    if (removeQuickAccessData_fromPersonalBookmark(itemTmp)) {
                        isChanged = true;
                    }
                }
            }
        }
        return isChanged;
    }

    /**
     * Only policy entries that have a URL are considered. Each one missing from the stored common
     * list is appended with order -1, so it stays hidden until it is given a position.
     */
    public final void addMissingInitialItems(PersonalBookmark bookmark) {
        if (initialItems != null) {
            List<QuickAccessItem> commonQuickAccessItems = bookmark.getCommonQuickAccessItems();

            for (QuickAccessInitialItem initialItem : initialItems) {
                QuickAccessItem quickAccessItm;

                if (initialItem.getURL() == null) {
                    continue;
                }

                boolean isExist = false;

                // The getCommonQuickAccessItems list must be non-null here. initialize makes sure
                // of this before calling.
                for (QuickAccessItem commonQuickAccessItem : commonQuickAccessItems) {
                    if (commonQuickAccessItem.equals(initialItem)) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    quickAccessItm = new QuickAccessItem(initialItem);
                    quickAccessItm.setOrder(-1);
                    commonQuickAccessItems.add(quickAccessItm);
                }
            }
        }
    }

    // 共通クイックアクセスのデフォルト表示順序を振り直す
    public final void assignDefaultOrders(PersonalBookmark bookmark) {

        // With no policy, only missing (null or -1) default orders are filled, each with the
        // item's list index. Existing default orders are kept even if they collide.
        if (initialItems == null) {
            List<QuickAccessItem> quickAccessItems = bookmark.getCommonQuickAccessItems();

            int defaultOrder = 0;

            for (QuickAccessItem item : quickAccessItems) {
                if (item.getDefaultOrder() == null || item.getDefaultOrder() == -1) {
                    item.setDefaultOrder(defaultOrder);
                }
                defaultOrder++;
            }
        } else {
            List<QuickAccessItem> quickAccessItms = bookmark.getCommonQuickAccessItems();
            // With a policy, the items are sorted by default order with nulls first, then
            // renumbered 0..n-1. For example, default orders null, 5, 2 become 0, 1, 2 in the
            // order null, 2, 5.
            Collections.sort(quickAccessItms, new Comparator<QuickAccessItem>() {
                @Override
                public int compare(QuickAccessItem lhs, QuickAccessItem rhs) {
                    if (lhs.getDefaultOrder() == null) {
                        return -1;
                    }
                    if (rhs.getDefaultOrder() == null) {
                        return 1;
                    }
                    if (lhs.getDefaultOrder() > rhs.getDefaultOrder()) {
                        return 1;
                    }
                    if (lhs.getDefaultOrder().equals(rhs.getDefaultOrder())) {
                        return 0;
                    }
                    return -1;
                }
            });

            int defaultOrder = 0;
            for (QuickAccessItem item : quickAccessItms) {
                item.setDefaultOrder(defaultOrder);
                defaultOrder++;
            }
        }
    }
}
