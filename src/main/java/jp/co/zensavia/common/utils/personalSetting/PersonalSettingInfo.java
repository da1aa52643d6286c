/*
 * Models the personal settings document exchanged with a server: a last-update stamp, a bookmark
 * tree and a quick-access list, each mapped to JSON by its Gson name. The constructors build it
 * from local PersonalBookmarkData, while createPersonalBookmark goes the other way and rebuilds a
 * local PersonalBookmark from the server tree and quick-access list. syncPersonalBookmark and
 * overwritePersonalBookmark both start from that rebuilt copy. The first compares update stamps
 * with the local file before saving anything; the second saves after merging policy quick access.
 * The fields also travel through a Parcel, with presence flags for the two optional parts.
 */
package jp.co.zensavia.common.utils.personalSetting;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.MenuApps;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.PersonalBookmarkData;
import jp.co.zensavia.common.utils.PersonalBookmarkItem;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.QuickAccessInitialItem;
import jp.co.zensavia.common.utils.QuickAccessItem;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.securebrowserpro.Application_SSB;

/**
 * 「個人設定ファイル」を示すクラス
 * @hide
 */
public class PersonalSettingInfo implements Parcelable {

    @SerializedName(value = "general")
    public General general;

    @SerializedName(value = "personal-bookmark")
    public ServerPersonalBookmark personalBookmark;

    @SerializedName(value = "quick-access")
    public ServerQuickAccess quickAccess;

    /**
     * Without local data every part is empty and General stamps itself. Otherwise the stamp is the
     * data's last-modified string, and quick access is copied only when the flag is true; if not,
     * it is left as an empty list.
     */
    public PersonalSettingInfo(PersonalBookmarkData bookmarkData,
                               boolean quickAccess) {
        if(bookmarkData == null) {
            this.general = new General();
            this.personalBookmark = new ServerPersonalBookmark();
            this.quickAccess = new ServerQuickAccess();
        }else {
            this.general = new General(bookmarkData.getLastModifiedToString());
            this.personalBookmark =
                    toServerBookmark(bookmarkData.getBookmark().getItems());
            if(quickAccess)
                this.quickAccess = new ServerQuickAccess(bookmarkData);
            else
                this.quickAccess = new ServerQuickAccess();
        }
    }

    /**
     * Builds as if quick access were wanted, then replaces it with an empty list when policy
     * forbids editing quick access or the new-tab page setting is anything but 1.
     * syncPersonalBookmark applies the same test.
     */
    public PersonalSettingInfo(Context context,
                               PersonalBookmarkData bookmarkData) {
        this(bookmarkData, true);
        if(!SSGPolicyUtil.allowEditOfQuickAccess(context) ||
                SSGPolicyUtil.getPage_onNewTab(context) != 1)
            this.quickAccess = new ServerQuickAccess();
    }

    /**
     * Reads in the order writeToParcel writes: general, then a presence byte before each of
     * personalBookmark and quickAccess. A zero byte leaves that field null.
     */
    @SuppressWarnings("WeakerAccess")
    public PersonalSettingInfo(Parcel in) {
        this.general = in.readParcelable(General.class.getClassLoader());
        if(in.readByte() != 0)
            this.personalBookmark = in.readParcelable(ServerPersonalBookmark.class.getClassLoader());
        if(in.readByte() != 0)
            this.quickAccess = in.readParcelable(ServerQuickAccess.class.getClassLoader());
    }

    /**
     * Turns a server bookmark list into local items at the given depth, recursing into children
     * with depth + 1. It returns null rather than an empty list when nothing is converted,
     * including when every entry is null.
     */
    public final List<PersonalBookmarkItem> convertBookmarkItems(List<ServerPersonalBookmarkItem> serverItems,
                                                                 int depth) {
        List<PersonalBookmarkItem> list = new ArrayList<>();
        // Sorts the caller's list in place by ascending order. Null entries go last: o1 null and
        // o2 not gives 1 - 0 = 1, the reverse gives -1. The loop then skips those nulls.
        Collections.sort(serverItems, new Comparator<ServerPersonalBookmarkItem>() {
            @Override
            public int compare(ServerPersonalBookmarkItem o1, ServerPersonalBookmarkItem o2) {
                if(o1 == null || o2 == null) return (o1 == null ? 1 : 0) - (o2 == null ? 1 : 0);
                if(o1.getOrder() > o2.getOrder()) return 1;
                else if(o1.getOrder() == o2.getOrder()) return 0;
                else return -1;
            }
        });
        for (ServerPersonalBookmarkItem serverPersonalBookmarkItem : serverItems) {
            if (serverPersonalBookmarkItem == null)
                continue;

            PersonalBookmarkItem item = new PersonalBookmarkItem(serverPersonalBookmarkItem.getId(),
                    serverPersonalBookmarkItem.getLabel(),
                    serverPersonalBookmarkItem.getUrl(), depth);
            if (serverPersonalBookmarkItem.isFolder()) {
                // フォルダに設定
                item.setFolder();
            }
            if (serverPersonalBookmarkItem.hasChildren()) {
                // ネストする場合は、childrenのdepthも設定
                item.setItems(convertBookmarkItems(serverPersonalBookmarkItem.getChildren(), depth + 1));
            }
            list.add(item);
        }
        return list.size() == 0 ? null : list;
    }

