/*
 * One node of the server bookmark tree: type, sibling order, label, URL, optional id, and nested
 * children under the same "item" key, so the JSON nests to any depth.
 */
package jp.co.zensavia.common.utils.personalSetting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 個人設定のpersonal-bookmark要素 ~ item
 * @hide
 */
public class ServerPersonalBookmarkItem implements Parcelable {

    /**
     * 0 marks a folder, as isFolder tests; ServerPersonalBookmark writes 1 for any other item.
     */
    @SerializedName(value = "type")
    public int type;
    /**
     * Position among siblings; PersonalSettingInfo sorts by it in ascending order when rebuilding
     * local items.
     */
    @SerializedName(value = "order")
    public int order;
    @SerializedName(value = "label")
    public String label;
    @SerializedName(value = "URL")
    public String url;
    /**
     * Filled by ServerPersonalBookmark only for items shown in quick access, and null otherwise.
     */
    @SerializedName(value = "id")
    public String id;

    /**
     * Stays null for leaves; hasChildren treats null and empty alike.
     */
    @SerializedName(value = "item")
    public List<ServerPersonalBookmarkItem> children = null;

    public ServerPersonalBookmarkItem(int type, int order,
                                      String label,
                                      String url, String id) {
        this.type = type;
        this.order = order;
        this.label = label;
        this.url = url;
        this.id = id;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, then a flag byte. Children are read
     * recursively with this class's own CREATOR only when that flag is nonzero.
     */
    public ServerPersonalBookmarkItem(Parcel in) {
        type = in.readInt();
        order = in.readInt();
        label = in.readString();
        url = in.readString();
        id = in.readString();
        if(in.readByte() != 0)
            children = in.createTypedArrayList(CREATOR);
    }

    public String getId() {
        return id;
    }

    public List<ServerPersonalBookmarkItem> getChildren() {
        return children;
    }

    public String getLabel() {
        return label;
    }

    public int getOrder() {
        return order;
    }

    public String getUrl() {
        return url;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    public boolean isFolder() {
        return type == 0;
    }

    public void setChildren(List<ServerPersonalBookmarkItem> children) {
        this.children = children;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.order);
        dest.writeString(this.label);
        dest.writeString(this.url);
        dest.writeString(this.id);
        // Empty child lists are written as absent, so they come back null after a Parcel round
        // trip.
        dest.writeByte((byte) (children != null && children.size() > 0 ? 1 : 0));
        if(children != null && children.size() > 0)
            dest.writeTypedList(children);
    }

    public static final Creator<ServerPersonalBookmarkItem> CREATOR = new Creator<ServerPersonalBookmarkItem>() {
        @Override
        public ServerPersonalBookmarkItem createFromParcel(Parcel in) {
            return new ServerPersonalBookmarkItem(in);
        }

        @Override
        public ServerPersonalBookmarkItem[] newArray(int size) {
            return new ServerPersonalBookmarkItem[size];
        }
    };
}
