/*
 * Lists the dates that have browsing history and opens the history for a tapped date.
 * onActivityCreated loads the dates from the history database, closes it, and shows them as
 * folder-style rows under a history header with a Done button. Tapping a date swaps in
 * Fragment_BrowserHistoryList and adds it to the back stack. Done finishes the activity.
 */
package jp.co.zensavia.securebrowserpro.browser.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import jp.co.zensavia.common.CustomHeaderListFragment;
import jp.co.zensavia.common.utils.BrowserHistoryDBAdapter;
import jp.co.zensavia.securebrowserpro.R;

public class Fragment_BrowserHistoryDateList
        extends CustomHeaderListFragment
        implements View.OnClickListener {

    /**
     * Plain string rows; the row layout's root must be a TextView for the icons to be added.
     */
    public static class DateListAdapter extends ArrayAdapter<String> {

        public DateListAdapter(Context context, List<String> objects) {
            super(context, R.layout.bookmark_row, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View result = super.getView(position, convertView, parent);

            // Puts a folder icon on the left and an arrow on the right, marking each date as
            // something to open.
            if(result instanceof TextView) {
                ((TextView)result).setCompoundDrawablesWithIntrinsicBounds(
                        R.mipmap.folder,
                        0,
                        R.mipmap.filer_arrow,
                        0
                );
            }

            return result;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BrowserHistoryDBAdapter adapter = new BrowserHistoryDBAdapter(getActivity());
        List<String> list = adapter.getDateList();
        // Closed straight after the read; from here on the adapter works only on the returned
        // list.
        adapter.closeDB();

        setListAdapter(new DateListAdapter(getActivity(), list));
        setHeaderTitle(R.string.history);

        setHeaderRightButton(R.string.done, this);
        setHeaderLeftButtonVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_header_listview, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if(getListAdapter() != null &&
                getListAdapter() instanceof DateListAdapter) {
            String dateStr = ((DateListAdapter)getListAdapter()).getItem(position);
            // Null or empty entries are ignored. Replacing android.R.id.content and adding to the
            // back stack lets Back return to this list.
            if(dateStr != null && !dateStr.isEmpty()) {
                Fragment_BrowserHistoryList f = Fragment_BrowserHistoryList.newInstance(dateStr);
                getFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, f)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Done closes the whole activity without setting a result here.
            case R.id.actionbar_rightButton:
                Activity a = getActivity();
                a.finish();
                break;

            default:
                break;
        }
    }
}
