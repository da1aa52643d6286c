/*
 * Models one quick access list entry, which can be a default item, an app, a personal bookmark, an
 * initial item or a section header, and is saved both as JSON through Gson field names and as an
 * Android Parcel. The entry's kind comes from which reference field is non-null, checked in a
 * fixed priority that getType, getLabel and equals(String) share. Header rows keep order at -1
 * because setOrder ignores them. The parcel constructor must read fields in exactly the sequence
 * writeToParcel writes them.
 */
package jp.co.zensavia.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class QuickAccessItem implements Parcelable {
    //並び順
    @SerializedName("order")
    public int order = -1;
    //有効/無効
    @SerializedName("enable")
    public boolean enable = true;

    /**
     * Nullable so that "no default position" differs from position 0; the parcel form writes a
     * presence byte ahead of it.
     */
    @SerializedName("defaultOrder")
    public Integer defaultOrder = null;

    @SerializedName("defaultId")
    public QuickAccess.DefaultItem defaultItem = null;

    @SerializedName("pbId")
    public String personalBookmarkId = null;

    @SerializedName("app")
    public MenuApps.APP app = null;

    @SerializedName("initialItem")
    public QuickAccessInitialItem initialItem = null;

    /**
     * Gson skips transient fields, so header and title exist only in memory and in the parcel,
     * never in saved JSON.
     */
    public transient String header = null;
    public transient boolean hasHeader = false;

    public transient String title = null;

    public int getOrder() {
        return order;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean _enable) {
        this.enable = _enable;
    }

    public static QuickAccessItem ofHeader(String _title) {
        QuickAccessItem newItem = new QuickAccessItem();
        newItem.setHeader(_title);
        return newItem;
    }

    public void setTitle(String _title) {
        this.title = _title;
    }

    /**
     * A null title leaves hasHeader as it was, so this method can set the header flag but never
     * clear it.
     */
    public final void setHeader(String _title) {
        this.header = _title;
        if (_title != null) {
            hasHeader = true;
        }
    }

    /**
     * Dispatches on the argument's runtime type to the typed overloads below; two QuickAccessItem
     * objects are equal only when they are the same instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof String) {
            return equals((String)obj);
        }

        if (obj instanceof MenuApps.APP) {
            return equals((MenuApps.APP)obj);
        }

        if (obj instanceof QuickAccessInitialItem) {
            return equals((QuickAccessInitialItem)obj);
        }

        if (obj instanceof QuickAccessItem) {
            return this == obj;
        }
        return false;
    }

    public QuickAccess.DefaultItem getDefaultItem() {
        return defaultItem;
    }

    /**
     * Uses the default item's id when one is set, otherwise the personal bookmark id; an entry
     * built with QuickAccessItem("bm1") equals "bm1", while an app entry equals no string.
     */
    public boolean equals(String id) {
        if (id == null) {
            return false;
        }

        if (defaultItem != null) {
            return defaultItem.getId().equals(id);
        }
        else {
            if (personalBookmarkId != null) {
                return personalBookmarkId.equals(id);
            }
            else {
                return false;
            }
        }
    }

    /**
     * Compares application names rather than enum identity; an entry with no app never matches.
     */
    public boolean equals(MenuApps.APP app) {
        if (this.app != null) {
            return this.app.toApplicationName().equals(app.toApplicationName());
        }
        else {
            return false;
        }
    }

    /**
     * Labels must match, and the URLs must be both null or equal; one null URL against a non-null
     * one gives false.
     */
    public boolean equals(QuickAccessInitialItem item) {
        if (initialItem == null) { return false; }

        if (initialItem.getURL() == null &&
                item.getURL() == null) {
            return initialItem.getLabel().equals(item.getLabel());
        }

        if (initialItem.getURL() != null &&
                item.getURL() != null) {
            return (initialItem.getLabel().equals(item.getLabel()) &&
                    initialItem.getURL().equals(item.getURL()));
        }

        return false;
    }

    public String getHeader() {
        return (header);
    }

    /**
     * Follows the same priority as getType; a personal bookmark's label is its title, not its id,
     * so it is null until a title is set.
     */
    public String getLabel() {
        if (defaultItem != null) {
            return defaultItem.getDefaultLabel();
        }
        else if (app != null){
            return app.toLabel();
        }
        else if (personalBookmarkId != null) {
            return title;
        }
        else if (initialItem != null) {
            return initialItem.getLabel();
        }

        return null;
    }

    public QuickAccessItem() {

    }

    public QuickAccessItem(QuickAccess.DefaultItem _defaultItem, Integer _defaultOrder) {
        defaultItem = _defaultItem;
        defaultOrder = _defaultOrder;
    }

    public QuickAccessItem(String _pbId) {
        personalBookmarkId = _pbId;
    }

    public QuickAccessItem(MenuApps.APP _app, Integer _defaultOrder) {
        app = _app;
        defaultOrder = _defaultOrder;
    }

    /**
     * Takes over the initial item's order: with order 3, both order and defaultOrder become 3;
     * with a null order, order is -1 and defaultOrder is null. The passed item's order is then set
     * to null, so the caller's object changes.
     */
    public QuickAccessItem(QuickAccessInitialItem _item) {
        initialItem = _item;
        defaultOrder = initialItem.getOrder();

        order =
                (initialItem.getOrder() != null) ?
                        initialItem.getOrder().intValue()
                        : -1;
        initialItem.setOrder(null);
    }

    /**
     * hasHeader is rebuilt from the header text, so an empty header comes back with hasHeader
     * false.
     */
    public QuickAccessItem(Parcel in) {
        order = in.readInt();
        enable = in.readByte() == 1;

        boolean hasDefaultOrder = in.readByte() != 0;
        if (hasDefaultOrder) {
            defaultOrder = in.readInt();
        } else {
            defaultOrder = null;
        }

        // The default item travels as its id and is looked up again with fromId.
        defaultItem = QuickAccess.DefaultItem.fromId(in.readString());
        personalBookmarkId = in.readString();
        app = in.readParcelable(MenuApps.APP.class.getClassLoader());

        header = in.readString();
        hasHeader = !(header == null || header.length() == 0);

        title = in.readString();
        initialItem = in.readParcelable(QuickAccessInitialItem.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(order);
        dest.writeByte((byte)(enable ? 1 : 0));

        dest.writeByte((byte)(defaultOrder == null ? 0 : 1));
        if (defaultOrder != null) {
            dest.writeInt(defaultOrder.intValue());
        }

        dest.writeString(defaultItem == null ? null : defaultItem.getId());
        dest.writeString(personalBookmarkId);
        dest.writeParcelable(app, flags);
        dest.writeString(header);
        dest.writeString(title);
        dest.writeParcelable(initialItem, flags);
    }

    public static final Parcelable.Creator<QuickAccessItem> CREATOR = new Parcelable.Creator<QuickAccessItem>() {
        @Override
        public QuickAccessItem createFromParcel(Parcel in) {
            return new QuickAccessItem(in);
        }

        @Override
        public QuickAccessItem[] newArray(int size) {
            return new QuickAccessItem[size];
        }
    };

    /**
     * Header rows must keep order at -1 so that isHeader stays true.
     */
    public void setOrder(int newOrder) {
        if (!hasHeader) {
            order = newOrder;
        }
    }

    public Integer getDefaultOrder() {
        return defaultOrder;
    }

    public void setDefaultOrder(Integer newOrder) {
        defaultOrder = newOrder;
    }

    /**
     * When several fields are set, the first one in this order wins; for example, defaultItem plus
     * app reports DEFAULT. HEADER is reached only when all four reference fields are null.
     */
    public QuickAccess.itemType getType() {
        if (defaultItem != null) {
            return QuickAccess.itemType.DEFAULT;
        }
        else if (app != null) {
            return QuickAccess.itemType.APP;
        }
        else if (personalBookmarkId != null) {
            return QuickAccess.itemType.PERSONAL_BOOKMARK;
        }
        else if (initialItem != null) {
            return QuickAccess.itemType.INITIAL;
        }
        else if (isHeader()) {
            return QuickAccess.itemType.HEADER;
        }
        else {
            return QuickAccess.itemType.INVALID;
        }
    }
    public boolean isHeader() {
        return hasHeader && order == -1;
    }

    public MenuApps.APP getApp() {
        return app;
    }

    /**
     * True for headers and INVALID entries alike, since neither sets a content reference.
     */
    public boolean isNull() {
        return (app == null &&
                personalBookmarkId == null &&
                defaultItem == null &&
                initialItem == null);
    }

    public String getTitle() {
        return title;
    }

    public QuickAccessInitialItem getInitialItem() {
        return (initialItem);
    }

    public String getPersonalBookmarkID() { return personalBookmarkId; }
}
