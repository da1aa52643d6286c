/*
 * Shows a list screen whose rows depend on the stored connection state. When connected, it offers
 * the browser-auth category (only if pass entries exist) and the substitute-code entry; otherwise
 * it shows a single disabled error row. Tapping the refresh footer starts a MarsConnectTaskLoader
 * through loaderCallbacks, which locks the list and button while it runs, then deletes the quick
 * access HTML file for the connected access point and rebuilds the list via updateList. Choosing
 * the substitute-code row, directly or through its long-press menu, returns the Intent from
 * createSubCodeIntent to the calling activity as RESULT_OK and finishes it; the menu's second
 * choice copies the URL instead.
 */
package jp.co.zensavia.securebrowserpro.bookmark.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.MarsConnectTaskLoader;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_Bookmark;

/**
 * SmartOnID画面Fragment
 */
public class Fragment_SmartOnID extends CustomHeaderListFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CommonDialogFragment.CommonDialogInterface.onItemClickListener {

    /**
     * Footer refresh button, assigned in onViewCreated; the loader callbacks show and hide it, so
     * they rely on the view having been created first.
     */
    public Button refreshButton;
    /**
     * Progress indicator shown in place of refreshButton while the loader runs; every callback
     * swaps the two together.
     */
    public ProgressBar refreshProgress;

