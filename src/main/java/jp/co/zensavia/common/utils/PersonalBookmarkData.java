/*
 * Holds a user's bookmark tree, a list of quick access items and two timestamp strings, read from
 * JSON by Gson and passable through an Android Parcel. The timestamps are kept as UTC strings in
 * the pattern yyyy-MM-dd'T'HH:mm:ss'Z'; the string getters fall back to the current time while the
 * Date getters return null when a value is unset. hasSameTimestamps, isUploaded and the OlderThan
 * checks build on these getters to compare state. The root bookmark is final, so tree updates
 * replace its items instead of the root itself.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.securebrowserpro.R;

public class PersonalBookmarkData implements Parcelable {
    @SerializedName ("lastupdate")
    public String lastUpdate = null;
    @SerializedName ("lastmodified")
    public String lastModified = null;
    @SerializedName ("commonQuickAccess")
    public List<QuickAccessItem> commonQuickAccess = new ArrayList<QuickAccessItem>();
    @SerializedName ("bookmark")
    public final PersonalBookmarkItem bookmark;

    /**
     * Creates the root bookmark named from a string resource and calls setFolder on it, so a new
     * instance starts with an empty root.
     */
    public PersonalBookmarkData(Context context) {
        bookmark = new PersonalBookmarkItem(context.getString(R.string.personalBookmark), null, -1);
        bookmark.setFolder();
    }

    public PersonalBookmarkItem getBookmark() {
        return bookmark;
    }

    public List<QuickAccessItem> getCommonQuickAccess() {
        return commonQuickAccess;
    }

    /**
     * An unset value yields the current UTC time, not null, and nothing is stored, so two calls
     * can return different strings.
     */
    public String getLastModifiedToString() {
        if (lastModified == null || lastModified.isEmpty()) {
            return SSBUtils.getUTCDateString("yyyy-MM-dd'T'HH:mm:ss'Z'");
        }
        return lastModified;
    }

    public Date getLastModified() {
        if (lastModified == null || lastModified.isEmpty()) {
            return null;
        }
        // A string that does not match the pattern is logged and gives null, which the OlderThan
        // checks treat as older than any date.
        SimpleDateFormat df = SSBUtils.getUTCDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        Date d = null;
        try {
            d = df.parse(lastModified);
        } catch (ParseException e) {
            SSBLog.d(e);
        }
        return d;
    }

    public String getLastUpdateToString() {
        if (lastUpdate == null || lastUpdate.isEmpty()) {
            return SSBUtils.getUTCDateString("yyyy-MM-dd'T'HH:mm:ss'Z'");
        }
        return lastUpdate;
    }

    public Date getLastUpdate() {
        if (lastUpdate == null || lastUpdate.isEmpty()) {
            return null;
        }
        SimpleDateFormat df = SSBUtils.getUTCDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        Date d = null;
        try {
            d = df.parse(lastUpdate);
        } catch (ParseException e) {
            SSBLog.d(e);
        }
        return d;
    }

    /**
     * Replaces the list with a new empty one; a list returned earlier by getCommonQuickAccess is
     * no longer the one this object holds.
     */
    public void initializeCommonQuickAccess() {
        commonQuickAccess = new ArrayList<QuickAccessItem>();
    }

    public void addCommonQuickAccessItem(QuickAccessItem item) {
        commonQuickAccess.add(item);
    }

    /**
     * Copies only the child items of the given root; this object's own root is kept because the
     * field is final.
     */
    public void setBookmarkItems(PersonalBookmarkItem rootBookmark) {
        bookmark.setItems(rootBookmark.getItems());
    }

    public void setLastModifiedToNow() {
        lastModified = SSBUtils.getUTCDateString("yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    public void setLastModified(String str) {
        lastModified = str;
    }

    public void setLastUpdate(String str) {
        lastUpdate = str;
    }

    public void setCommonQuickAccess(List<QuickAccessItem> list) {
        commonQuickAccess = list;
    }

    /**
     * Compares the raw strings, not parsed dates; if either is null the result is false.
     */
    public boolean hasSameTimestamps() {
        return lastUpdate != null && lastModified != null && lastUpdate.equals(lastModified);
    }

    /**
     * The data is on the server when the last upload's time is the last change's time.
     */
    public boolean isUploaded() {
        return hasSameTimestamps();
    }

    /**
     * Gives true when the value is unset or unparsable, and also when it is strictly before date;
     * equal times give false.
     */
    public boolean lastModifiedIsOlderThan(Date date) {
        Date lastModifiedDate = getLastModified();
        return lastModifiedDate == null || lastModifiedDate.before(date);
    }

    public boolean lastUpdateIsOlderThan(Date date) {
        Date lastUpdateDate = getLastUpdate();
        return lastUpdateDate == null || lastUpdateDate.before(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The timestamps may be null here; writeString keeps null as null, unlike PassItem, which
        // writes "".
        dest.writeString(lastUpdate);
        dest.writeString(lastModified);
        dest.writeTypedList(commonQuickAccess);
        dest.writeParcelable(bookmark, flags);
    }

    /**
     * Fields are read in the write order: both timestamps, the quick access list, then the
     * bookmark tree.
     */
    public PersonalBookmarkData(Parcel source) {
        lastUpdate = source.readString();
        lastModified = source.readString();
        commonQuickAccess = source.createTypedArrayList(QuickAccessItem.CREATOR);
        bookmark = source.readParcelable(PersonalBookmarkItem.class.getClassLoader());
    }

    public static final Parcelable.Creator<PersonalBookmarkData> CREATOR = new Parcelable.Creator<PersonalBookmarkData>() {
        @Override
        public PersonalBookmarkData createFromParcel(Parcel source) {
            return new PersonalBookmarkData(source);
        }

        @Override
        public PersonalBookmarkData[] newArray(int size) {
            return new PersonalBookmarkData[size];
        }
    };
}
