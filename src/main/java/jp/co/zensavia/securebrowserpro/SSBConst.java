/*
 * Holds the app-wide constants that screens use to talk to each other: string keys for Intent
 * extras and Fragment arguments, request codes for startActivityForResult, custom result codes
 * returned through setResult, and loader IDs. The bookmark activities read
 * ARG_KEY_VISIBLE_QA_SWITCH and ARG_KEY_ACCESS_POINT_UID from their launching Intent. They answer
 * RESULT_LOGOUT on logout and pass RESULT_DONE or RESULT_SHOW_DOWNLOAD up to their caller. Every
 * member is static final, so the class keeps no state.
 */
package jp.co.zensavia.securebrowserpro;

public class SSBConst {

    /**
     * Each key is the fully qualified class name plus a suffix, for example
     * jp.co.zensavia.securebrowserpro.SSBConst.extra_url. The prefix keeps these extras apart from
     * keys that other code puts in the same Intent. Changing a suffix breaks any sender or
     * receiver that still uses the old string.
     */
    public static final String EXTRA_URL = SSBConst.class.getName() + ".extra_url";
    public static final String EXTRA_NEW_TAB = SSBConst.class.getName() + ".extra_openNewTab";
    public static final String EXTRA_IS_SUB_CODE = SSBConst.class.getName() + ".extra_isSubCodeData";
    public static final String EXTRA_PERSONAL_BOOKMARK = SSBConst.class.getName() + ".extra_personalBookmark";
    public static final String EXTRA_LOCATION_ID = SSBConst.class.getName() + ".extra_locationID";
    public static final String EXTRA_REFRESH_QUICK_ACCESS = SSBConst.class.getName() + ".extra_quickAccessRefresh";
    public static final String EXTRA_BROWSER_MENU_IS_ERROR = SSBConst.class.getName() + ".extra_browserMenuIsError";
    public static final String EXTRA_SELECTED_THUMBNAIL_ID = SSBConst.class.getName() + ".extra_selectedThumbnailID";
    public static final String EXTRA_THUMBNAIL_REMOVE_IDS = SSBConst.class.getName() + ".extra_thumbnailRemoveIDs";
    public static final String EXTRA_THUMBNAIL_START_POS = SSBConst.class.getName() + ".extra_thumbnailStartPos";

    /**
     * Argument keys use the same prefix. Activity_AddBookmark and Activity_EditBookmark copy
     * ARG_KEY_ACCESS_POINT_UID into their fragment's arguments, and Activity_Bookmark reads an
     * AccessPoint parcelable under ARG_KEY_ACCESS_POINT.
     */
    public static final String ARG_KEY_ACCESS_POINT = SSBConst.class.getName() + ".connectingAP";
    public static final String ARG_KEY_ACCESS_POINT_UID = SSBConst.class.getName() + ".connectionAPUid";
    public static final String ARG_KEY_VISIBLE_QA_SWITCH = SSBConst.class.getName() + ".visibleQaSwitch";

    /**
     * These are the action and extras for an Intent asking to check logout.
     * CHECK_LOGOUT_EXTRA_REASON carries an int such as CHECK_LOGOUT_EXTRA_REASON_NEW_POLICY.
     */
    public static final String CHECK_LOGOUT_INTENT_ACTION = SSBConst.class.getName() + ".action_check_logout";
    public static final String CHECK_LOGOUT_EXTRA_REASON = SSBConst.class.getName() + ".extra_reason";
    public static final String CHECK_LOGOUT_EXTRA_NEW_POLICY = SSBConst.class.getName() + ".extra_new_policy";

    public static final int CHECK_LOGOUT_EXTRA_REASON_NEW_POLICY = 1;