    /** MARS接続タスクの結果を待機させるローダ */
    public final LoaderManager.LoaderCallbacks<MarsConnectTaskLoader.ResultData> loaderCallbacks = new LoaderManager.LoaderCallbacks<MarsConnectTaskLoader.ResultData>() {
        // Runs when initLoader finds no loader with that id. It disables header clicks and the
        // list so nothing can be used mid-connection, and swaps the refresh button for the
        // progress bar before returning the loader.
        @Override
        public Loader<MarsConnectTaskLoader.ResultData> onCreateLoader(int id, Bundle args) {
            setClickable(false);
            getListView().setClickable(false);
            getListView().setEnabled(false);
            refreshButton.setVisibility(View.INVISIBLE);
            refreshProgress.setVisibility(View.VISIBLE);

            return new MarsConnectTaskLoader(getActivity(), 4);
        }

        @Override
        public void onLoadFinished(Loader<MarsConnectTaskLoader.ResultData> loader, MarsConnectTaskLoader.ResultData data) {
            // Destroying the loader first means the next refresh tap calls initLoader on an empty
            // slot and so goes through onCreateLoader again, instead of having this result
            // delivered again.
            getLoaderManager().destroyLoader(loader.getId());

            SSBLog.d(loader.getId() + "");

            // Re-enables what onCreateLoader disabled; updateList below disables the list again
            // when the stored state is not connected.
            setClickable(true);
            getListView().setClickable(true);
            getListView().setEnabled(true);

            refreshButton.setVisibility(View.VISIBLE);
            refreshProgress.setVisibility(View.INVISIBLE);

            // After a reconnect, the quick access HTML file for the connected access point is
            // deleted; nothing is deleted when the application is another type or no access point
            // id is set.
            if (getActivity().getApplication() instanceof Application_SSB) {
                String accessPointId = ((Application_SSB) getActivity().getApplication()).getConnectedAccessPointUID();
                if (accessPointId != null) {
                    QuickAccess.deleteHtmlFile(getContext(), accessPointId);
                }
            }

            // The list is rebuilt from the stored connection flag and pass entry count; the
            // delivered data object is not read here.
            MarsPreferences marsPreferences = new MarsPreferences(getActivity());
            updateList(marsPreferences.isConnected(), MarsPreferences.getPassEntries().size() > 0);

        }

        // Restores the same controls as onLoadFinished, but neither rebuilds the list nor deletes
        // the quick access file.
        @Override
        public void onLoaderReset(Loader<MarsConnectTaskLoader.ResultData> loader) {
            setClickable(true);
            getListView().setClickable(true);
            getListView().setEnabled(true);
            refreshButton.setVisibility(View.VISIBLE);
            refreshProgress.setVisibility(View.INVISIBLE);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.with_update_footer_listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshButton = view.findViewById(R.id.refresh_btn);
        refreshButton.setOnClickListener(this);

        refreshProgress = view.findViewById(R.id.refresh_progress);

        MarsPreferences marsPreferences = new MarsPreferences(getContext());
        // Builds the list as soon as the views exist, so it reflects the stored state before any
        // refresh is tapped.
        updateList(marsPreferences.isConnected(), MarsPreferences.getPassEntries().size() > 0);

    }

    /**
     * Header buttons and list listeners are wired once the activity exists; both header buttons
     * and the footer button share onClick and are told apart by view id.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle(R.string.smartOnID);
        setHeaderLeftButton(R.string.back, this);
        setHeaderRightButton(R.string.done, this);

        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
    }

    /**
     * Rows are string resource ids, which the adapter uses both as the label and to pick icons.
     * Example: connected with no pass entries gives one row, substituteCode; not connected gives
     * only msg_authError, and the list is then disabled so that row cannot be tapped.
     */
    public final void updateList(boolean isConnectedSmartOnID, boolean isRegisterBrowserAuth) {

        List<Integer> itemList = new ArrayList<>();
        if (isConnectedSmartOnID) {
            if (isRegisterBrowserAuth){
                itemList.add(R.string.browserAuth);
            }

            itemList.add(R.string.substituteCode);
        } else {
            itemList.add(R.string.msg_authError);
        }

        getListView().setClickable(isConnectedSmartOnID);
        getListView().setEnabled(isConnectedSmartOnID);
        setListAdapter(new ItemAdapter(getContext(), R.layout.bookmark_row, itemList));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_leftButton:
                // 戻るボタン
                getActivity().onBackPressed();
                break;
            case R.id.actionbar_rightButton:
                // 完了ボタン
                getActivity().finish();
                break;
            case R.id.refresh_btn:
                SSBLog.d("refresh mars connect");
                // initLoader with id 1 only creates a loader when none with that id exists, so a
                // repeated tap does not start a second connection.
                getLoaderManager().initLoader(1, null, loaderCallbacks);
                break;
            default:
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks up the row's resource id by position; rows other than the two handled below, such
        // as the error row, do nothing.
        ItemAdapter adapter = (ItemAdapter) getListAdapter();
        Integer integer = adapter.getItem(position);

        if (integer == null) {
            return;
        }

        // The browser-auth row switches category only when this screen is hosted by
        // Activity_Bookmark; in any other activity the tap is ignored.
        if (integer == R.string.browserAuth && getActivity() instanceof  Activity_Bookmark) {

            ((Activity_Bookmark)getActivity()).selectCategory(Activity_Bookmark.CATEGORY.BROWSER_AUTH);

        } else if (integer == R.string.substituteCode) {


            // The substitute-code row hands its URL back to the caller and closes this screen.
            Intent userInfoIntent = createSubCodeIntent();

            getActivity().setResult(Activity.RESULT_OK, userInfoIntent);
            getActivity().finish();

        }

    }

    /**
     * Builds the result Intent carrying the substitute-code address from SSGPolicyUtil, plus flags
     * for a new tab and for marking it as a substitute code; the tap path and the long-press menu
     * both use it.
     */
    public final Intent createSubCodeIntent() {
        Intent intent = new Intent();

        final String subCodeUrl = SSGPolicyUtil.getSubCodeAddress(getContext());

        intent.putExtra(SSBConst.EXTRA_URL, subCodeUrl);
        intent.putExtra(SSBConst.EXTRA_NEW_TAB, true);
        intent.putExtra(SSBConst.EXTRA_IS_SUB_CODE, true);
        return  intent;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // 代替コードの項目のみコンテキストメニューを表示する
        Integer item = ((ItemAdapter) getListAdapter()).getItem(position);
        // Returning false leaves the long press unhandled for every other row, so only the
        // substitute-code row gets the menu.
        if (item == null || item != R.string.substituteCode) return false;

        Intent subcodeIntent = createSubCodeIntent();

        // Menu order matters: position 0 opens in a new tab and position 1 copies the URL,
        // matching the switch in onDialogItemClick.
        CommonDialogFragment f = CommonDialogFragment.newListDialogInstance(getString(R.string.substituteCode), new String[]{getString(R.string.openNewTab), getString(R.string.copyUrl)});
        f.setTargetFragment(this, SSBConst.REQUEST_CODE_CONTEXT_MENU);
        // The Intent is stored on the dialog so that onDialogItemClick can read it back from the
        // fragment found by tag.
        f.setValue(subcodeIntent);
        f.show(getFragmentManager(), "contextDialogMenu");

        return true;
    }


    @Override
    public void onDialogItemClick(int dialogRequestCode, String dialogTag, Dialog dialog, String operationString, int position) {
        // Only request code 9 is handled; the dialog is found again by its tag, and its stored
        // value must be an Intent, otherwise the selection is dropped.
        if (dialogRequestCode == 9) {
            final Fragment fragment = getFragmentManager().findFragmentByTag(dialogTag);
            if (fragment != null && fragment instanceof CommonDialogFragment) {
                // コンテキストメニューが選択された
                Object value = ((CommonDialogFragment)fragment).getValue();
                if (value == null || !(value instanceof Intent)) {
                    return;
                }
                switch (position) {
                    case 0:
                        // Same result path as tapping the row: the Intent goes back as RESULT_OK
                        // and the activity finishes.
                        getActivity().setResult(Activity.RESULT_OK, (Intent)value);
                        getActivity().finish();
                        break;
                    case 1:
                        // Copies only the URL extra and keeps this screen open.
                        SSBUtils.copyUrlToClipBoard(getContext(), ((Intent)value).getStringExtra(SSBConst.EXTRA_URL));
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Adapter over string resource ids; it reuses the base ArrayAdapter row and replaces its text
     * and compound drawables.
     */
    public class ItemAdapter extends ArrayAdapter<Integer> {
        public ItemAdapter(@NonNull Context context, int resource, @NonNull List<Integer> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            // The base class fills the row from bookmark_row with the Integer's toString, so
            // setText below replaces that number with the resource string.
            View v = super.getView(position, convertView, parent);
            // Rows that are not a TextView are returned unchanged.
            if (v instanceof TextView) {
                TextView listView = (TextView) v;
                Integer item = getItem(position);
                if (item == null) {
                    return v;
                }
                int leftImageId;
                int rightImageId;
                // Icons by row: browserAuth gets a folder on the left and an arrow on the right,
                // substituteCode only a left icon, and any other row, such as the error message,
                // none; 0 leaves a drawable slot empty.
                switch (item) {
                    case R.string.browserAuth:
                        leftImageId = R.mipmap.folder;
                        rightImageId = R.mipmap.filer_arrow;

                        break;
                    case R.string.substituteCode:
                        leftImageId = R.mipmap.smarton;
                        rightImageId = 0;
                        break;
                    default:
                        leftImageId = 0;
                        rightImageId = 0;
                }

                listView.setText(item);
                listView.setCompoundDrawablesWithIntrinsicBounds(leftImageId, 0, rightImageId, 0);

            }

            return v;
        }
    }
}
