/*
 * An immutable title and URL pair that is Parcelable so it can travel between Android components;
 * the CREATOR rebuilds it through the Parcel constructor.
 */
package jp.co.zensavia.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryItem implements Parcelable
{

    public HistoryItem(String title, String url)
    {
        super();
        this.title = title;
        this.url = url;
    }

    public final String title;
    public final String url;

    public String getTitle()
    {
        return title;
    }

    public String getUrl()
    {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order title then url must match the reads in the Parcel constructor.
        parcel.writeString(this.title);
        parcel.writeString(this.url);
    }

    public static final Parcelable.Creator<HistoryItem> CREATOR = new Parcelable.Creator<HistoryItem>() {

        @Override
        public HistoryItem createFromParcel(Parcel parcel) {
            return new HistoryItem(parcel);
        }

        @Override
        public HistoryItem[] newArray(int i) {
            return new HistoryItem[i];
        }
    };

    public HistoryItem(Parcel parcel) {
        // Reads the fields in the order writeToParcel wrote them.
        this.title = parcel.readString();
        this.url = parcel.readString();
    }
}
