/*
 * Screen for adding a personal bookmark for one access point. newInstance copies an
 * AddBookmarkData into the arguments. onViewCreated finds the action bar and edit view, and
 * onActivityCreated then reads the arguments, resolves the access point, fills the edit view with
 * that access point's folders and applies an icon. applyIcons prefers a touch icon: it reuses an
 * already downloaded file or starts IconLoaderCallbacks' loader to download one, and only falls
 * back to the favicon when the touch icon URL or user agent is missing. The right action-bar
 * button saves the new item into the chosen folder and uploads it. The left button deletes any
 * touch icon file and closes the screen.
 */
package jp.co.zensavia.securebrowserpro.bookmark.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;
import java.util.List;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.FileDownloadTaskLoader;
import jp.co.zensavia.common.utils.FileUtil;
import jp.co.zensavia.common.utils.FolderItem;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.PersonalBookmarkItem;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.view.ActionBarCustomView;
import jp.co.zensavia.common.view.bookmark.EditPersonalBookmarkView;
import jp.co.zensavia.common.view.bookmark.FolderSpinner;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_AddBookmark;

public class Fragment_AddBookmark extends Fragment implements View.OnClickListener {
    /**
     * Argument keys use the class name as a prefix so they do not clash with other arguments.
     */
    public static final String titleKey = Fragment_AddBookmark.class.getName() + ".title";
    public static final String urlKey = Fragment_AddBookmark.class.getName() + ".url";
    public static final String visibleQaSwitchKey = Fragment_AddBookmark.class.getName() + ".visibleQaSwitch";
    public static final String faviconKey = Fragment_AddBookmark.class.getName() + ".favicon";
    public static final String touchIconUrlKey = Fragment_AddBookmark.class.getName() + ".touchIconUrl";
    public static final String userAgentKey = Fragment_AddBookmark.class.getName() + "userAgent";
    /**
     * Used only in the loader's argument Bundle, never in the fragment arguments.
     */
    public static final String downloadDirKey = Fragment_AddBookmark.class.getName() + ".downloadDir";

    public ActionBarCustomView actionBar = null;
    public EditPersonalBookmarkView editView;
    /**
     * Identifies whose bookmark store is edited. It comes from the arguments, or else from the
     * application's connected access point.
     */
    public String accessPointUid = null;

