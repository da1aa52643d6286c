/*
 * Persists the download list and its sort order in a private preferences file named "dl", separate
 * from the default file. The list goes through complexPreference as a JSON array, while the sort
 * type is a plain int. Both objects point at the same file.
 */
package jp.co.zensavia.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.zensavia.common.utils.DownloadItem;
import jp.co.zensavia.common.utils.DownloadUtils;

public class DownloadSharedPreferences {
    public static final String downloadItemsKey = DownloadSharedPreferences.class.getName() + ".downloadItems";
    public static final String sortTypeKey = DownloadSharedPreferences.class.getName() + "downloadSortType";
    public final ComplexPreference complexPreference;
    public final SharedPreferences preferences;

    public DownloadSharedPreferences(Context context){
        this.complexPreference = new ComplexPreference(context, "dl");
        this.preferences = context.getSharedPreferences("dl", Context.MODE_PRIVATE);
    }

    public List<DownloadItem> getDownloadItems(){
        DownloadItem[] items = complexPreference.readObject(downloadItemsKey, DownloadItem[].class);
        return items != null
                ? new ArrayList<>(Arrays.asList(items))
                : new ArrayList<>();
    }
    public void setDownloadItems(List<DownloadItem> items){
        complexPreference.writeObject(downloadItemsKey, items);
    }
    public void removeDownloadItems(){
        complexPreference.remove(downloadItemsKey);
    }

    public DownloadUtils.SortTYpe getSortType(){
        int sortTypeValue = preferences.getInt(sortTypeKey, 1);
        // 1 means DATE and any other value means NAME; a missing key defaults to DATE.
        return sortTypeValue == 1 ? DownloadUtils.SortTYpe.DATE : DownloadUtils.SortTYpe.NAME;
    }
    public void setSortType(DownloadUtils.SortTYpe sortTYpe){
        preferences.edit().putInt(sortTypeKey, sortTYpe == DownloadUtils.SortTYpe.DATE ? 1 : 0).apply();
    }
}
