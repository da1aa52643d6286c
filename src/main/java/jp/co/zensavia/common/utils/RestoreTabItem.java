/*
 * Holds the URL and title of a tab to restore, serialized through Gson field names and through a
 * Parcel whose read order matches its write order.
 */
package jp.co.zensavia.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RestoreTabItem implements Parcelable {
    @SerializedName("url")
    public String url = null;

    @SerializedName("title")
    public String title = null;

    public String getUrl() {
        return (url);
    }
    public String getTitle() {
        return (title);
    }

    /**
     * Both null and empty URLs count as empty, which matters because the parcel form turns a null
     * URL into an empty one.
     */
    public boolean isEmpty() {
        return (url == null || url.isEmpty());
    }

    /**
     * Matches only the exact bundled quick access page URL, including its trailing slash.
     */
    public boolean isQuickAccess() {
        return (url != null && (url.equals("file:///android_asset/quickAccess/")));
    }

    public void setTitle(String _title) {
        title = _title;
    }
    public void setURL(String _url) {
        url = _url;
    }

    public RestoreTabItem(String _url) {
        url = _url;
    }

    public boolean isFileProtocol() {
        return (url != null && url.startsWith("file://"));
    }

    //////////////////////////////////////////////////////////////////
    // Parcelable
    //////////////////////////////////////////////////////////////////

    public RestoreTabItem(Parcel in) {
        url = in.readString();
        title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nulls are written as empty strings, so after a round trip url and title are never null,
        // and isEmpty still reports such a URL as empty.
        dest.writeString(url == null ? "" : url);
        dest.writeString(title == null ? "" : title);
    }

    public static final Parcelable.Creator<RestoreTabItem> CREATOR = new Parcelable.Creator<RestoreTabItem>() {
        @Override
        public RestoreTabItem createFromParcel(Parcel in) {
            return new RestoreTabItem(in);
        }

        @Override
        public RestoreTabItem[] newArray(int size) {
            return new RestoreTabItem[size];
        }
    };
}
