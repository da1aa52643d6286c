/*
 * Holds the server-side bookmark tree under the JSON key "item". It converts local
 * PersonalBookmarkItem trees into nested ServerPersonalBookmarkItem lists and passes them through
 * a Parcel.
 */
package jp.co.zensavia.common.utils.personalSetting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.common.utils.PersonalBookmarkItem;

/**
 * 個人設定のpersonal-bookmark要素
 * @hide
 */
public class ServerPersonalBookmark implements Parcelable {

    @SerializedName(value = "item")
    public List<ServerPersonalBookmarkItem> items;

    /**
     * Walks one level of the local tree and recurses into non-empty child lists. Orders restart at
     * 1 on every level: a list of folder A containing x and y, followed by z, gives A=1, x=1, y=2,
     * z=2. Folders get type 0 and everything else type 1. The id is sent only for items shown in
     * quick access and is null otherwise.
     */
    public final List<ServerPersonalBookmarkItem> toServerItems(List<PersonalBookmarkItem> list) {
        List<ServerPersonalBookmarkItem> items = new ArrayList<>();
        ServerPersonalBookmarkItem item;
        int i = 1; // order
        for (PersonalBookmarkItem personalBookmarkItem : list) {
            item = new ServerPersonalBookmarkItem(personalBookmarkItem.isFolder() ? 0 : 1, i++,
                    personalBookmarkItem.getTitle(),
                    personalBookmarkItem.getURL(),
                    personalBookmarkItem.getDisplayAtQuickAccess() ? personalBookmarkItem.getId() : null);
            if(personalBookmarkItem.getItems() != null && !personalBookmarkItem.getItems().isEmpty())
                item.setChildren(toServerItems(personalBookmarkItem.getItems()));
            items.add(item);
        }
        return items;
    }

    public ServerPersonalBookmark() {
        items = new ArrayList<>();
    }

    /**
     * Null or empty input leaves an empty, non-null list.
     */
    public ServerPersonalBookmark(List<PersonalBookmarkItem> list) {
        if(list == null || list.isEmpty())
            items = new ArrayList<>();
        else
            this.items = toServerItems(list);
    }

    public ServerPersonalBookmark(Parcel in) {
        if(in.readByte() != 0)
            items = in.createTypedArrayList(ServerPersonalBookmarkItem.CREATOR);
    }

    public List<ServerPersonalBookmarkItem> getItems() {
        return items;
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // An empty or null list is written as a zero flag and nothing else, so after a Parcel
        // round trip items is null rather than empty. hasItems treats both cases the same.
        dest.writeByte((byte) (items != null && !items.isEmpty() ? 1 : 0));
        if(items != null && !items.isEmpty())
            dest.writeTypedList(items);
    }

    public static final Creator<ServerPersonalBookmark> CREATOR = new Creator<ServerPersonalBookmark>() {
        @Override
        public ServerPersonalBookmark createFromParcel(Parcel in) {
            return new ServerPersonalBookmark(in);
        }

        @Override
        public ServerPersonalBookmark[] newArray(int size) {
            return new ServerPersonalBookmark[size];
        }
    };
}
