/*
 * A form view for adding or editing a personal bookmark or folder, with title and URL fields, a
 * touch icon, a folder spinner and a quick-access switch. The mode, taken from an XML attribute,
 * decides which of these widgets stay visible. Text edits report validity through a listener.
 * Icons are cached as PNG files named through a key-to-name map, which is written as JSON under
 * the connected access point's directory. SavedState keeps the title, the folder, the switch and
 * the icon bitmap across recreation.
 */
package jp.co.zensavia.common.view.bookmark;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.FileUtil;
import jp.co.zensavia.common.utils.FolderItem;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.view.ClearableAppCompatEditText;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;

/**
 * Listens to its own title and URL fields to work out whether the form can be submitted.
 */
public class EditPersonalBookmarkView extends RelativeLayout implements ClearableAppCompatEditText.OnClearableListener {

    /**
     * Final, and assigned after initView in each constructor, so initView must not read it;
     * onFinishInflate and setup do.
     */
    public final BookmarkMode mode;
    /**
     * Stays null when the application object is not Application_SSB; saveIconMap then writes
     * nothing.
     */
    public String accessPointUid = null;
    /**
     * Maps a bookmark key to a cache file base name; the PNG is "<name>.png" in the icon
     * directory.
     */
    public Map<String, String> iconMap = new HashMap<>();
    /**
     * Set only by setTouchIcon, and only when the file exists.
     */
    public File touchIconFile = null;



    /**
     * Has no attributes to read, so the mode is always ADD_BOOKMARK.
     */
    public EditPersonalBookmarkView(Context context) {
        super(context);
        initView(context);
        mode = BookmarkMode.ADD_BOOKMARK;
    }

