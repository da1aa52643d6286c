/*
 * Describes one folder (ID, title and depth in the hierarchy) plus an enabled flag that can
 * change. It is Parcelable so that it can be passed between Android components, and the CREATOR
 * rebuilds it through the Parcel constructor.
 */
package jp.co.zensavia.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class フォルダ情報を保持するBeanクラス
 */
public class FolderItem implements Parcelable
{
    public final String id;
    public final String title;
    /**
     * Depth of the folder in the folder hierarchy, as given by the caller; the class does not
     * check its range.
     */
    public final int level;
    /**
     * The only mutable field; new items start enabled, and the flag is carried through the parcel.
     */
    public boolean enabled;

    /**
     * フォルダ情報を取得するコンストラクタ
     * @param id ID
     * @param title タイトル
     * @param level フォルダの階層
     */
    public FolderItem(String id, String title,int level)
    {
        this.enabled = true;
        this.id = id;
        this.title = title;
        this.level = level;
    }
    
    public FolderItem(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.level = in.readInt();
        // The flag is written boxed with writeValue, so it is read back with readValue and
        // unboxed; the read order must match writeToParcel.
        this.enabled = (Boolean)in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Android uses this to rebuild items and arrays of items from a Parcel.
     */
    public static final Creator<FolderItem> CREATOR = new Creator<FolderItem>() {
        @Override
        public FolderItem createFromParcel(Parcel in)
        {
            return new FolderItem(in);
        }

        @Override
        public FolderItem[] newArray(int size)
        {
            return new FolderItem[size];
        }
    };

    public String getId()
    {
        return id;
    }

    public int getLevel()
    {
        return level;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id, title, level, enabled in that order; the Parcel constructor reads them back
        // in the same sequence, so both must change together.
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeInt(this.level);
        dest.writeValue(this.enabled);
    }
}
