/*
 * Models one node of a bookmark tree, either a bookmark or a folder, with an ID, title, URL,
 * nesting level, touch-icon flag, optional quick-access settings and an optional child list. The
 * node can be written to an Android Parcel, mapped to JSON through the Gson field names, and
 * cloned. Folders keep their children in mItems, and setLevel and trimItems walk that list
 * recursively using each node's stored level. Quick-access state lives in the nested
 * QuickAccessData, where an order of -1 means the item has no position. Several getters and
 * setters create that object on demand when it is null, while removeQuickAccessData sets it to
 * null. Equality and hashing use only the ID, so clone keeps the identity and cloneNewID builds a
 * distinct tree.
 */
package jp.co.zensavia.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import jp.co.zensavia.common.log.SSBLog;

/**
 * アプリで記録するモデルです.<BR>
 */
public class PersonalBookmarkItem implements Parcelable, Cloneable {

    /**
     * QuickAccess情報.
     */
    public static class QuickAccessData implements Parcelable, Cloneable {

        /**
         * Parcelable javaのシリアライズです.
         */
        public static final Parcelable.Creator<QuickAccessData> CREATOR =
                new Parcelable.Creator<QuickAccessData>() {
            @Override
            public QuickAccessData createFromParcel(final Parcel in) {
                // Restores the fields in the same order that writeToParcel wrote them.
                return new QuickAccessData(in);
            }

            @Override
            public QuickAccessData[] newArray(final int size) {
                return new QuickAccessData[size];
            }
        };

        /**
         * 順序です.
         */
        @SerializedName("order")
        public int mOrder = -1;

        /**
         * クイックアクセスに表示するかどうか.
         */
        @SerializedName("qaEnable")
        public boolean mEnabled = false;

        /** コンストラクター. */
        public QuickAccessData() { }

        /**
         * cloneです.
         * @return 本クラスの複製
         * @throws CloneNotSupportedException {@link CloneNotSupportedException}
         */
        @Override
        public QuickAccessData clone() throws CloneNotSupportedException {
            // A shallow copy is a full copy here, because both fields are primitives.
            return (QuickAccessData) super.clone();
        }

        /**
         * 順序を取得します.
         * @return {@link #mOrder}
         */
        public int getOrder() {
            return mOrder;
        }

        /**
         * クイックアクセスに表示するかどうかを取得します.
         * @return {@link #mEnabled}
         */
        public boolean isEnabled() {
            return mEnabled;
        }

        /**
         * クイックアクセスに表示するかどうかを設定します.
         * @param enabled 設定内容
         */
        public void setEnabled(final boolean enabled) {
            mEnabled = enabled;
        }

        /**
         * 順序を設定します.
         * @param order 順序
         */
        public void setOrder(final int order) {
            mOrder = order;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // This write order must match the Parcel constructor, which reads the order first and
            // then the flag byte.
            dest.writeInt(mOrder);
            // The boolean is stored as a byte of 1 or 0, and any nonzero byte reads back as true.
            dest.writeByte((byte)(mEnabled ? 1 : 0));
        }

        /**
         * Parcelable javaのシリアライズです.
         * @param in value.
         */
        public QuickAccessData(final Parcel in) {
            mOrder = in.readInt();
            mEnabled = in.readByte() != 0;
        }

    }

    /**
     * Parcelable javaのシリアライズです.
     */
    public static final Parcelable.Creator<PersonalBookmarkItem> CREATOR =
            new Parcelable.Creator<PersonalBookmarkItem>() {
        @Override
        public PersonalBookmarkItem createFromParcel(final Parcel in) {
            return new PersonalBookmarkItem(in);
        }

        @Override
        public PersonalBookmarkItem[] newArray(final int size) {
            return new PersonalBookmarkItem[size];
        }
    };

    /**
     * ブックマークのID.
     */
    @SerializedName("id")
    public final String mId;

    /**
     * フォルダかどうか.
     */
    @SerializedName("isFolder")
    public boolean mIsFolder = false;

