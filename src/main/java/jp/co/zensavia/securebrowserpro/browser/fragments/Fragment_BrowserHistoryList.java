/*
 * Shows the pages visited on one date and returns the chosen URL to the calling activity.
 * newInstance stores the date in the arguments. onActivityCreated reads the date, loads that day's
 * entries from the history database and uses the date as the header title. Tapping an entry sets a
 * result holding its URL and finishes the activity. The left header button goes back, and the
 * right one finishes.
 */
package jp.co.zensavia.securebrowserpro.browser.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import jp.co.zensavia.common.utils.HistoryItem;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;

public class Fragment_BrowserHistoryList
        extends CustomHeaderListFragment
        implements View.OnClickListener {

    /**
     * Built from the date-list class name. newInstance and onActivityCreated both use this
     * constant, so they always agree on the key.
     */
    public static final String EXTRA_DATE =
            Fragment_BrowserHistoryDateList.class.getName() + ".date";

    public static class HistoryListAdapter extends ArrayAdapter<HistoryItem> {

        public HistoryListAdapter(Context context, List<HistoryItem> objects) {
            // history_title is the view ArrayAdapter fills from each item's toString; getView
            // overwrites it with the title right after.
            super(context, R.layout.browser_history_row, R.id.history_title, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View result = super.getView(position, convertView, parent);

            HistoryItem item = getItem(position);
            if(item != null) {
                ((TextView)result.findViewById(R.id.history_title)).setText(item.getTitle());
                ((TextView)result.findViewById(R.id.history_url)).setText(item.getUrl());
            }

            return result;
        }
    }

    public static Fragment_BrowserHistoryList newInstance(String dateStr) {
        Fragment_BrowserHistoryList f = new Fragment_BrowserHistoryList();
        Bundle args = new Bundle();
        args.putString(EXTRA_DATE, dateStr);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getArguments();
        // Without arguments or a date there is nothing to load, so the screen goes back and never
        // opens the database.
        if(extras == null) {
            getActivity().onBackPressed();
            return;
        }

        String dateStr = extras.getString(EXTRA_DATE , null);
        if(dateStr == null) {
            getActivity().onBackPressed();
            return;
        }

        BrowserHistoryDBAdapter adapter = new BrowserHistoryDBAdapter(getActivity());
        List<HistoryItem> list = adapter.getWebHistory(dateStr);
        adapter.closeDB();

        setListAdapter(new HistoryListAdapter(getActivity(), list));
        setHeaderTitle(dateStr);

        setHeaderLeftButton(R.string.history, this);
        setHeaderRightButton(R.string.done, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_header_listview, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        HistoryItem item = (HistoryItem)getListAdapter().getItem(position);
        if(item != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(SSBConst.EXTRA_URL, item.getUrl());
            // The caller learns of the choice only through this result code and the URL extra;
            // finishing the activity is what delivers them.
            getActivity().setResult(SSBConst.RESULT_BROWSER_HISTORY_SELECT_ITEM, resultIntent);
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The left button, labelled History, uses the activity's back handling; the date list
            // added this screen to the back stack.
            case R.id.actionbar_leftButton:
                getActivity().onBackPressed();
                break;

            case R.id.actionbar_rightButton:
                Activity a = getActivity();
                a.finish();
                break;

            default:
                break;
        }
    }
}
