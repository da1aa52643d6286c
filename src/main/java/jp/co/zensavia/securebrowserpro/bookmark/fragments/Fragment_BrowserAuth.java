/*
 * Lists the stored pass entries under a header with back and done buttons, and returns a chosen
 * entry's URL to the calling activity as its result. A tap returns the URL for the current tab. A
 * long press opens a list dialog whose first option returns the URL for a new tab and whose second
 * copies it to the clipboard. The refresh button runs MarsConnectTaskLoader and locks the screen
 * behind a progress bar while it works. On success the list is reloaded from preferences; on
 * failure the fragment leaves the back stack, or, if it is not resumed, sets a flag that onStart
 * acts on.
 */
package jp.co.zensavia.securebrowserpro.bookmark.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.CustomHeaderListFragment;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.MarsPreferences;
import jp.co.zensavia.common.utils.MarsConnectTaskLoader;
import jp.co.zensavia.common.utils.PassItem;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_Bookmark;

public class Fragment_BrowserAuth extends CustomHeaderListFragment
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        CommonDialogFragment.CommonDialogInterface.onItemClickListener {

    /**
     * Request code given to the context dialog as its target; onDialogItemClick ignores callbacks
     * whose dialogId differs.
     */
    private static final int ID_BOOKMARK_CONTEXT_DIALOG = 9;
    /**
     * Loader id for the refresh; onLoadFinished destroys the loader so that a later refresh
     * creates a new one instead of reattaching to the finished one.
     */
    private static final int ID_GET_PASS_ITEM_LIST = 2;

    public Button refreshButton;
    public ProgressBar refreshProgress;
    // Set when a refresh fails while the fragment is not resumed; the fragment is popped on the next start.
    public boolean updateFailed = false;

    public class PassItemAdapter extends ArrayAdapter<PassItem> {

        public PassItemAdapter(@NonNull Context context, int resource, @NonNull List<PassItem> passItems) {
            super(context, resource, passItems);
        }

        /**
         * Both clear and addAll act on the adapter's backing list, so afterwards the list holds
         * exactly the given items in their order.
         */
        public final void replaceItems(List<PassItem> items) {
            clear();
            addAll(items);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // The base adapter inflates bookmark_row and sets text from the item's toString; for
            // TextView rows that text is then overwritten below.
            View itemView = super.getView(position, convertView, parent);
            // Rows whose root is not a TextView keep whatever the base adapter produced.
            if (itemView instanceof TextView) {
                PassItem passItem = getItem(position);
                if (passItem != null) {
                    ((TextView) itemView).setText(passItem.form_v1.getName());
                    ((TextView) itemView).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.smarton, 0, 0, 0);
                }
            }
            return itemView;
        }

    }

    public Fragment_BrowserAuth() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout must contain the list, refresh_btn and refresh_progress, because
        // onViewCreated looks them up and the loader callbacks use them without null checks.
        View footerView = inflater.inflate(R.layout.with_update_footer_listview, container, false);
        return footerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshButton = view.findViewById(R.id.refresh_btn);
        refreshButton.setOnClickListener(this);
        refreshProgress = view.findViewById(R.id.refresh_progress);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle(R.string.browserAuth);
        // Both header buttons report to this fragment's onClick, which tells them apart by view
        // id.
        setHeaderLeftButton(R.string.back, this);
        setHeaderRightButton(R.string.done, this);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        // ArrayAdapter keeps the list it is given as its backing store, so here it holds the list
        // returned by getPassEntries itself.
        setListAdapter(new PassItemAdapter(getContext(), R.layout.bookmark_row, MarsPreferences.getPassEntries()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // A failed refresh seen while not resumed is deferred to this point, because back-stack
        // changes are not allowed once the state may already be saved.
        if (updateFailed) {
            SSBLog.d("update failed");
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_leftButton:
                // With more than one back-stack entry, normal back handling pops this fragment.
                // Otherwise, inside Activity_Bookmark, the fragment is removed directly and the
                // activity switches to the SMART_ON_ID category.
                if (getFragmentManager().getBackStackEntryCount() > 1) {
                    getActivity().onBackPressed();
                } else if (getActivity() instanceof Activity_Bookmark){
                    getFragmentManager().beginTransaction().remove(this).commit();
                    getFragmentManager().popBackStack();
                    ((Activity_Bookmark)getActivity()).selectCategory(Activity_Bookmark.CATEGORY.SMART_ON_ID);
                }
                break;
            case R.id.actionbar_rightButton:
                // Done closes the whole activity without setting a result.
                getActivity().finish();
                break;
            case R.id.refresh_btn:
                SSBLog.d("refresh mars connect");
                // initLoader with a fixed id reuses a loader already registered under that id, so
                // a second start while one is running does not create another loader.
                getLoaderManager().initLoader(ID_GET_PASS_ITEM_LIST, null, new LoaderManager.LoaderCallbacks<MarsConnectTaskLoader.ResultData>() {
                    @Override
                    public Loader<MarsConnectTaskLoader.ResultData> onCreateLoader(int id, Bundle args) {
                        // The header, the list and the refresh button stay locked until
                        // onLoadFinished or onLoaderReset restores them.
                        setClickable(false);
                        getListView().setClickable(false);
                        getListView().setEnabled(false);
                        refreshButton.setVisibility(View.INVISIBLE);
                        refreshProgress.setVisibility(View.VISIBLE);
                        return new MarsConnectTaskLoader(getContext(), 4);
                    }

                    @Override
                    public void onLoadFinished(Loader<MarsConnectTaskLoader.ResultData> loader, MarsConnectTaskLoader.ResultData data) {
                        getLoaderManager().destroyLoader(loader.getId());
                        SSBLog.d(loader.getId() + "");
                        setClickable(true);
                        getListView().setClickable(true);
                        getListView().setEnabled(true);
                        refreshButton.setVisibility(View.VISIBLE);
                        refreshProgress.setVisibility(View.INVISIBLE);
                        // The connected access point's HTML file is deleted after every refresh,
                        // whether it succeeded or failed.
                        if (getActivity().getApplication() instanceof Application_SSB) {
                            String accessPointUid = ((Application_SSB) (getActivity().getApplication())).getConnectedAccessPointUID();
                            if (accessPointUid != null) {
                                QuickAccess.deleteHtmlFile(getContext(), accessPointUid);
                            }
                        }
                        if (data.isSuccess()) {
                            if (getListAdapter() != null && getListAdapter() instanceof PassItemAdapter) {
                                // The copy matters: if getPassEntries returns the very list the
                                // adapter holds, clear would empty it before addAll read from it,
                                // and the list would end up blank.
                                List<PassItem> itemList = new ArrayList<>(MarsPreferences.getPassEntries());
                                ((PassItemAdapter)getListAdapter()).replaceItems(itemList);
                            }

                        } else {
                            // Posting moves the pop out of onLoadFinished, where fragment
                            // transactions are not allowed, and runs it on the next pass of the
                            // main looper.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    SSBLog.d("isResumed " + (Fragment_BrowserAuth.this.isResumed()));
                                    // When resumed, the pop happens at once; otherwise the flag
                                    // makes onStart pop the fragment the next time it starts.
                                    if (Fragment_BrowserAuth.this.isResumed()) {
                                        getFragmentManager().popBackStack();
                                    } else {
                                        updateFailed = true;
                                    }
                                }
                            });
                        }

                    }

                    @Override
                    public void onLoaderReset(Loader<MarsConnectTaskLoader.ResultData> loader) {
                        // Restores the same controls as onLoadFinished, so the screen is not left
                        // locked if the loader is reset without delivering a result.
                        setClickable(true);
                        getListView().setClickable(true);
                        getListView().setEnabled(true);
                        refreshButton.setVisibility(View.VISIBLE);
                        refreshProgress.setVisibility(View.INVISIBLE);
                    }
                });

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain tap returns the URL with EXTRA_NEW_TAB false and closes the activity; a null
        // item does nothing.
        PassItem item = ((PassItemAdapter)getListAdapter()).getItem(position);
        if (item != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(SSBConst.EXTRA_URL, item.form_v1.getURL());
            resultIntent.putExtra(SSBConst.EXTRA_NEW_TAB, false);
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            getActivity().finish();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is attached to the dialog with setValue so that onDialogItemClick can read it
        // back later through the dialog's tag.
        PassItem item = (PassItem) getListAdapter().getItem(position);
        if (item != null) {
            CommonDialogFragment dialog = CommonDialogFragment.newListDialogInstance(item.form_v1.getName(),
                    new String[]{getString(R.string.openNewTab), getString(R.string.copyUrl)});
            // This target and request code route the user's choice back to onDialogItemClick,
            // where the code arrives as dialogId.
            dialog.setTargetFragment(this, ID_BOOKMARK_CONTEXT_DIALOG);
            dialog.show(getFragmentManager(), "contextDialog");
            dialog.setValue(item);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDialogItemClick(int dialogId, String tag, Dialog dialog, String selectedValue, int selectedId) {
        if (dialogId == ID_BOOKMARK_CONTEXT_DIALOG) {
            // The dialog is looked up again by tag to get its stored value; if it is gone or holds
            // no PassItem, the choice is dropped.
            Fragment f = getFragmentManager().findFragmentByTag(tag);
            if (f != null && f instanceof CommonDialogFragment) {
                Object object = ((CommonDialogFragment) f).getValue();
                if (object != null) {
                    if (object instanceof PassItem) {
                        String url = ((PassItem)object).form_v1.getURL();
                        // selectedId is the position in the options array built in
                        // onItemLongClick: 0 is open in a new tab, 1 is copy URL, and any other
                        // value does nothing.
                        switch (selectedId) {
                            case 0:
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra(SSBConst.EXTRA_URL, url);
                                // Same result as a plain tap, except that EXTRA_NEW_TAB is true,
                                // so the caller can open the URL in a new tab.
                                resultIntent.putExtra(SSBConst.EXTRA_NEW_TAB, true);
                                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                                getActivity().finish();
                                break;
                            case 1:
                                SSBUtils.copyUrlToClipBoard(getContext(), url);
                                break;
                        }
                    }
                }
            }
        }
    }
}