    public final ServerPersonalBookmark toServerBookmark(List<PersonalBookmarkItem> items) {
        if(items == null || items.isEmpty())
            return new ServerPersonalBookmark();
        return new ServerPersonalBookmark(items);
    }

    public final Date getLastUpdateDate() {
        return general.getDate();
    }

    /**
     * Formats the date with DATE_FORMAT and compares the text with the stored stamp, so it matches
     * only to the second. A null date never matches.
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "WeakerAccess"})
    public boolean sameDate(@Nullable final Date date) {
        if(date == null) return false;
        SimpleDateFormat sdf = SSBUtils.getUTCDateFormat(General.DATE_FORMAT);
        return general.getLastUpdate().equals(sdf.format(date));
    }

    public String getLastUpdateToString() {
        return general.getLastUpdate();
    }

    /**
     * Rebuilds a local PersonalBookmark from this server data. Both local stamps take the server's
     * lastUpdate string, and the bookmark tree replaces the root's items starting at depth 0.
     * Quick-access entries become either fixed items added to the data or flags on matching
     * bookmarks. Nothing is saved here; callers decide whether to write the result.
     */
    public PersonalBookmark createPersonalBookmark(final Context context, final String saveDir) {
        final PersonalBookmark bookmark = new PersonalBookmark(context, saveDir, false);
        bookmark.setLastUpdate(general.getLastUpdate());
        bookmark.setLastModified(general.getLastUpdate());
        // 変換
        final PersonalBookmarkData data = bookmark.getBookmarkData();
        final PersonalBookmarkItem item = data.getBookmark();
        if(personalBookmark != null && personalBookmark.hasItems())
            item.setItems(convertBookmarkItems(personalBookmark.getItems(), 0));
        if(quickAccess != null && quickAccess.hasItems()) {
            int i = 0;
            // getItems2 returns the live list, so the sort and renumbering below also change this
            // object's quick-access data.
            List<ServerQuickAccessItem> items = quickAccess.getItems2();
            Collections.sort(items, ServerQuickAccess.createOrderComparator());
            // 非表示の固定項目を除いて順番を振り直す
            for (final ServerQuickAccessItem serverItem : items) {
                // Only hidden fixed entries are skipped; bookmark entries are numbered whatever
                // their visibility. Example: sorted entries visible-fixed, bookmark, hidden-fixed,
                // visible-fixed get 0, 1, unchanged, 2.
                if(serverItem.isPrimaryType() && !serverItem.isVisible())
                    continue;
                serverItem.setOrder(i++);
            }
            final List<QuickAccessInitialItem> initials = getQuickAccessInitials(context);
            for (final ServerQuickAccessItem serverItem : items) {
                // A fixed entry is resolved by its label: first as a built-in default item, then
                // as a menu app, and finally as a policy initial item whose URL is looked up by
                // the same label.
                if(serverItem.isPrimaryType()) {
                    QuickAccess.DefaultItem defaultItem =
                            QuickAccess.DefaultItem.fromLabel(serverItem.getLabel());
                    final QuickAccessItem ai;
                    if(defaultItem == null) {
                        MenuApps.APP app = MenuApps.getAppFromLabel(serverItem.getLabel());
                        if(app != null)
                            ai = new QuickAccessItem(app, null);
                        else {
                            final QuickAccessInitialItem initialItem =
                                    new QuickAccessInitialItem(serverItem.getLabel(),
                                            findUrlByLabel(initials, serverItem.getLabel()));
                            ai = new QuickAccessItem(initialItem);
                        }
                    }else
                        ai = new QuickAccessItem(defaultItem, null);
                    // 個人設定でorderがvisibleの場合のみ、表示設定
                    if(serverItem.isVisible()){
                        ai.setOrder(serverItem.getOrder());
                        ai.setDefaultOrder(serverItem.getOrder()); // 初期設定も変更しておく
                    }
                    data.addCommonQuickAccessItem(ai);
                }else {
                    // A non-fixed entry only marks an existing bookmark found by the entry's
                    // label; if none matches, the entry is dropped.
                    PersonalBookmarkItem bookmarkItem = bookmark.findBookmarkItem(serverItem.getLabel());
                    if (bookmarkItem != null) {
                        bookmarkItem.setDisplayAtQuickAccess(); // visible
                        bookmarkItem.setQuickAccessOrder(serverItem.getOrder());
                    }
                }
            }
        }
        return bookmark;
    }

