/*
 * Models a node of a bookmark tree, either a folder (type 0) or a URL entry (type 1), with a
 * label, an order, an optional icon and nested children. Gson can map it to JSON, and Android can
 * pass it as a Parcel. Equality and hashing rest on a random UUID id. The transient id, level and
 * icon flag are left out of Gson's JSON. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them.
 */
package jp.co.zensavia.common.utils;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.UUID;

public class CommonBookmarkItem implements Parcelable
{
    static final public int TYPE_FOLDER = 0;
    static final public int TYPE_URL = 1;
    /**
     * Random UUID string that serves as the item's identity for equals and hashCode; because it is
     * transient, it appears only in Parcels and is absent from JSON.
     */
    protected transient String id = null;
    /**
     * Nesting depth supplied by the creator; it is kept out of JSON and carried only through
     * Parcels.
     */
    private transient int level = 0;
    @SerializedName("type")
    private int type = 0;
    @SerializedName("order")
    private int order = 0;
    @SerializedName("label")
    private String label = null;
    @SerializedName("URL")
    private String url = null;
    @SerializedName("icon")
    private Bitmap icon = null;
    /**
     * Decides whether writeToParcel includes the icon; only hasIcon() sets it, so an icon set
     * through setIcon alone is not parceled.
     */
    private transient boolean hasIconFlag = false;
    @SerializedName("item")
    private List<CommonBookmarkItem> children = null;

    /**
     * Gives each new item a fresh UUID, so two items with the same label still compare unequal.
     */
    public CommonBookmarkItem(int level, String label)
    {
        id = UUID.randomUUID().toString();
        this.level = level;
        this.label = label;
    }

    public String getId()
    {
        return id;
    }

    /**
     * Replaces the id with a new random UUID, for example for an item whose id is null; the item
     * then stops equalling copies that kept the old id.
     */
    public void setID()
    {
        id = UUID.randomUUID().toString();
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getURL()
    {
        return url;
    }

    public void setURL(String url)
    {
        this.url = url;
    }

    public Bitmap getIcon()
    {
        return icon;
    }

    /**
     * Marks the icon for inclusion in Parcels; call it alongside setIcon, or the Bitmap is dropped
     * when parceled.
     */
    public void hasIcon()
    {
        hasIconFlag = true;
    }

    public void setIcon(Bitmap icon)
    {
        this.icon = icon;
    }

    public List<CommonBookmarkItem> getItem()
    {
        return children;
    }

    public void setItem(List<CommonBookmarkItem> item)
    {
        this.children = item;
    }

    public boolean isFolder()
    {
        return type == TYPE_FOLDER;
    }

    /**
     * Two items are equal when they are the same object or share a non-null id; an item with a
     * null id equals only itself.
     */
    public boolean equals(Object obj)
    {
        if(obj instanceof CommonBookmarkItem)
        {
            String strId = ((CommonBookmarkItem) obj).getId();
            return obj == this || (strId != null && strId.equals(id));
        }
        return false;
    }

    /**
     * Agrees with equals by hashing the id; items with a null id all hash to 0.
     */
    public int hashCode()
    {
        return id != null ? id.hashCode() : 0;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeInt(level);
        dest.writeInt(type);
        dest.writeInt(order);
        dest.writeString(label);
        dest.writeString(url);
        // The one-byte flag tells the reader whether a Bitmap follows, so the icon is written only
        // when the flag is set.
        dest.writeByte((byte)(hasIconFlag ? 1 : 0));
        if (hasIconFlag)
        {
            dest.writeParcelable(icon, flags);
        }
        dest.writeTypedList(children);
    }

    public static final Parcelable.Creator<CommonBookmarkItem> CREATOR
    = new Parcelable.Creator<CommonBookmarkItem>() {
        public CommonBookmarkItem createFromParcel(Parcel in)
        {
            return new CommonBookmarkItem(in);
        }

        public CommonBookmarkItem[] newArray(int size)
        {
            return new CommonBookmarkItem[size];
        }
    };

    /**
     * Reads the fields in the same sequence as writeToParcel; reordering either side shifts every
     * later value.
     */
    private CommonBookmarkItem(Parcel in)
    {
        id = in.readString();
        level = in.readInt();
        type = in.readInt();
        order = in.readInt();
        label = in.readString();
        url = in.readString();
        hasIconFlag = in.readByte() == 1;
        if (hasIconFlag)
        {
            // The flag byte read just above decides whether a Bitmap follows, so an unflagged item
            // leaves icon null.
            icon = in.readParcelable(getClass().getClassLoader());
        }
        // Rebuilds the children recursively through CREATOR; a null list written by writeTypedList
        // comes back as null rather than as an empty list.
        children = in.createTypedArrayList(CREATOR);
    }
}
