/*
 * Describes one initial quick-access entry: a label, a URL and an optional Integer order, with
 * JSON names label, URL and order for Gson. In a Parcel, a presence byte comes before the order,
 * so a null order survives the round trip. getDefaultItem maps the label to a
 * QuickAccess.DefaultItem.
 */
package jp.co.zensavia.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class QuickAccessInitialItem implements Parcelable {

    public static final Parcelable.Creator<QuickAccessInitialItem> CREATOR =
            new Parcelable.Creator<QuickAccessInitialItem>() {

        @Override
        public QuickAccessInitialItem createFromParcel(final Parcel in) {
            return new QuickAccessInitialItem(in);
        }

        @Override
        public QuickAccessInitialItem[] newArray(final int size) {
            return new QuickAccessInitialItem[size];
        }

    };

    /** ラベルです. */
    @SerializedName("label")
    public String label;

    /** URLです. */
    @SerializedName("URL")
    public String url = null;

    /** 順序です. */
    @SerializedName("order")
    public Integer order;

    /**
     * Constructor.
     * @param label ラベル
     * @param url URL
     */
    public QuickAccessInitialItem(final String label, final String url) {
        // order stays null until setOrder is called or a parcel supplies one.
        this.label = label;
        this.url = url;
    }

    public QuickAccessInitialItem(final Parcel in) {
        // Must follow writeToParcel's layout: the presence byte, the int only when that byte is
        // nonzero, then the label and the URL.
        final boolean hasOrder = in.readByte() != 0;
        if (hasOrder) {
            // When the presence byte is 0, no int is read and order stays null.
            order = in.readInt();
        }
        label = in.readString();
        url = in.readString();
    }

    /**
     * 既定のアイテムを取得します.
     * @return アイテム
     */
    public QuickAccess.DefaultItem getDefaultItem() {
        // Looks the item up by its label, not by its URL.
        return QuickAccess.DefaultItem.fromLabel(label);
    }

    /**
     * ラベルを取得します.
     * @return ラベル
     */
    public String getLabel() {
        return label;
    }

    /**
     * 順序を取得します.
     * @return 順序
     */
    public Integer getOrder() {
        return order;
    }

    /**
     * URLを取得します.
     * @return URL
     */
    public String getURL() {
        return url;
    }

    /**
     * 順序を設定します.
     * @param order 順序
     */
    public void setOrder(final Integer order) {
        this.order = order;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // For example, a null order writes only a 0 byte, and an order of 3 writes a 1 byte
        // followed by 3.
        dest.writeByte((byte) (order == null ? 0 : 1));
        if (order != null) {
            dest.writeInt(order);
        }
        dest.writeString(label);
        dest.writeString(url);
    }
}
