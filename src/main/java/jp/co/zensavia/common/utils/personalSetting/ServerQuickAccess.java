/*
 * Holds the quick-access list sent to the server. Built from local data, it combines fixed entries
 * (defaults, apps and initial items) of type 0 with type-1 entries for bookmarks flagged for quick
 * access anywhere in the folder tree. It sorts them with one shared order comparator and renumbers
 * the visible ones from 1. PersonalSettingInfo uses the same comparator when going the other way.
 */
package jp.co.zensavia.common.utils.personalSetting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.zensavia.common.utils.PersonalBookmarkData;
import jp.co.zensavia.common.utils.PersonalBookmarkItem;
import jp.co.zensavia.common.utils.QuickAccessItem;

/**
 * 個人設定のquick-access要素
 * @hide
 */
public class ServerQuickAccess implements Parcelable {

    @SerializedName(value = "item")
    public List<ServerQuickAccessItem> items;

    /**
     * A zero flag leaves items null; see writeToParcel.
     */
    public ServerQuickAccess(Parcel in) {
        if(in.readByte() != 0)
            items = in.createTypedArrayList(ServerQuickAccessItem.CREATOR);
    }

    /**
     * Bookmarkデータ内に含まれる「クイックアクセスとして表示」の項目を抜き出す
     *
     * @param list specify bookmark items
     * @return 作成した個人設定のクイックアクセス項目
     */
    public final List<ServerQuickAccessItem> collectQuickAccessItems(
                                        List<PersonalBookmarkItem> list) {
        List<ServerQuickAccessItem> items = new ArrayList<>();
        if(list == null || list.isEmpty()) return items;
        for (PersonalBookmarkItem personalBookmarkItem : list) {
            if(personalBookmarkItem.getDisplayAtQuickAccess())
                items.add(new ServerQuickAccessItem(1,
                        personalBookmarkItem.getQuickAccessOrder(),
                        personalBookmarkItem.getId(), true));
            // Only folders are descended into, and a flagged item is added before anything inside
            // it, which gives depth-first order.
            if(personalBookmarkItem.isFolder() && personalBookmarkItem.getItems() != null
                    && !personalBookmarkItem.getItems().isEmpty()) {
                items.addAll(collectQuickAccessItems(personalBookmarkItem.getItems()));
            }
        }
        return items;
    }

    /**
     * Null orders go last, -1 goes after every other value, and the rest ascend. Example: orders
     * 3, null, -1, 1 sort as 1, 3, -1, null.
     */
    public static Comparator<ServerQuickAccessItem> createOrderComparator() {
        return new Comparator<ServerQuickAccessItem>() {
            @Override
            public int compare(ServerQuickAccessItem o1, ServerQuickAccessItem o2) {
                // orderがnullの項目は後ろへ
                if(o1.getOrder() == null && o2.getOrder() != null)
                    return 1;
                else if(o1.getOrder() != null && o2.getOrder() == null)
                    return -1;
                else if(o1.getOrder() == null && o2.getOrder() == null)
                    return 0;
                if(o1.getOrder() == -1) return o2.getOrder() == -1 ? 0 : 1;
                else if(o2.getOrder() == -1) return -1;
                if(o1.getOrder() > o2.getOrder()) return 1;
                else if(o1.getOrder().equals(o2.getOrder())) return 0;
                else return -1;
            }
        };
    }

    public ServerQuickAccess() {
        this.items = new ArrayList<>();
    }

    /**
     * @param bookmarkData quick-access data
     */
    public ServerQuickAccess(final PersonalBookmarkData bookmarkData) {
        items = new ArrayList<>();
        // Default
        final List<QuickAccessItem> list = bookmarkData.getCommonQuickAccess();
        if(list != null) {
            for (QuickAccessItem item : list) {
                ServerQuickAccessItem serverItem;
                String label = null;
                switch (item.getType()) {
                    case DEFAULT:
                    case APP:
                    case INITIAL:
                        label = item.getLabel();
                        break;
                }
                if (label != null) {
                    serverItem = new ServerQuickAccessItem(0,
                            label,
                            item.getOrder() > -1);
                    if(serverItem.isVisible())
                        serverItem.setOrder(item.getOrder());
                    items.add(serverItem);
                }
            }
        }
        // Bookmark
        items.addAll(collectQuickAccessItems(bookmarkData.getBookmark().getItems()));
        // Bookmark entries are already appended, so the sort interleaves them with fixed entries
        // by their local orders.
        Collections.sort(items, createOrderComparator());
        // visibleのみに、連番を振る(order)
        int i = 1;
        // Example: visible orders 2 and 5 plus a hidden entry become 1 and 2, and the hidden entry
        // keeps its order.
        for (ServerQuickAccessItem item : items) {
            if(item.isVisible())
                item.setOrder(i++);
        }
    }

    /**
     * Returns the live list, so callers that sort or renumber it change this object.
     */
    public List<ServerQuickAccessItem> getItems2() {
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
        // Empty and null lists both write only a zero flag.
        dest.writeByte((byte) (items != null && !items.isEmpty() ? 1 : 0));
        if(items != null && !items.isEmpty())
            dest.writeTypedList(items);
    }

    public static final Creator<ServerQuickAccess> CREATOR = new Creator<ServerQuickAccess>() {
        @Override
        public ServerQuickAccess createFromParcel(Parcel in) {
            return new ServerQuickAccess(in);
        }

        @Override
        public ServerQuickAccess[] newArray(int size) {
            return new ServerQuickAccess[size];
        }
    };
}
