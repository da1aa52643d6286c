/*
 * Holds the HTML code for a quick-access item together with an optional last-modified date, and
 * carries both across an Android Parcel. A null date is stored as -1 and turned back into null
 * when read.
 */
package jp.co.zensavia.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class QuickAccessHtmlInfo implements Parcelable {

    public static final Creator<QuickAccessHtmlInfo> CREATOR = new Creator<QuickAccessHtmlInfo>() {

        @Override
        public QuickAccessHtmlInfo createFromParcel(final Parcel source) {
            return new QuickAccessHtmlInfo(source);
        }

        @Override
        public QuickAccessHtmlInfo[] newArray(final int size) {
            return new QuickAccessHtmlInfo[size];
        }
    };

    public final String htmlCode;

    /** 最終更新日時. */
    public Date lastModified = null;

    public QuickAccessHtmlInfo(final Parcel source) {
        // Reads in the same order that writeToParcel writes.
        htmlCode = source.readString();
        final long modified = source.readLong();
        // A stored time of -1 always reads back as null.
        lastModified = modified != -1 ? new Date(modified) : null;
    }

    /**
     * コンストラクター.
     * @param code HTMLコード
     */
    public QuickAccessHtmlInfo(final String code) {
        // lastModified stays null until setLastModified is called.
        htmlCode = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 最終更新日時を設定します.
     * @param m 最終更新日時
     */
    public void setLastModified(final Date m) {
        lastModified = m;
    }

    /**
     * HTMLコードを取得します.
     * @return HTMLコード
     */
    public String getHtmlCode() {
        return htmlCode;
    }

    /**
     * 最終更新日時を取得します.
     * @return 最終更新日時
     */
    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(htmlCode);
        // For example, a null date is written as -1, and Date(0) is written as 0, which reads back
        // as the epoch date.
        dest.writeLong(lastModified == null ? -1L : lastModified.getTime());
    }
}