    public EditPersonalBookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        mode = getMode(attrs);
    }

    public EditPersonalBookmarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
        mode = getMode(attrs);
    }

    @TargetApi(21)
    public EditPersonalBookmarkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
        mode = getMode(attrs);
    }

    /**
     * パースモード
     */
    public final BookmarkMode getMode(AttributeSet attrs) {
        // ADD_BOOKMARK (value 0) is the fallback for no attributes, no array or an unknown value.
        BookmarkMode mode = BookmarkMode.ADD_BOOKMARK;
        if (attrs == null)
            return mode;

        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.EditPersonalBookmarkView);
        if (array == null)
            return mode;

        try {
            // Index 0 is the first attribute of the styleable and defaults to 0 when unset; an
            // unmatched value such as 5 makes fromValue throw, and the catch turns that into
            // ADD_BOOKMARK, so recycle still runs.
            mode = BookmarkMode.fromValue(array.getInt(0, 0));
        } catch (Exception e) {
            e.printStackTrace();
            mode = BookmarkMode.ADD_BOOKMARK;
        }
        array.recycle();
        return mode;
    }

    /**
     * 初期化
     */
    public final void initView(Context context) {
        SSBLog.d();
        // Attaches the layout's children to this view, so the lookups that follow find them.
        LayoutInflater.from(context).inflate(R.layout.edit_personal_bookmark_view, this, true);
        this.setId(R.id.editPersonalBookmarkViewGroup);
        this.titleField = (ClearableAppCompatEditText) this.findViewById(R.id.titleEditText);
        this.titleField.setClearableListener(this);
        this.urlField = (ClearableAppCompatEditText) this.findViewById(R.id.urlEditText);
        this.urlField.setClearableListener(this);
        this.touchIconView = (ImageView) this.findViewById(R.id.touchIcon_imageView);
        this.folderSpinner = (FolderSpinner) this.findViewById(R.id.folderSpinner);
        this.quickAccessSwitch = (SwitchCompat) this.findViewById(R.id.showQuickAccessSwitch);
        Context applicationContext = context.getApplicationContext();
        if (applicationContext instanceof Application_SSB)
            this.accessPointUid = ((Application_SSB)applicationContext).getConnectedAccessPointUID();
        // Replaces the empty default map with the entries loaded for this access point.
        this.iconMap = FileUtil.getPersonalBookmarkIconMap(this.getContext(), this.accessPointUid);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        float density = getResources().getDisplayMetrics().density;
        // Converts 10dp to pixels with rounding; at density 2.625, 26.25 + 0.5 truncates to 26.
        int paddingPx = (int) (10 * density + 0.5);
        setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        // In folder modes the URL field is hidden, so textChanged checks only the title and
        // getTouchIconImage returns null.
        if (this.mode == BookmarkMode.ADD_FOLDER || this.mode == BookmarkMode.EDIT_FOLDER) {
            this.urlField.setVisibility(View.GONE);
            this.touchIconView.setVisibility(View.GONE);
            this.quickAccessSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * アイコンのMapをファイルに保存する
     */
    public final void saveIconMap() {
        // Without an access point there is no directory to write the map to.
        if (this.accessPointUid == null || this.accessPointUid.isEmpty()) {
            return;
        }

        Gson gson = new Gson();
        final String json = gson.toJson(this.iconMap);
        // An empty map still becomes "{}", so it is written too.
        if (json == null || json.isEmpty())
            return;

        String dirPath = FileUtil.getDirPath(getContext().getFilesDir().getAbsolutePath(), "pbk", this.accessPointUid);
        // The map lives in an "icon" subdirectory as icons.json; missing directories are created
        // and an old file is removed before writing.
        final File iconFile = new File(dirPath + "/icon", "icons.json");

        if (!iconFile.getParentFile().exists()) {
            if (!iconFile.getParentFile().mkdirs()) {
                SSBLog.w("make dir failed.(%s)", iconFile.getPath());
            }
        }

        if (iconFile.exists()) {
            if (!iconFile.delete()) {
                SSBLog.w("delete file failed.(%s)", iconFile.getName());
            }
        }

        OutputStreamWriter outputStreamWriter = null;
        FileOutputStream fileOutStream = null;
        BufferedWriter br = null;
        try {
            // Append is false, so the file is overwritten; write failures are only printed, and
            // the map in memory remains.
            fileOutStream = new FileOutputStream(iconFile, false);
            outputStreamWriter = new OutputStreamWriter(fileOutStream, "UTF-8");
            br = new BufferedWriter(outputStreamWriter);
            br.write(json);
            br.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if (fileOutStream != null) {
                    fileOutStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        // Only the title, the folder, the switch state and the icon are kept here; the URL field
        // is not.
        savedState.setTitle(this.titleField.getText() != null ? this.titleField.getText().toString() : "");
        savedState.setFolderItem(this.folderSpinner.getSelectedFolderItem());
        savedState.setQuickAccessShown(this.quickAccessSwitch.isChecked());
        // The bitmap is saved only when the icon is shown and a bitmap is present, and the flag
        // tells the parcel whether one follows.
        if (this.touchIconView.getVisibility() == View.VISIBLE) {
            Bitmap icon = this.getTouchIconImage();
            savedState.setTouchIconSaved(icon != null);
            if (icon != null) {
                savedState.setTouchIconBitmap(icon);
            }
        } else {
            savedState.setTouchIconSaved(false);
        }
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState above; any other Parcelable would fail
        // this cast.
        SavedState savedStateState = (SavedState) state;
        super.onRestoreInstanceState(savedStateState.getSuperState());
        this.titleField.setText(savedStateState.getTitle());
        // The folder goes back in as the spinner's default rather than through setup.
        this.folderSpinner.setDefaultFolderItem(savedStateState.getFolderItem());
        this.quickAccessSwitch.setChecked(savedStateState.isQuickAccessShown());
        if (savedStateState.hasTouchIcon()) {
            this.touchIconView.setImageBitmap(savedStateState.getTouchIconBitmap());
        }
    }

    @Override
    public boolean onTextKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void textChanged(View v, Editable s) {
        // The do-while(false) lets break jump to the end once the empty case has been reported.
        do {
            // どちらもnull,blankでなければtrue
            if (s == null || s.toString().isEmpty()) {
                if (this.textChangedListener!=null) this.textChangedListener.onTextChanged(false);
                break;
            }
            boolean isOk = true;
            // The changed field is non-empty, so validity rests on the other field, counted only
            // while it is visible; e.g. title "News" with an empty visible URL gives false, and in
            // folder modes the URL is hidden, so the title alone decides.
            switch (v.getId()) {
                case R.id.titleEditText:
                    if (this.urlField.getVisibility() == View.VISIBLE) {
                        isOk = (this.urlField.getText() != null && !this.urlField.getText().toString().isEmpty());
                    }
                    break;
                case R.id.urlEditText:
                    if (this.titleField.getVisibility() == View.VISIBLE) {
                        isOk = (this.titleField.getText() != null && !this.titleField.getText().toString().isEmpty());
                    }
                    break;
                // Events from any other view leave isOk true.
                default:
            }
            if (this.textChangedListener!=null) this.textChangedListener.onTextChanged(isOk);
        } while (false);
    }

    @Override
    public void didClearText(View v) {
        // Clearing either field leaves it empty, so the form is reported invalid without checking
        // the other.
        if (this.textChangedListener!=null) this.textChangedListener.onTextChanged(false);
    }

    public void setShowQuickAccessSw(boolean isOn) {
        this.quickAccessSwitch.setChecked(isOn);
    }

    @SuppressWarnings("unused")
    public void setVisible_QuickAccessSwitch(boolean value) {
        this.quickAccessSwitch.setVisibility(value ? VISIBLE : GONE);
    }

    /**
     * Sets the items first, then picks the item whose id equals defaultFolderId; with no match the
     * spinner keeps whatever default it had.
     */
    public void setup(List<FolderItem> folderList, String defaultFolderId) {
        this.folderSpinner.setFolderItems(folderList);
        do {
            if (defaultFolderId == null) {
                break;
            }
            if (folderList.isEmpty()) {
                break;
            }
            for (FolderItem item : folderList) {
                if (item.getId().equals(defaultFolderId)) {
                    this.folderSpinner.setDefaultFolderItem(item);
                    break;
                }
            }
        } while (false);

        // A null id selects the first folder.
        if (defaultFolderId == null) {
            this.folderSpinner.setDefaultFolderItem(folderList.get(0));
        }
        // Bookmark modes allow levels up to 9; folder modes keep the spinner's own limit unless
        // the three-argument setup sets one.
        if (this.mode == BookmarkMode.ADD_BOOKMARK || this.mode == BookmarkMode.EDIT_BOOKMARK) {
            this.folderSpinner.setMaxSelectableLevel(9);
        }
    }

    public void setup(List<FolderItem> folderList, String defaultFolderId, String myId) {
        // The limit set next replaces the 9 set by the two-argument setup; a count of 3 gives a
        // limit of 5.
        this.setup(folderList, defaultFolderId);
        this.folderSpinner.setMaxSelectableLevel(8 - PersonalBookmark.getHasFolderCount(myId, folderList)); // 追加、編集変更なので自身を含めず最大8にする
    }

    /**
     * Draws the favicon in the middle of the default icon and shows the result; touchIconFile is
     * not changed, so hasTouchIcon stays as before, but getTouchIconImage returns the composed
     * bitmap.
     */
    public void setFavicon(final Bitmap icon) {
        do {
            if (this.mode == BookmarkMode.EDIT_FOLDER || this.mode == BookmarkMode.ADD_FOLDER) {
                break;
            }
            if (this.touchIconView.getVisibility() != View.VISIBLE) {
                break;
            }
            // The drawing is posted to the view's message queue, so it runs on the UI thread after
            // this method returns.
            this.touchIconView.post(new Runnable() {
                @Override
                public void run() {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inScaled false keeps the resource at its pixel size, so the canvas matches
                    // the image's own dimensions.
                    options.inScaled = false;
                    Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.qa_default_bm, options);
                    int srcWidth = defaultIcon.getWidth();
                    int srcHeight = defaultIcon.getHeight();
                    // Sets the display density on the default icon to match the canvas created
                    // next, so it is drawn pixel for pixel.
                    defaultIcon.setDensity(EditPersonalBookmarkView.this.getResources().getDisplayMetrics().densityDpi);

                    Bitmap viewbitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(viewbitmap);
                    canvas.drawBitmap(defaultIcon, 0, 0, null);

                    // The favicon is scaled to 32 by 32 pixels without filtering.
                    Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, 32, 32, false);
                    // Integer division centres the 32-pixel icon: a 96-pixel wide default gives a
                    // left of 32, a 49-pixel one gives 8.
                    float left = (srcWidth - 32) / 2;
                    float top = (srcHeight - 32) / 2;
                    canvas.drawBitmap(scaledIcon, left, top, null);
                    EditPersonalBookmarkView.this.touchIconView.setImageBitmap(viewbitmap);
                }
            });
        } while (false);
    }

    public void setURL(String urlStr) {
        this.urlField.setText(urlStr);
    }

    public void setTitle(String titleStr) {
        this.titleField.setText(titleStr);
        // Selecting the whole title means the first keystroke replaces it.
        this.titleField.selectAll();
    }

    public File getTouchIconFile() {
        return this.touchIconFile;
    }

    public void setIcon(String item) {
        String dirPath;
        // A known key loads "<name>.png" from the bookmark folder's icon directory; if that file
        // is missing, setTouchIcon does nothing and the previous image stays.
        if (this.iconMap.containsKey(item)) {
            dirPath = FileUtil.getPersonalBookmarkFolderPath(this.getContext(), this.accessPointUid) + File.separatorChar + "icon";
            String cacheName = this.iconMap.get(item) + ".png";

            File tmpFile = new File(dirPath, cacheName);
            this.setTouchIcon(tmpFile);
        } else {
            // Unknown keys show the default icon at its unscaled size, and touchIconFile is left
            // unchanged.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.qa_default_bm, options);
            this.touchIconView.setImageBitmap(bitmap);
        }
    }

    public void setTouchIcon(File touchIcon) {
        do {
            // A missing file leaves both the image and touchIconFile untouched.
            if (!touchIcon.exists()) {
                break;
            }
            // Recorded before decoding, so a file that fails to decode is still the current touch
            // icon file.
            this.touchIconFile = touchIcon;
            Bitmap bitmap = null;

            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(touchIcon);
                bitmap = BitmapFactory.decodeStream(fileInputStream);
            } catch (FileNotFoundException e) {
                SSBLog.w(e.getMessage());
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        SSBLog.d(e);
                    }
                }
            }

            // decodeStream gives null for data it cannot decode, and then the image shown stays as
            // it was.
            if (bitmap != null) {
                bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
                this.touchIconView.setImageBitmap(bitmap);
            }
        } while (false);
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.textChangedListener = listener;
    }

    public void setOnFolderSpinnerClickListener(FolderSpinner.OnFolderSpinnerClickListener listener) {
        this.folderSpinner.setOnSpinnerClickListener(listener);
    }

    public static ImageView getTouchIconView(EditPersonalBookmarkView view) {
        return view.touchIconView;
    }

    /**
     * アイコンのリスト更新
     */
    public void updateIconList(String key, String icon) {

        // Deletes the key's old cache file, points the key at the new name, moves or writes the
        // icon under that name, then saves the map.
        do {
            // 元キーがある場合
            String oldIcon = this.iconMap.containsKey(key) ? this.iconMap.get(key) : null;

            String iconDir = FileUtil.getPersonalBookmarkFolderPath(this.getContext(), this.accessPointUid)
                    + File.separatorChar + "icon";
            // If the old and new names are equal, the file is deleted here; when it was the touch
            // icon file, hasTouchIcon then becomes false and the bitmap still shown is written
            // back below.
            if (oldIcon != null) {
                String oldCacheName = oldIcon + ".png";
                FileUtil.deleteFileAll(new File(iconDir, oldCacheName));
            }

            // 新しいキャッシュファイル名で保存
            String newCacheName = icon + ".png";
            // The map changes before saveIconMap runs, so the saved JSON already holds the new
            // name.
            this.iconMap.put(key, icon);
            File newIconFile = new File(iconDir, newCacheName);

            boolean rename = false;
            // Moving the current icon file avoids encoding the image again; the PNG write below
            // runs only when there was no file or the rename failed.
            if (this.hasTouchIcon()) {
                File fileBeforeRename = this.getTouchIconFile();
                if (fileBeforeRename.renameTo(newIconFile)) {
                    rename = true;
                    if (!fileBeforeRename.delete()) {
                        SSBLog.w("delete file failed.(%s)", fileBeforeRename.getName());
                    }
                }
            }

            // Also covers icons that exist only as a bitmap, such as the one composed by
            // setFavicon.
            if (this.getTouchIconImage() != null && !rename) {
                if (!newIconFile.getParentFile().exists()) {
                    // mkdir creates only the last directory level, not missing parents.
                    if (!newIconFile.getParentFile().mkdir()) {
                        SSBLog.w("make dir failed.(%s)", newIconFile.getPath());
                    }
                }

                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(newIconFile);
                    // PNG is lossless, so the quality of 100 does not change the result.
                    this.getTouchIconImage().compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            this.saveIconMap();
        } while (false);
    }

    public String getSelectedFolderItemId() {
        // Returns "" when no folder is selected.
        return this.folderSpinner.getSelectedFolderItem() == null ? "" : this.folderSpinner.getSelectedFolderItem().getId();
    }

    public String getTitle() {
        // Returns null when the field has no text object, and "" when it is empty.
        return this.titleField.getText() == null ? null : this.titleField.getText().toString();
    }

    public String getURL() {
        return this.urlField.getText() == null ? null : this.urlField.getText().toString();
    }

    public boolean hasTouchIcon() {
        // True only when a file was recorded and it is still on disk, so deleting it elsewhere
        // turns this false.
        return (this.touchIconFile != null) && (this.touchIconFile.exists());
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isShowQuickAccess() {
        return this.quickAccessSwitch.isChecked();
    }

    /**
     * Returns null when the icon is hidden or nothing is set.
     */
    public Bitmap getTouchIconImage() {
        do {
            if (this.touchIconView.getVisibility() != View.VISIBLE) {
                break;
            }
            // setImageBitmap gives the view a BitmapDrawable, which is what this cast expects.
            BitmapDrawable bd = (BitmapDrawable) this.touchIconView.getDrawable();
            if (bd != null) {
                return bd.getBitmap();
            }
        } while (false);
        return null;
    }

    /* 編集モード */
    public enum BookmarkMode {
        ADD_BOOKMARK(0),
        EDIT_BOOKMARK(1),
        ADD_FOLDER(2),
        EDIT_FOLDER(3);

        public int value;

        BookmarkMode(int type) {
            this.value = type;
        }

        /**
         * Looks up by value through a linear search and throws IllegalArgumentException when no
         * mode matches.
         */
        public static BookmarkMode fromValue(int value) {
            for (BookmarkMode action : BookmarkMode.values()) {
                if (action.value == value) {
                    return action;
                }
            }
            throw new IllegalArgumentException("not type");
        }
    }

    public interface OnTextChangedListener {
        /**
         * isValid is true when every visible required field has text.
         */
        void onTextChanged(boolean isValid);
    }

    /**
     * May stay null; each notification checks it first.
     */
    public OnTextChangedListener textChangedListener = null;
    public ClearableAppCompatEditText titleField;
    public ClearableAppCompatEditText urlField;
    public ImageView touchIconView;
    public FolderSpinner folderSpinner;
    public SwitchCompat quickAccessSwitch;

    /**
     * Writes and reads its fields in the same order: title, folder, quick-access flag, icon flag,
     * then the bitmap only when the icon flag is true.
     */
    public static class SavedState extends BaseSavedState {

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            this.title = in.readString();
            this.folderItem = in.readParcelable(FolderItem.class.getClassLoader());
            // readValue gives a Boolean, unboxed here; it pairs with writeValue in writeToParcel.
            this.quickAccessShown = (boolean) in.readValue(boolean.class.getClassLoader());
            // The flag is assigned and tested in one step, so the bitmap is read only when it was
            // written.
            if ((this.hasTouchIcon = (boolean) in.readValue(boolean.class.getClassLoader()))) {
                this.touchIconBitmap = (Bitmap) in.readParcelable(Bitmap.class.getClassLoader());
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(this.title);
            out.writeParcelable(this.folderItem, flags);
            out.writeValue(this.quickAccessShown);
            out.writeValue(this.hasTouchIcon);
            if (this.hasTouchIcon) {
                out.writeParcelable(this.touchIconBitmap, flags);
            }
        }

        /**
         * Android uses this creator to rebuild the state from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public FolderItem getFolderItem() {
            return folderItem;
        }

        public void setFolderItem(FolderItem folderItem) {
            this.folderItem = folderItem;
        }

        public boolean isQuickAccessShown() {
            return quickAccessShown;
        }

        public void setQuickAccessShown(boolean quickAccessShown) {
            this.quickAccessShown = quickAccessShown;
        }

        public boolean hasTouchIcon() {
            return hasTouchIcon;
        }

        public void setTouchIconSaved(boolean hasTouchIcon) {
            this.hasTouchIcon = hasTouchIcon;
        }

        public Bitmap getTouchIconBitmap() {
            return touchIconBitmap;
        }

        public void setTouchIconBitmap(Bitmap touchIconBitmap) {
            this.touchIconBitmap = touchIconBitmap;
        }

        public String title = null;
        public FolderItem folderItem = null;
        public boolean quickAccessShown = false;
        public boolean hasTouchIcon = false;
        public Bitmap touchIconBitmap = null;
    }
}