    /**
     * Callbacks for the touch icon download loader started by applyIcons.
     */
    public class IconLoaderCallbacks implements LoaderManager.LoaderCallbacks<FileDownloadTaskLoader.ResultData> {
        @Override
        public Loader<FileDownloadTaskLoader.ResultData> onCreateLoader(int id, Bundle args) {
            String iconUrl = args.getString(Fragment_AddBookmark.getTouchIconUrlKey());
            String downloadDir = args.getString(Fragment_AddBookmark.getDownloadDirKey());
            String userAgent = args.getString(Fragment_AddBookmark.getUserAgentKey());
            // Returning null creates no loader when there is no icon URL or the host is not an
            // SSBLockActivity, because the loader needs an SSBLockActivity.
            if(iconUrl == null || iconUrl.isEmpty() || getActivity() == null || !(getActivity() instanceof SSBLockActivity)) {
                return null;
            }
            FileDownloadTaskLoader loader = new FileDownloadTaskLoader((SSBLockActivity)getActivity(), iconUrl);
            loader.setDownloadDir(downloadDir);
            loader.setUserAgent(userAgent);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<FileDownloadTaskLoader.ResultData> loader, final FileDownloadTaskLoader.ResultData result) {
            // A failed result or a missing file is ignored, which leaves the edit view without a
            // touch icon. A downloaded file is handed to the edit view through post.
            if(result.isSuccess()) {
                if(result.getFile() != null) {
                    // TODO: UIスレッドにできてるか確認
                    getEditView(Fragment_AddBookmark.this).post(new Runnable() {
                        @Override
                        public void run() {
                            getEditView(Fragment_AddBookmark.this).setTouchIcon(result.getFile());
                        }
                    });
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<FileDownloadTaskLoader.ResultData> loader) {
            // nop
        }
    }

    /**
     * Page data for a new bookmark. When parcelled, null strings are written as empty strings and
     * read back as null, so an empty title or URL does not survive a round trip as empty. The
     * bitmap is preceded by a presence flag byte.
     */
    public static class AddBookmarkData implements Parcelable {
        public String title;
        public String url;
        public Bitmap favicon;
        public String touchIconUrl;
        public String userAgent;

        public AddBookmarkData(String title,String url) {
            this.title = title;
            this.url = url;
        }

        public static String getTitle(AddBookmarkData data) {
            return data.title;
        }

        public static String getUrl(AddBookmarkData data) {
            return data.url;
        }

        public static Bitmap getFavicon(AddBookmarkData data) {
            return data.favicon;
        }

        public static String getTouchIconUrl(AddBookmarkData data) {
            return data.touchIconUrl;
        }

        public static String getUserAgent(AddBookmarkData data) {
            return data.userAgent;
        }

        /**
         * Scales the bitmap down to fit within 260 × 260 while keeping its aspect ratio. For
         * example, 520 × 260 has ratio 2 and becomes 260 × 130, and 100 × 400 has ratio 0.25 and
         * becomes 65 × 260. A square 300 × 300 has ratio 1, takes the else branch and becomes 260
         * × 260.
         */
        public void setFavicon(Bitmap favicon) {
            if(favicon == null) {
                this.favicon = null;
                return;
            }

            final int resizeWidth = 260;
            final int resizeHeight = 260;

            // Resizes when either side exceeds the limit. Smaller bitmaps are kept unchanged.
            if(favicon.getWidth() > resizeWidth | favicon.getHeight() > resizeHeight) {
                SSBLog.d("favicon size(org): %d", favicon.getByteCount());
                float ratio = (float)favicon.getWidth() / favicon.getHeight();
                int width = 0;
                int height = 0;
                if(ratio > 1.0f) {
                    // 横長
                    width = resizeWidth;
                    height = (int)((float)resizeWidth / ratio);
                } else {
                    width = (int)((float)resizeWidth * ratio);
                    height = resizeHeight;
                }
                // If scaling fails, the favicon is set to null instead of keeping the oversized
                // original.
                try {
                    this.favicon = Bitmap.createScaledBitmap(favicon,width,height,true);
                    SSBLog.d("favicon size(new): %d", this.favicon.getByteCount());
                } catch (Exception e) {
                    SSBLog.d(e);
                    this.favicon = null;
                }
            } else {
                SSBLog.d("favicon size: %d", favicon.getByteCount());
                this.favicon = favicon;
            }
        }

        public void setTouchIconUrl(String url) {
            touchIconUrl = url;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes null as an empty string, so the reader always gets a non-null string to test
            // with isEmpty.
            dest.writeString((title == null) ? "" : title);
            dest.writeString((url == null) ? "" : url);
            dest.writeString((touchIconUrl == null) ? "" : touchIconUrl);
            dest.writeString((userAgent == null) ? "" : userAgent);
            // The flag byte lets the reader know whether a bitmap follows.
            if(favicon != null) {
                dest.writeByte((byte)1);
                dest.writeParcelable(favicon,flags);
            } else {
                dest.writeByte((byte)0);
            }
        }

        /**
         * Reads the fields in exactly the order writeToParcel wrote them, turning empty strings
         * back into null.
         */
        public AddBookmarkData(Parcel src) {
            this.title = src.readString();
            if(this.title.isEmpty()) {
                this.title = null;
            }
            this.url = src.readString();
            if(this.url.isEmpty()) {
                this.url = null;
            }
            this.touchIconUrl = src.readString();
            if(this.touchIconUrl.isEmpty()) {
                this.touchIconUrl = null;
            }
            this.userAgent = src.readString();
            if(this.userAgent.isEmpty()) {
                this.userAgent = null;
            }
            boolean existFavicon = src.readByte() != 0;
            if(existFavicon) {
                this.favicon = src.readParcelable(Bitmap.class.getClassLoader());
            }
        }

        /**
         * Parcelable needs CREATOR to rebuild the object from a Parcel.
         */
        public static final Creator<AddBookmarkData> CREATOR = new Creator<AddBookmarkData>() {
            @Override
            public AddBookmarkData createFromParcel(Parcel source) {
                return new AddBookmarkData(source);
            }

            @Override
            public AddBookmarkData[] newArray(int size) {
                return new AddBookmarkData[size];
            }
        };
    }

    public static String getTouchIconUrlKey() {
        return Fragment_AddBookmark.touchIconUrlKey;
    }

    public static String getUserAgentKey() {
        return Fragment_AddBookmark.userAgentKey;
    }

    public static String getDownloadDirKey() {
        return downloadDirKey;
    }

    /**
     * Puts no access point uid into the arguments, so unless one is added under
     * SSBConst.ARG_KEY_ACCESS_POINT_UID, onActivityCreated falls back to the connected access
     * point.
     */
    public static Fragment_AddBookmark newInstance(AddBookmarkData data, boolean visibleQaSwitch) {
        Fragment_AddBookmark createFragment = new Fragment_AddBookmark();
        Bundle args = new Bundle();
        args.putString(titleKey, AddBookmarkData.getTitle(data));
        args.putString(urlKey, AddBookmarkData.getUrl(data));
        args.putBoolean(visibleQaSwitchKey, visibleQaSwitch);
        args.putParcelable(faviconKey, AddBookmarkData.getFavicon(data));
        args.putString(touchIconUrlKey, AddBookmarkData.getTouchIconUrl(data));
        args.putString(userAgentKey, AddBookmarkData.getUserAgent(data));
        createFragment.setArguments(args);
        return createFragment;
    }

    public static ActionBarCustomView getActionBar(Fragment_AddBookmark fragment) {
        return fragment.actionBar;
    }

    public static EditPersonalBookmarkView getEditView(Fragment_AddBookmark fragment) {
        return fragment.editView;
    }

    public static String getAccessPointUid(Fragment_AddBookmark fragment) {
        return fragment.accessPointUid;
    }

    /**
     * Does nothing before onViewCreated has set editView. When both a touch icon URL and a user
     * agent are present, the favicon is never used, and without an accessPointUid no icon is set
     * at all.
     */
    public final void applyIcons(final AddBookmarkData data) {
        if(editView == null || data == null) {
            return;
        }

        if(AddBookmarkData.getTouchIconUrl(data) != null && AddBookmarkData.getUserAgent(data) != null) {
            // アイコンを登録
            if(accessPointUid != null) {
                // Posting to editView defers the file check and loader start until the view's
                // message queue runs them.
                editView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The icon is stored as <uid>.png in the icon folder under the access
                        // point's personal bookmark folder.
                        String downloadDir = FileUtil.getPersonalBookmarkFolderPath(getContext(),getAccessPointUid(Fragment_AddBookmark.this)) + File.separatorChar + "icon";
                        File file = new File(downloadDir,getAccessPointUid(Fragment_AddBookmark.this) + ".png");
                        // An existing file is reused without downloading it again.
                        if(!file.exists()) {
                            SSBLog.d("touch icon download loader start.");
                            Bundle loaderArgs = new Bundle();
                            loaderArgs.putString(Fragment_AddBookmark.getTouchIconUrlKey(),AddBookmarkData.getTouchIconUrl(data));
                            loaderArgs.putString(getDownloadDirKey(),downloadDir);
                            loaderArgs.putString(getUserAgentKey(),AddBookmarkData.getUserAgent(data));
                            // Uses a fixed loader ID, so initLoader reuses a loader already
                            // registered under that ID instead of creating a new one.
                            getLoaderManager().initLoader(SSBConst.LOADER_ID_ICON_DOWNLOAD,loaderArgs,new IconLoaderCallbacks());
                        } else {
                            // ファイルあった
                            SSBLog.d("has touch icon file");
                            getEditView(Fragment_AddBookmark.this).setTouchIcon(file);
                        }
                    }
                });
            }
        } else {
            // favicon登録
            if(AddBookmarkData.getFavicon(data) != null) {
                SSBLog.d("set favicon");
                editView.setFavicon(AddBookmarkData.getFavicon(data));
            } else {
                SSBLog.d("not favicon");
            }
        }
    }

    /**
     * Returns early when no view has focus, because the keyboard is hidden through the focused
     * view's window token.
     */
    public void hideSoftKeyboard(){
        if(getActivity().getCurrentFocus() == null){
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if(inputMethodManager == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);


    }

    /**
     * Closes the add screen, or only this fragment where another activity hosts it.
     */
    private void closeScreen() {
        if (getActivity() instanceof Activity_AddBookmark) {
            getActivity().finish();
        } else {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * Needs both a title and a URL in the arguments. Without them, or without an access point, it
     * shows a toast and closes the screen.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AddBookmarkData addBookmarkData = null;
        boolean visibleQaSwitch = false;

        if(getArguments()!= null) {
            String title = getArguments().getString(titleKey,null);
            String url = getArguments().getString(urlKey,null);
            visibleQaSwitch = getArguments().getBoolean(visibleQaSwitchKey,false);

            accessPointUid = getArguments().getString(SSBConst.ARG_KEY_ACCESS_POINT_UID,null);

            if(title != null && url != null) {
                addBookmarkData = new AddBookmarkData(title,url);
            }
        }

        if(addBookmarkData == null) {
            Toast.makeText(getContext(),"not found bookmark",Toast.LENGTH_SHORT).show();
            // TODO: こういうエラーが起こらないようにする「呼び出し前にチェック」
            closeScreen();
            return;
        }

        // setFavicon scales the favicon to at most 260 × 260 before it is stored.
        addBookmarkData.setFavicon((Bitmap)getArguments().getParcelable(faviconKey));
        addBookmarkData.setTouchIconUrl(getArguments().getString(touchIconUrlKey, null));
        addBookmarkData.setUserAgent(getArguments().getString(userAgentKey));

        // Falls back to the application's connected access point only when the arguments gave
        // none.
        if(accessPointUid == null) {
            // そもそもここにくるときには決まってないといけない
            // TODO: これも見直し必要？
            android.app.Application app = getActivity().getApplication();
            if(app instanceof Application_SSB) {
                Application_SSB applicationSsb = (Application_SSB) app;
                accessPointUid = applicationSsb.getConnectedAccessPointUID();
            }
        }

        if(accessPointUid == null) {
            // 接続AccessPointがない
            Toast.makeText(getContext(), "not connected to Server", Toast.LENGTH_SHORT).show();
            closeScreen();
            return;
        }

        // Loads that access point's bookmark store. Its folders feed the edit view, and the root
        // bookmark's id is passed as the default folder.
        PersonalBookmark personalBookmark = new PersonalBookmark(getContext(), accessPointUid);
        List<FolderItem> folders = personalBookmark.getFolders();

        // デフォルトフォルダ
        editView.setup(folders,personalBookmark.getBookmark().getId());
        editView.setTitle(AddBookmarkData.getTitle(addBookmarkData));
        editView.setURL(AddBookmarkData.getUrl(addBookmarkData));
        // The save button is enabled only while the edit view reports a valid title.
        editView.setOnTextChangedListener(new EditPersonalBookmarkView.OnTextChangedListener() {
            @Override
            public void onTextChanged(boolean isValid_title) {
                if(getActionBar(Fragment_AddBookmark.this) != null &&
                        getActionBar(Fragment_AddBookmark.this).getRightButton() != null) {
                    getActionBar(Fragment_AddBookmark.this).getRightButton().setEnabled(isValid_title);
                }
            }
        });
        editView.setOnFolderSpinnerClickListener(new FolderSpinner.OnFolderSpinnerClickListener() {
            @Override
            public void onClickFolderSpinner(DialogFragment dialogFragment) {
                // Shows the folder picker dialog supplied by the spinner through this fragment's
                // manager.
                dialogFragment.show(getFragmentManager(), "FolderSpinnerDialog");
            }
        });
        editView.setVisible_QuickAccessSwitch(visibleQaSwitch);

        if(actionBar != null) {
            actionBar.setOnLeftButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();

                    // Deletes the downloaded touch icon on cancel, because no bookmark will refer
                    // to it. A failed delete is only logged.
                    if(getEditView(Fragment_AddBookmark.this).hasTouchIcon()) {
                        // タッチアイコン削除
                        File touchIconFile = getEditView(Fragment_AddBookmark.this).getTouchIconFile();
                        if(!touchIconFile.delete()) {
                            SSBLog.d("delete file failed.(%s)", touchIconFile.getName());
                        }
                    }

                    closeScreen();

                }
            });
            // The right button triggers this fragment's onClick, which saves the bookmark.
            actionBar.setOnRightButtonClickListener(this);
        }

        applyIcons(addBookmarkData);
    }

    @Override
    public void onClick(View v) {
        SSBLog.d("save");

        android.app.Application app = getActivity().getApplication();
        if(!(app instanceof Application_SSB)) {
            SSBLog.w("this application is not Application_SSB");
            getActivity().setResult(Activity.RESULT_CANCELED);
            return;
        }

        if(accessPointUid == null) {
            SSBLog.w("not connected access point");
            getActivity().setResult(Activity.RESULT_CANCELED);
            return;
        }

        final PersonalBookmark personalBookmark = new PersonalBookmark(getActivity(), accessPointUid);

        // When the selected folder id matches no item, the new bookmark goes under the root
        // bookmark instead.
        PersonalBookmarkItem targetItem = personalBookmark.findBookmarkItem(editView.getSelectedFolderItemId());
        if (targetItem == null) {
            // フォルダが見つからない場合はルートに追加する
            targetItem = personalBookmark.getBookmark();
        }
        // The new item sits one level below its parent; for example, a parent at level 2 gives
        // level 3.
        final PersonalBookmarkItem newItem = new PersonalBookmarkItem(editView.getTitle(),editView.getURL(),targetItem.getLevel()+1);
        if(editView.isShowQuickAccess()) {
            newItem.setDisplayAtQuickAccess();
        }

        newItem.setHasTouchIcon(editView.hasTouchIcon());

        targetItem.addItem(newItem);

        // Saves and uploads on the calling thread before the background work starts.
        personalBookmark.saveDataAndUpload();
        // Runs on a separate thread after the activity starts finishing. It deletes the access
        // point's quick-access HTML file when the bookmark is shown in quick access, then updates
        // the icon list with the new item's URL and id.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ブックマークが更新されたのでクイックアクセスを変えてみる
                if (getEditView(Fragment_AddBookmark.this).isShowQuickAccess()) {
                    QuickAccess.deleteHtmlFile(getContext(), getAccessPointUid(Fragment_AddBookmark.this));
                }
                getEditView(Fragment_AddBookmark.this).updateIconList(newItem.getURL(), newItem.getId());
            }
        }).start();

        // Always finishes the host activity after a save, unlike closeScreen, which only removes
        // this fragment when another activity hosts it.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_add_bookmark, container, false);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // UI取得
        actionBar = view.findViewById(R.id.listViewHeader);
        editView = view.findViewById(R.id.editPersonalBookmarkViewGroup);
    }
}
