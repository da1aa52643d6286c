/*
 * Holds the settings file's last-update stamp as a DATE_FORMAT string, which travels under the
 * JSON key "lastupdate" and through a Parcel as a single string.
 */
package jp.co.zensavia.common.utils.personalSetting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.SSBUtils;

/**
 * 個人設定のGeneral要素(トップ要素)
 * @hide
 */
public class General implements Parcelable {

    /**
     * The Z is a quoted literal, not a zone field, so the text carries no offset of its own; other
     * classes format dates with this same pattern to compare stamps as strings.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    @SerializedName(value = "lastupdate")
    public final String lastUpdate;

    public General () {
        this.lastUpdate = SSBUtils.getUTCDateString(DATE_FORMAT);
    }

    public General (String date) {
        this.lastUpdate = date;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Parses lastUpdate with the same pattern. If the text does not parse, the error is logged and
     * the current time is returned instead of failing.
     */
    public Date getDate() {
        Date date = null;
        try {
            SimpleDateFormat sdf = SSBUtils.getUTCDateFormat(DATE_FORMAT);
            date = sdf.parse(lastUpdate);
        }catch (ParseException e) {
            SSBLog.d(e);
            date = new Date();
        }
        return date;
    }

    /**
     * Reads the single string that writeToParcel writes.
     */
    public General(Parcel in) {
        lastUpdate = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, final int flags) {
        dest.writeString(lastUpdate);
    }

    public static final Creator<General> CREATOR = new Creator<General>() {
        @Override
        public General createFromParcel(Parcel in) {
            return new General(in);
        }

        @Override
        public General[] newArray(int size) {
            return new General[size];
        }
    };
}
