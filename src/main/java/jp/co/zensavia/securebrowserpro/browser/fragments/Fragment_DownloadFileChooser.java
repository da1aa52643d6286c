/*
 * Lets the user browse downloaded files as a folder tree and returns the path of the chosen file.
 * onActivityCreated loads the top-level items into one shared adapter. Tapping a folder shows its
 * children and records that folder in currentPath and currentFullDisplayName. The header back
 * button calls onBackPressed, which reloads the tree and moves to the recorded folder's parent, or
 * to the top level. Tapping a file sets a result with its path and finishes; the right header
 * button finishes with RESULT_CANCELED.
 */
package jp.co.zensavia.securebrowserpro.browser.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.List;

import jp.co.zensavia.common.CustomHeaderListFragment;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.DownloadItem;
import jp.co.zensavia.common.utils.DownloadUtils;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;

public class Fragment_DownloadFileChooser
        extends CustomHeaderListFragment
        implements AdapterView.OnItemClickListener {

    /**
     * Extra key for the chosen file's path in the result intent; the class-name prefix keeps it
     * apart from other keys.
     */
    public static final String EXTRA_KEY_PATH =
            Fragment_DownloadFileChooser.class.getName() + ".key_path";

    public DownloadFileChooserAdapter adapter;

    /**
     * These two fields identify the folder being shown; both null means the top level is shown.
     */
    public String currentPath = null;
    public String currentFullDisplayName = null;

    public class DownloadFileChooserAdapter extends ArrayAdapter<DownloadItem> {
        public DownloadFileChooserAdapter(@NonNull Context context, @NonNull List<DownloadItem> objects) {
            super(context, R.layout.bookmark_row, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View result = super.getView(position, convertView, parent);

            if(result instanceof TextView) {
                TextView textView = (TextView)result;

                DownloadItem item = getItem(position);

                if(item != null) {
                    textView.setText(item.getDisplayName());
                    // The left icon comes from the item's type; only folders get the right arrow
                    // that marks them as enterable.
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                            item.getType().toDrawableId(),
                            0,
                            item.getType() == DownloadItem.Type.FOLDER ? R.mipmap.filer_arrow : 0,
                            0
                    );
                }
            }

            return result;
        }

        /**
         * Clears first, so a null collection leaves the list empty; otherwise the new items
         * replace the old ones.
         */
        public final void refreshItems(Collection<DownloadItem> item) {
            clear();

            if (item == null) {
                return;
            }

            addAll(item);
            notifyDataSetChanged();
        }
    }

    /**
     * True while a subfolder is shown: the button is shown only on entering a folder, and it is
     * hidden in onViewCreated and on reaching the top level.
     */
    public boolean isShowBackButton() {
        return isHeaderLeftButtonVisible();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<DownloadItem> list = new DownloadUtils(requireContext()).getDownloadItemList();

        adapter = new DownloadFileChooserAdapter(requireContext(), list);
        setListAdapter(adapter);

        getListView().setOnItemClickListener(this);
    }

    public void onBackPressed() {
        // Reloads the whole tree instead of keeping a stack of visited folders. Each step up is
        // found by asking DownloadUtils for the parent of the recorded path and display name. A
        // null result is taken to mean the top level.
        List<DownloadItem> list = new DownloadUtils(requireContext()).getDownloadItemList();

        DownloadItem item =
                DownloadUtils.findParentItem(list, currentPath, currentFullDisplayName);

        if(item != null) {
            currentPath = item.getPath();
            currentFullDisplayName = item.getFullDisplayName();
            adapter.refreshItems(item.getItem());
        }
        else {
            currentPath = null;
            currentFullDisplayName = null;
            adapter.refreshItems(list);
            setHeaderLeftButtonVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_file_chooser, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DownloadItem item = adapter.getItem(position);
        if(item != null) {
            SSBLog.d(item.getDisplayName());

            // Folders are entered in place and turn on the back button; any other type is treated
            // as the chosen file.
            if(item.getType() == DownloadItem.Type.FOLDER) {
                currentPath = item.getPath();
                currentFullDisplayName = item.getFullDisplayName();
                adapter.refreshItems(item.getItem());
                setHeaderLeftButtonVisible(true);
            }
            else {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(EXTRA_KEY_PATH, item.getPath());

                Activity a = requireActivity();
                a.setResult(SSBConst.RESULT_FILE_CHOOSER_SELECT_ITEM, resultIntent);
                a.finish();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hidden at the start because the top level has nothing to go back to.
        setHeaderLeftButtonVisible(false);
        setHeaderLeftButtonCompoundDrawables(R.mipmap.filer_back, 0, 0, 0);

        // Routes the header back button to this fragment's onBackPressed, which steps up one
        // folder instead of leaving the screen.
        setHeaderLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setHeaderRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity a = requireActivity();
                // The cancel result tells the caller that no file was picked.
                a.setResult(Activity.RESULT_CANCELED);
                a.finish();
            }
        });
    }
}