    /**
     * Returns policy initials only when the application object is Application_SSB with a connected
     * access point that has data. A null context and every other case give null, which
     * findUrlByLabel treats as no match.
     */
    public final List<QuickAccessInitialItem> getQuickAccessInitials(Context context) {
        if(context == null) return null;
        if (context.getApplicationContext() instanceof Application_SSB) {
            final AccessPoint ap =
                    ((Application_SSB) context.getApplicationContext()).getConnectedAccessPoint();
            if (ap != null) {
                if (ap.getData() != null)
                    return SSGPolicyUtil.getQuickAccessInitials(context);
            }
        }
        return null;
    }

    // ラベルに対応するURLを探す
    public final String findUrlByLabel(List<QuickAccessInitialItem> items, String label) {
        if(items == null || items.isEmpty()) return null;
        for(QuickAccessInitialItem item: items) {
            if(item.getLabel().equals(label))
                return item.getURL();
        }
        return null;
    }

    /**
     * Unlike syncPersonalBookmark, this saves the server version without comparing stamps. Fixed
     * quick-access items come from policy, or from the common defaults when policy gives null, and
     * are merged in before the file is written.
     */
    public void overwritePersonalBookmark(final Context context, final String saveDir) {
        // 個人設定の保存
        final PersonalBookmark bookmark = createPersonalBookmark(context, saveDir);
        List<QuickAccessItem> quickAccessItems = QuickAccess.getQuickAccessOfPolicy(context);
        if (quickAccessItems == null) {
            quickAccessItems = QuickAccess.createCommonQuickAccess(context);
        }
        bookmark.mergeCommonQuickAccessItems(quickAccessItems);
        bookmark.saveDataToFile(); // 個人設定ファイル保存
    }

    /**
     * サーバの個人設定とローカルのお気に入りを同期する。
     *
     * @return ローカルと同期済みの場合 true
     */
    public boolean syncPersonalBookmark(Context context, final String saveDir) {
        // Clears quick access on this object itself, not only for this call, so
        // createPersonalBookmark below and any later use skip it.
        if(!SSGPolicyUtil.allowEditOfQuickAccess(context) ||
                SSGPolicyUtil.getPage_onNewTab(context) != 1)
            quickAccess = null;
        final PersonalBookmark bookmark = createPersonalBookmark(context, saveDir);
        final PersonalBookmark currentBook = new PersonalBookmark(context, saveDir);
        // Three cases follow. A local file with no stamps and no data gets the server copy saved,
        // and the method reports synced. Local data without a last-update stamp gets a stamp one
        // hour before the server's, and the method returns false. When a local stamp is present,
        // it is compared as text with the server's, and only an exact match counts as synced.
        if (currentBook.getLastUpdate() == null) {
            if (currentBook.getLastModified() == null) {
                if (!currentBook.isExistLocalData()) {
                    bookmark.saveDataToFile(); // 個人設定ファイルがなければ、それをそのまま保存
                    return true;
                }
                else {
                    // サーバの更新時間の1時間前を最終更新日時に設定
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(getLastUpdateDate());
                    // Example: a server stamp at 12:00:00Z becomes 11:00:00Z, so the local copy
                    // reads as older than the server's.
                    cal.add(Calendar.HOUR, -1);
                    SimpleDateFormat sdf = SSBUtils.getUTCDateFormat(General.DATE_FORMAT);
                    currentBook.updateLastUpdate(sdf.format(cal.getTime()));
                }
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(getLastUpdateDate());
                cal.add(Calendar.HOUR, -1);
                SimpleDateFormat sdf = SSBUtils.getUTCDateFormat(General.DATE_FORMAT);
                currentBook.updateLastUpdate(sdf.format(cal.getTime()));
            }
        } else {
            if(currentBook.getLastModified() == null)
                currentBook.setLastModified(currentBook.getLastUpdateToString());
            // Equal stamps mean the local file already matches the server. If the local copy still
            // needs uploading, it is saved and uploaded instead of being replaced.
            if (currentBook.getLastUpdate().equals(bookmark.getLastUpdate())) {
                if(currentBook.needUpload()) // シンクロ下書きならアップロード
                    currentBook.saveDataAndUpload();
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: general, then a flag byte and the
        // optional personalBookmark, then a flag byte and the optional quickAccess.
        dest.writeParcelable(this.general, flags);
        dest.writeByte((byte) (this.personalBookmark == null ? 0 : 1));
        if(this.personalBookmark != null)
            dest.writeParcelable(this.personalBookmark, flags);
        dest.writeByte((byte) (this.quickAccess == null ? 0 : 1));
        if(this.quickAccess != null)
            dest.writeParcelable(this.quickAccess, flags);
    }

    @SuppressWarnings("WeakerAccess")
    public static final Creator<PersonalSettingInfo> CREATOR = new Creator<PersonalSettingInfo>() {
        @Override
        public PersonalSettingInfo createFromParcel(Parcel in) {
            return new PersonalSettingInfo(in);
        }

        @Override
        public PersonalSettingInfo[] newArray(int size) {
            return new PersonalSettingInfo[size];
        }
    };
}