    /**
     * クイックアクセス.
     */
    @SerializedName("qa")
    public QuickAccessData mQuickAccess = new QuickAccessData();

    /**
     * タイトル.
     */
    @SerializedName("title")
    public String mTitle;

    /**
     * アドレス.
     */
    @SerializedName("url")
    public String mURL;

    /**
     * 階層のレベルです.
     */
    @SerializedName("level")
    public int mLevel;

    /**
     * HTMLに存在するタッチアイコン情報です.
     */
    @SerializedName("hasTouchIcon")
    public boolean mHasTouchIcon = false;

    /**
     * アイテムです.
     */
    @SerializedName("items")
    public List<PersonalBookmarkItem> mItems = null;

    /**
     * Constractor.
     * @param title タイトル
     * @param url URL
     * @param level ブックマークの階層のレベル
     */
    public PersonalBookmarkItem(final String title, final String url, final int level) {
        // Passing a null ID makes the four-argument constructor generate a random UUID.
        this(null, title, url, level);
    }

    /**
     * Constractor.
     * @param idStr ID
     * @param title タイトル
     * @param url URL
     * @param level ブックマークの階層のレベル
     */
    public PersonalBookmarkItem(final String idStr,
            final String title, final String url, final int level) {
        mTitle = title;
        mURL = url;
        mLevel = level;

        // Only null triggers generation, so an empty string is kept as the ID unchanged.
        if (idStr == null) {
            mId = UUID.randomUUID().toString();
        } else {
            mId = idStr;
        }
    }