    /**
     * Request codes run from 1 to 29 with no gaps or repeats, so onActivityResult can tell callers
     * apart. A new code needs an unused value, otherwise two screens' results would reach the same
     * branch, such as the REQUEST_CODE_PERSONAL_BOOKMARK check in Activity_Bookmark.
     */
    public static final int REQUEST_CODE_MENU = 1;
    public static final int REQUEST_CODE_SETTING = 2;
    public static final int REQUEST_CODE_BOOKMARK = 3;       // ブックマーク呼び出し
    public static final int REQUEST_CODE_PERSONAL_BOOKMARK = 4;  // 個人用ブックマーク呼び出し
    public static final int REQUEST_CODE_EDIT_BOOKMARK = 5;  // 個人用ブックマークの編集
    public static final int REQUEST_CODE_ADD_FOLDER = 6;  // 個人用ブックマークのフォルダ追加
    public static final int REQUEST_CODE_EDIT_FOLDER = 7;  // 個人用ブックマークのフォルダ編集
    public static final int REQUEST_CODE_THUMBNAIL = 8;  // サムネイルビューア呼び出し
    public static final int REQUEST_CODE_CONTEXT_MENU = 9;  // コンテキストメニュー呼び出し
    public static final int REQUEST_CODE_VIEW_PICSEL = 10;        // 画像ファイルビューア呼び出し
    public static final int REQUEST_CODE_VIEW_DOCUWORKS = 11;     // DocuWorks呼び出し
    public static final int REQUEST_CODE_DOWNLOAD = 12;     // ダウンロード呼び出し
    public static final int REQUEST_CODE_DOWNLOAD_MENU = 13; // ダウンロードメニュー呼び出し
    public static final int REQUEST_CODE_DIALOG_EXTRACTION = 14;     // ファイル解凍ダイアログ呼び出し
    public static final int REQUEST_CODE_DIALOG_INPUT_PASSWORD = 15; // パスワード入力ダイアログ呼び出し
    public static final int REQUEST_CODE_QA_CUSTOM = 16;     // クイックアクセスカスタマイズ呼び出し
    public static final int REQUEST_CODE_QA_MENU = 17;     // クイックアクセスメニュー呼び出し
    public static final int REQUEST_CODE_QA_RESET_ORDER_CONF = 18;     // クイックアクセス順序リセット確認アラート呼び出し
    public static final int REQUEST_CODE_BROWSER_HISTORY = 19;       // ブラウザ履歴呼び出し
    public static final int REQUEST_CODE_FILECHOOSER_OLD = 20;       // アップロードファイル選択(旧)
    public static final int REQUEST_CODE_FILECHOOSER = 21;       // アップロードファイル選択
    public static final int REQUEST_CODE_LAUNCH_SSD = 22;       // SSD起動確認
    public static final int REQUEST_CODE_LOCK_ACTIVITY = 23;    // ロック画面
    public static final int REQUEST_CODE_DIALOG_HTTP_AUTH = 24;  // HttpAuthなダイアログ
    public static final int REQUEST_CODE_DIALOG_LOGOUT_CONFIRM = 25;    // ログアウト確認ダイアログ
    public static final int REQUEST_CODE_DIALOG_PERSONAL_INFO_SYNC = 26;    // 全体同期確認ダイアログ
    public static final int REQUEST_CODE_DIALOG_SELECT_SYNC_TYPE = 27;    // 同期タイプ選択ダイアログ
    public static final int REQUEST_CODE_DIALOG_EMPTY = 28;    // 空ダイアログ
    public static final int REQUEST_CONDT_DOC_VIEWER = 29;    //　ドキュメントビューア

    /** Fragment/Activityからの結果：報告 */
    public static final int RESULT_DONE = 0xFFFD;
    /** 設定変更→ブラウザ再初期化 */
    public static final int RESULT_INIT_BROWSER = 0xFFFE;
    /** ログアウト */
    public static final int RESULT_LOGOUT = 0xFFFF;
    /** 強制ログアウト */
    public static final int RESULT_FORCE_LOGOUT = 0xFFFC;
    /** メニューから呼び出した結果取得 */
    public static final int RESULT_CODE_CONNECT_INFO = 0x64;
    /**
     * Menu result codes continue from RESULT_CODE_CONNECT_INFO at 0x64 (100) up to 0x6A (106).
     * Every custom result code here is positive, so none equals Activity.RESULT_CANCELED (0) or
     * RESULT_OK (-1).
     */
    public static final int RESULT_CODE_HOME = 0x65;
    public static final int RESULT_CODE_ADD_BOOKMARK = 0x66;
    public static final int RESULT_CODE_FIND_IN_PAGE = 0x67;
    public static final int RESULT_CODE_FULL_SCREEN = 0x68;
    public static final int RESULT_CODE_HISTORY = 0x69;
    public static final int RESULT_CODE_SETTING = 0x6A;
    /**
     * The second menu block runs from 0xC8 to 0xCA, that is 200 to 202.
     */
    public static final int RESULT_CODE_UPDATE_AP = 0xC8;
    public static final int RESULT_CODE_UPDATE_LOCK = 0xC9;
    public static final int RESULT_CODE_REMOVE_ALL_DATA = 0xCA;
    /** ダウンロード表示 */
    public static final int RESULT_SHOW_DOWNLOAD = 0x012C;
    /**
     * Launch results follow RESULT_SHOW_DOWNLOAD (0x12C, 300) as 301, 302 and 303.
     * Activity_Bookmark returns RESULT_SHOW_DOWNLOAD when the DOWNLOAD category is chosen.
     */
    public static final int RESULT_LAUNCH_SSD = 0x012D;
    public static final int RESULT_LAUNCH_SSM = 0x012E;
    public static final int RESULT_LAUNCH_SSF = 0x012F;
    /** ダウンロード、ファイル選択→HTML再表示 */
    public static final int RESULT_SHOW_DOWNLOAD_FILE = 0xC00;
    public static final int RESULT_RELOAD_HTML = 0x1000;
    /** ブラウザ履歴から選択した履歴を表示依頼 */
    public static final int RESULT_BROWSER_HISTORY_SELECT_ITEM = 0x1300;
    /** ファイル選択から選択したファイルを表示依頼 */
    public static final int RESULT_FILE_CHOOSER_SELECT_ITEM = 0x1500;
    /** 新しいタブを作成 */
    public static final int RESULT_ADD_NEW_TAB = 0x0320;
    /** タブを選択&切り替え */
    public static final int RESULT_SELECT_TAB = 0x0321;
    /** サムネイル全削除 */
    public static final int RESULT_THUMBNAIL_REMOVE_ALL = 0x0322;

    /**
     * Loader IDs run from 0x0100 to 0x0104 (256 to 260) and are distinct from one another, so each
     * loader keeps its own ID.
     */
    public static final int LOADER_ID_FILE_DOWNLOAD = 0x0100;
    public static final int LOADER_ID_ICON_DOWNLOAD = 0x0101;
    public static final int LOADER_ID_EXPANSION = 0x0102;
    public static final int LOADER_ID_EXPORT_LOG = 0x0103;
    public static final int LOADER_ID_GET_USER_PROFILE = 0x0104;
}