    /**
     * Parcelable javaのシリアライズです.
     * @param in value.
     */
    public PersonalBookmarkItem(final Parcel in) {
        // Every read must follow writeToParcel's order exactly, or each later value would be read
        // from the wrong position.
        mId = in.readString();
        mIsFolder = in.readByte() != 0;
        mLevel = in.readInt();
        mTitle = in.readString();
        mURL = in.readString();
        // Returns null when writeToParcel wrote a null mQuickAccess, for example after
        // removeQuickAccessData.
        mQuickAccess = in.readParcelable(QuickAccessData.class.getClassLoader());
        mHasTouchIcon = in.readByte() != 0;

        // The flag byte is 0 both for a null list and for an empty one, so an empty child list
        // comes back as null.
        final boolean hasData = in.readByte() != 0;
        if (hasData) {
            // Rebuilds the children through this same CREATOR, which restores the whole subtree
            // recursively.
            mItems = in.createTypedArrayList(CREATOR);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * HTMLにタッチアイコンが存在するかどうかの判定結果を取得します.<BR>
     * 1件でもタッチアイコンが存在した場合trueを返却.<BR>
     * 省略時にはfalseで返却.<BR>
     * @return mHasTouchIcon trueの場合タッチアイコン存在<BR>
     *
     */
    public boolean getHasTouchIcon() {
        return mHasTouchIcon;
    }

    /**
     * 子要素を追加します.（Parser用）.
     * @param item item.
     */
    public void addItem(final PersonalBookmarkItem item) {
        // Creates the list on the first child. Adding a child does not set mIsFolder, so setLevel
        // will not reach this child unless setFolder is also called.
        if (mItems == null) {
            mItems = new ArrayList<PersonalBookmarkItem>();
        }
        mItems.add(item);
    }

    /**
     * クイックアクセス情報を除去します.
     * @return trueの場合はクイックアクセスに含まれていた場合.
     */
    public boolean removeQuickAccessData() {
        boolean ret = false;

        if (mQuickAccess != null) {
            // Reports true only when the item held a position (order of 0 or more), whatever its
            // enabled flag was. After this, getDisplayAtQuickAccess returns false, and the order
            // getter and setter create fresh default data.
            ret = mQuickAccess.getOrder() > -1;
            mQuickAccess = null;
        }

        return ret;
    }

    /**
     * 情報を初期化します.
     */
    public void clearDisplayAtQuickAccess() {
        // A null object means there is nothing to reset, and unlike the setters this method does
        // not create one.
        if (mQuickAccess == null) {
            return;
        }

        mQuickAccess.setEnabled(false);
        mQuickAccess.setOrder(-1);
    }

    /**
     * 複製します.
     * @return 複製
     * @throws CloneNotSupportedException 想定外例外
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field, including the final mId, so the copy equals the
        // original.
        final PersonalBookmarkItem cloneItem = (PersonalBookmarkItem) super.clone();

        if (mItems != null) {
            // The clone gets its own list, but that list holds the same child objects. Adding or
            // removing children on the clone leaves the original alone, while editing a child
            // affects both.
            cloneItem.mItems =
                    new ArrayList<>(mItems);
        }
        if (mQuickAccess != null) {
            // Copies the quick-access data so that toggling it on the clone does not change the
            // original.
            cloneItem.mQuickAccess = mQuickAccess.clone();
        }

        return cloneItem;
    }

    /**
     * 新しいIDで複製します.
     * @return clone
     */
    public PersonalBookmarkItem cloneNewID() {
        // The null ID gives the copy a new UUID, so it is not equal to the original.
        final PersonalBookmarkItem cloneItem =
                new PersonalBookmarkItem(null, mTitle, mURL, mLevel);
        cloneItem.mIsFolder = mIsFolder;
        if (mQuickAccess != null) {
            try {
                cloneItem.mQuickAccess = mQuickAccess.clone();
                // An enabled copy keeps its enabled flag but loses its position (order becomes
                // -1). A disabled copy keeps its order value.
                if (cloneItem.mQuickAccess.isEnabled()) {
                    cloneItem.mQuickAccess.setOrder(-1);
                }
            } catch (CloneNotSupportedException e) {
                // If cloning fails, the copy keeps the default QuickAccessData that its field
                // initializer created (order -1, disabled).
                SSBLog.d(e);
            }
        } else {
            // The explicit null is needed because the constructor's field initializer would
            // otherwise leave a fresh default object.
            cloneItem.mQuickAccess = null;
        }

        cloneItem.mHasTouchIcon = mHasTouchIcon;

        // Each child is copied with cloneNewID as well, so every node in the subtree gets a new ID
        // and the same order reset.
        if (mItems != null) {
            cloneItem.mItems = new ArrayList<>();
            for (PersonalBookmarkItem item : mItems) {
                final PersonalBookmarkItem clonedItem =
                        item.cloneNewID();
                cloneItem.mItems.add(clonedItem);
            }
        }
        return cloneItem;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof PersonalBookmarkItem) {
            // Compares only the IDs, so two items with the same ID but different titles or URLs
            // are equal.
            return ((PersonalBookmarkItem) o).getId().equals(mId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same ID as equals, which keeps hashing consistent with equality.
        return mId == null ? 0 : mId.hashCode();
    }

    /**
     * クイックアクセスに表示されるかを取得します.
     * @return 表示された場合true.<br>
     */
    public boolean getDisplayAtQuickAccess() {
        // A null quick-access object counts as not shown.
        return mQuickAccess != null && mQuickAccess.isEnabled();
    }

    /**
     * IDを取得します.
     * @return IDを取得します.
     */
    public String getId() {
        return mId;
    }

    /**
     * 子要素リストを取得します.
     * @return {@link #mItems}
     */
    public List<PersonalBookmarkItem> getItems() {
        return mItems;
    }

    /**
     * 階層のレベルを取得します.
     * @return {@link #mLevel}
     */
    public int getLevel() {
        return mLevel;
    }

    /**
     * クイックアクセスの表示順序を取得します.
     * @return 表示順序
     */
    public int getQuickAccessOrder() {
        // As a side effect, an item whose quick-access data was removed gets a new default object
        // and reports -1.
        if (mQuickAccess == null) {
            mQuickAccess = new QuickAccessData();
        }

        return mQuickAccess.getOrder();
    }

    /**
     * タイトルを取得します.
     * @return タイトルを取得します.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * URLを取得します.
     * @return URLを取得します.
     */
    public String getURL() {
        return mURL;
    }

    /**
     * フォルダかどうかの結果を取得します.
     * @return trueの場合はフォルダ扱いとなります.
     */
    public boolean isFolder() {
        return mIsFolder;
    }

    /**
     * クイックアクセスに表示します.
     */
    public void setDisplayAtQuickAccess() {
        if (mQuickAccess == null) {
            mQuickAccess = new QuickAccessData();
        }

        mQuickAccess.setEnabled(true);
    }

    /**
     * フォルダにします.
     */
    public void setFolder() {
        mIsFolder = true;
    }

    /**
     * HTMLにタッチアイコンが存在するかどうかの判定結果を設定します.<BR>
     * 1件でもタッチアイコンが存在した場合trueを返却します.<BR>
     * @param hasTouchIcon タッチアイコン存在判定フラグ trueの場合タッチアイコンが存在
     */
    public void setHasTouchIcon(final boolean hasTouchIcon) {
        mHasTouchIcon = hasTouchIcon;
    }

    /**
     * 子要素を設定します.
     * @param items {@link #mItems}
     */
    public void setItems(final List<PersonalBookmarkItem> items) {
        mItems = items;
    }

    /**
     * 階層を設定します.
     * @param level {@link #mLevel}
     */
    public void setLevel(final int level) {
        mLevel = level;
        // The new level passes down only through nodes marked as folders that have children. For
        // example, setLevel(2) on a folder gives its children level 3 and the children of its
        // subfolders level 4.
        if (isFolder() && mItems != null && mItems.size() > 0) {
            for (PersonalBookmarkItem item : mItems) {
                item.setLevel(level + 1);
            }
        }
    }

    /**
     * クイックアクセスの表示順序を設定します.
     * @param order 表示順. -1は使用しないでください.<br>
     *              （順序の識別に使ってる）.
     */
    public void setQuickAccessOrder(final int order) {
        // Creates default data on demand, so setting an order never fails on an item whose data
        // was removed.
        if (mQuickAccess == null) {
            mQuickAccess = new QuickAccessData();
        }

        mQuickAccess.setOrder(order);
    }

    /**
     * タイトルを設定します.
     * @param title タイトル
     */
    public void setTitle(final String title) {
        mTitle = title;
    }

    /**
     * URLを設定します.
     * @param URL URL
     */
    public void setURL(final String URL) {
        mURL = URL;
    }

    /**
     * itemsをフォルダの階層数チェックをもとにリミット内にトリミングします.
     */
    public void trimItems() {
        // Checks each node against its own stored mLevel, not a depth counted from here, so the
        // result depends on levels having been kept correct, for example through setLevel.
        // Non-folder children are always kept.
        if (mItems != null) {
            Iterator<PersonalBookmarkItem> iter = mItems.iterator();

            while (iter.hasNext()) {
                PersonalBookmarkItem item = iter.next();
                if (item.isFolder()) {
                    // Only a level of exactly 8 triggers removal, and it removes every child
                    // folder of this node together with its whole subtree. At any other level,
                    // child folders that have children are trimmed recursively.
                    if (mLevel == 8) {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // during the loop.
                        iter.remove();
                    } else if (item.getItems() != null) {
                        item.trimItems();
                    }
                }
            }
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // This write order must match the Parcel constructor field for field.
        dest.writeString(mId);
        dest.writeByte((byte)(mIsFolder ? 1 : 0));
        dest.writeInt(mLevel);
        dest.writeString(mTitle);
        dest.writeString(mURL);
        // writeParcelable allows null and records the class, and the constructor reads it back
        // with QuickAccessData's class loader.
        dest.writeParcelable(mQuickAccess, flags);
        dest.writeByte((byte)(mHasTouchIcon ? 1 : 0));

        // An empty list is written the same way as a null list, with a 0 flag and no list data.
        final boolean hasData = mItems != null && mItems.size() > 0;
        dest.writeByte((byte)(hasData ? 1 : 0));
        if (hasData) {
            dest.writeTypedList(mItems);
        }
    }
}
