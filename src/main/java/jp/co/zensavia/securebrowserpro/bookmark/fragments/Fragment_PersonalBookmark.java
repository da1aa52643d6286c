/*
 * Shows one folder of the personal bookmark tree as a list and lets the user open, edit, reorder
 * and delete its entries. The folder arrives parceled in the fragment arguments, and the adapter
 * is built on that item's own child list, so adapter adds, removes and moves change the folder
 * itself; the activity then saves the tree after deletes and after finished drags. Edit mode is
 * tracked only by the delete button's visibility: entering it hides the normal buttons, switches
 * rows to select-and-sort and hands touches to the drag controller, and finishing reverses all of
 * that. Context menus and the delete confirmation are CommonDialogFragments targeting this
 * fragment, and their results come back through onDialogItemClick and onDialogButtonClick. On
 * tablets, edit screens replace this fragment inside the same activity; on phones the activity
 * starts separate screens.
 */
package jp.co.zensavia.securebrowserpro.bookmark.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.CustomHeaderListFragment;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.FileUtil;
import jp.co.zensavia.common.utils.GsonUtils;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.PersonalBookmarkItem;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.common.view.SwipeListItemView;
import jp.co.zensavia.common.view.SwipeListViewTouchListener;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_PersonalBookmark;

/**
 * Implements the list, header, dialog and dismiss listeners itself, so every one of those
 * callbacks lands on this single instance.
 */
public class Fragment_PersonalBookmark extends CustomHeaderListFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        CommonDialogFragment.CommonDialogInterface.onItemClickListener,
        CommonDialogFragment.CommonDialogInterface.onClickListener,
        DialogInterface.OnDismissListener {
    /**
     * Read from the isTablet resource on first creation and from saved state afterwards; it
     * chooses between in-activity edit fragments and separate screens, and which context menu a
     * bookmark row gets.
     */
    public boolean isTablet = false;

    public Button editButton;
    public Button makeFolderButton;
    public ImageButton deleteButton;
    public Button completionButton;

    /**
     * The folder being shown; its getItems() list backs the adapter, and its level decides the
     * header buttons and whether the make-folder button is shown.
     */
    public PersonalBookmarkItem displayItem = null;
    public SwipeListViewTouchListener swipeListener;
    public DragSortController dragSortController;
    public PersonalBookmarkAdapter adapter = null;
    /**
     * Set by any drop that changes a row's position; finishEditing saves the tree only when it is
     * true, and it survives recreation through saved state.
     */
    public boolean hasMoved = false;
    /**
     * Held only between onAttach and onDetach, and stays null when the host is a different
     * activity type, so each use checks it for null.
     */
    public Activity_PersonalBookmark activity = null;

    public static final String ARG_DISPLAY_BOOKMARKS = Fragment_PersonalBookmark.class.getName() + ".displayBookmarks";

    /**
     * Parcels the folder under ARG_DISPLAY_BOOKMARKS; onActivityCreated reads it back under the
     * same key.
     */
    public static Fragment_PersonalBookmark newInstance(@NonNull PersonalBookmarkItem displayBookmarks) {
        Fragment_PersonalBookmark fragment = new Fragment_PersonalBookmark();

        Bundle args = new Bundle();
        args.putParcelable(ARG_DISPLAY_BOOKMARKS, displayBookmarks);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast is guarded, so with any other host activity this field stays null and calls
        // made through it are skipped.
        if ( getActivity() instanceof Activity_PersonalBookmark){
            activity = (Activity_PersonalBookmark) getActivity();
        }
    }

    @Override
    public void onDetach() {
        // Dropped on detach so the fragment keeps no reference to an activity that is going away.
        activity = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragment_layout = inflater.inflate(R.layout.fragment_personal_bookmark, container, false);
        return fragment_layout;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh creation reads the resource; a recreation keeps the value written by
        // onSaveInstanceState, defaulting to false.
        if(savedInstanceState == null){
            isTablet = getResources().getBoolean(R.bool.isTablet);
        } else {
            isTablet = savedInstanceState.getBoolean("isTablet",false);
        }

        // The footer buttons are looked up here because onActivityCreated, which runs later,
        // disables or hides them depending on the folder's contents.
        editButton = view.findViewById(R.id.personalBmkFooter_editButton);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditButtonClicked();
            }
        });

        makeFolderButton = view.findViewById(R.id.personalBmkFooter_makeFolderButton);
        makeFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddFolder();
            }
        });

        deleteButton = view.findViewById(R.id.personalBmkFooter_deleteBtn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmDialog();
            }
        });

        completionButton = view.findViewById(R.id.personalBmkFooter_completionBtn);
        completionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEditing();
            }
        });
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getContext();

        // Without arguments displayItem stays null on a first creation, and the activity is closed
        // just below.
        if (getArguments() != null) {
            displayItem = getArguments().getParcelable(ARG_DISPLAY_BOOKMARKS);
        }

        if (displayItem == null) {
            Toast.makeText(getContext(), "not found Personal Bookmarks", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        // A folder with no children gets an empty list, so the adapter has a real backing list for
        // later adds to land in.
        if (displayItem.getItems() == null) {
            displayItem.setItems(new ArrayList<PersonalBookmarkItem>());
        }

        // Writes the item back so the arguments hold the instance whose child list is now
        // non-null.
        if (getArguments() != null) {
            getArguments().putParcelable(ARG_DISPLAY_BOOKMARKS, displayItem);
        }

        // Edit stays disabled for an empty folder until the adapter's add enables it.
        if (displayItem.getItems().isEmpty()) {
            editButton.setEnabled(false);
        }

        // Hides the button for folders at level 8 or deeper; INVISIBLE keeps the footer layout
        // unchanged. For example, a level-7 folder still shows it.
        if (displayItem.getLevel() >= 8) {
            makeFolderButton.setVisibility(View.INVISIBLE);
        }

        // The adapter shares displayItem's child list, so changes to its rows change the folder in
        // the tree.
        adapter = new PersonalBookmarkAdapter(context, displayItem.getItems());
        setListAdapter(adapter);

        // In normal mode the swipe listener gets both touch and scroll events; enterEditMode later
        // swaps the touch listener for the drag controller.
        swipeListener = new SwipeListViewTouchListener(getListView());
        getListView().setOnTouchListener(swipeListener);
        getListView().setOnScrollListener(swipeListener.makeScrollListener());

        // Drag sorting is set up only when the layout's list is a DragSortListView; drags start
        // from the row's drag image, and drag-to-remove is off.
        if(getListView() instanceof DragSortListView) {
            DragSortListView listView = (DragSortListView) getListView();
            dragSortController = new DragSortController(listView);
            dragSortController.setDragHandleId(R.id.swipeListDragImage);
            dragSortController.setSortEnabled(true);
            dragSortController.setRemoveEnabled(false);
            dragSortController.setDragInitMode(0);
            listView.setFloatViewManager(dragSortController);
            listView.setDropListener(new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // A drop back onto the same row changes nothing and leaves hasMoved untouched.
                    if(from != to) {

                        hasMoved = true;

                        // The adapter moves the row and its check flag together; for example,
                        // moving from 0 to 2 on [A, B, C] removes A, giving [B, C], then inserts
                        // it at 2, giving [B, C, A].
                        PersonalBookmarkItem item = (PersonalBookmarkItem) getListAdapter().getItem(from);
                        ((PersonalBookmarkAdapter) getListAdapter()).moveItem(item,from,to);
                    }
                }
            });
        }

        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

        // A negative level marks the root, which takes the personalBookmark string as its title.
        // The folder id is passed as well; onClick later treats a String tag on the title view as
        // that id.
        setHeaderTitle((displayItem.getLevel() >= 0) ? displayItem.getTitle() : getString(R.string.personalBookmark), displayItem.getId(), this);
        setHeaderRightButton(R.string.done, this);

        // On a tablet the root list shows no back button; every other case gets one with the back
        // icon.
        if(isTablet && displayItem.getLevel() <0) {
            setHeaderLeftButtonVisible(false);
        } else {
            setHeaderLeftButton(R.string.back , this);
            setHeaderLeftButtonCompoundDrawables(R.mipmap.filer_back, 0, 0, 0);
        }
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores the fields written in onSaveInstanceState, with the check flags parsed back
        // from their JSON list.
        if(savedInstanceState != null) {
            isTablet = savedInstanceState.getBoolean("isTablet",false);
            displayItem = savedInstanceState.getParcelable("displayItem");
            hasMoved = savedInstanceState.getBoolean("hasMoved", false);
            String json = savedInstanceState.getString("checkList", null);
            List<Boolean> checkList = (List<Boolean>) GsonUtils.getObjectFromJson(json, new TypeToken<List<Boolean>>(){}.getType());
            if(adapter != null){
                adapter.checkedFlags.clear();
                adapter.checkedFlags.addAll(checkList);
            }
            // Replaces the parceled copy, which may be older than the activity's tree, with the
            // item of the same id from that tree. The adapter is rebuilt on that folder's own list,
            // and the arguments keep that item for a later view, so deletes and drags change the
            // tree that the activity saves.
            if(activity != null && activity.getPersonalBookmark()!= null) {
                // 最新の情報に置き換える
                PersonalBookmarkItem bookmarkItem = activity.getPersonalBookmark().findBookmarkItem(displayItem.getId());
                // When the id is not in the tree, or no adapter exists yet, the parceled
                // displayItem restored above stays in use.
                if(bookmarkItem != null){
                    if(adapter!= null) {
                        displayItem = bookmarkItem;
                        getArguments().putParcelable(ARG_DISPLAY_BOOKMARKS, bookmarkItem);
                        adapter = new PersonalBookmarkAdapter(getContext(), bookmarkItem.getItems());
                        // The new adapter starts with no flags, so the restored check states are
                        // added to it again.
                        adapter.checkedFlags.addAll(checkList);
                        setListAdapter(adapter);
                    }
                }
            }
        }
    }

    public final void onEditButtonClicked() {
        enterEditMode();
    }

    /**
     * Goes through the adapter's add, so an item whose id is already listed replaces that row
     * instead of appearing twice.
     */
    public void addItem(PersonalBookmarkItem item) {

        adapter.add(item);
        adapter.notifyDataSetChanged();
    }

    /**
     * Finds the row by id; an unknown, null or empty id removes nothing but still refreshes the
     * list.
     */
    public void removeItem(String itemId) {

        PersonalBookmarkItem item = adapter.getItem(itemId);
        if(item != null) {

            adapter.remove(item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces only a row with the same id; an item that is not listed is ignored.
     */
    public void updateItem(PersonalBookmarkItem item) {

        adapter.replaceItem(item);
        adapter.notifyDataSetChanged();
    }

    // action bar's buttons and title clicked
    @Override
    public void onClick(View view) {
        // Left button goes back; right button (Done) returns the quick-access refresh flag with
        // RESULT_DONE and closes; the title opens a list of ancestor folders.
        switch (view.getId()) {
            case R.id.actionbar_leftButton:
                getActivity().onBackPressed();
                break;
            case R.id.actionbar_rightButton:
                if( getActivity() instanceof Activity_PersonalBookmark ) {
                    Intent intent = new Intent();
                    intent.putExtra(SSBConst.EXTRA_REFRESH_QUICK_ACCESS, ( (Activity_PersonalBookmark) getActivity() ).hasRefreshQuickAccess() );
                    getActivity().setResult( SSBConst.RESULT_DONE , intent );
                }
                getActivity().finish();
                break;
            case R.id.actionbar_title:
                // The title does nothing in edit mode or on the root, whose title text is the
                // personalBookmark string.
                if ( isEditMode() ){
                    return;
                }
                if ( ( (TextView) view ).getText().equals( getString(R.string.personalBookmark) ) ){
                    return;
                }

                // The tag holds the current folder's id; the activity builds the chain of parent
                // folders shown in the list dialog.
                if ( view.getTag() instanceof String && getActivity() instanceof Activity_PersonalBookmark ) {
                    String itemId = (String) view.getTag();
                    showDialogFragment_BckFolderList( ( (Activity_PersonalBookmark) getActivity() ).getParentFolderList(itemId) );
                }
                break;
        }
    }

    /**
     * Swiping is allowed only in NORMAL mode. Leaving NORMAL closes any open swipe, and returning
     * to it unchecks the visible rows; setMode also clears every check flag whenever the mode
     * actually changes.
     */
    public final void applyListMode(SwipeListItemView.MODE mode) {
        adapter.setMode(mode);
        swipeListener.setSwipeEnabled(mode == SwipeListItemView.MODE.NORMAL);

        if (mode == SwipeListItemView.MODE.NORMAL) {

            clearCheckBoxes();

        } else {

            swipeListener.closeSwipe();
        }
    }

    public final void clearCheckBoxes() {

        // Only rows currently on screen are touched here; rows that scroll in later get their
        // state from checkedFlags in getView.
        int size = getListView().getChildCount();
        for (int i = 0; i < size; ++i) {

            SwipeListItemView swipeItem = getSwipeItemAt(i);
            if (swipeItem == null) {

                continue;
            }

            swipeItem.setCheckBox(false);
        }
    }

    public final SwipeListItemView getSwipeItemAt(int index) {

        View view = getListView().getChildAt(index);
        return toSwipeItemView(view);
    }

    /**
     * A row is either a SwipeListItemView itself or a DragSortItemView wrapping one, in which case
     * the inner swipeListItem view is returned; anything else gives null.
     */
    public final SwipeListItemView toSwipeItemView(View view) {

        if (view instanceof SwipeListItemView) {

            return (SwipeListItemView) view;

        } else if (view instanceof DragSortItemView) {

            view = view.findViewById(R.id.swipeListItem);
            if ( (view != null) && (view instanceof SwipeListItemView) ) {

                return (SwipeListItemView) view;
            }

        }

        return null;
    }

    /**
     * Edit mode has no flag of its own: it is read from the delete button's visibility, which
     * enterEditMode and showDefaultViews set.
     */
    public boolean isEditMode() {
        return deleteButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Delete starts disabled until a row is checked; the drag controller takes over touches from
     * the swipe listener and dragging is enabled.
     */
    public final void enterEditMode() {

        SSBLog.d();
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setEnabled(false);
        completionButton.setVisibility(View.VISIBLE);
        makeFolderButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        setHeaderButtonsVisible(false);
        applyListMode(SwipeListItemView.MODE.SELECT_AND_SORT);
        if (getListView() instanceof DragSortListView) {
            getListView().setOnTouchListener(dragSortController);
            ((DragSortListView)getListView()).setDragEnabled(true);
        }
    }

    /**
     * Tablets show the add-folder fragment in this activity, targeted back here with
     * REQUEST_CODE_ADD_FOLDER, after telling the activity which fragment tag is current; phones
     * ask the activity to start a separate screen.
     */
    public final void openAddFolder() {

        SSBLog.d();
        swipeListener.closeSwipe();

        if (isTablet){
            if(activity != null) {
                activity.setCurrentFragmentTag(displayItem.getId());
            }
            Fragment fragment = Fragment_AddFolder.newInstance(displayItem.getId());
            fragment.setTargetFragment(this, SSBConst.REQUEST_CODE_ADD_FOLDER);

            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            if (activity != null){
                activity.startActivityForResult_AddFolder( displayItem.getId() );
            }
        }




    }

    /**
     * The dialog is tagged "confirm" and targets this fragment; onDialogButtonClick matches that
     * tag and, on OK, deletes every checked row.
     */
    public final void showDeleteConfirmDialog(){
        CommonDialogFragment dlg =
                CommonDialogFragment.newOkCancelDialogInstance(R.string.confirm, R.string.msg_removeConf);

        dlg.setTargetFragment(Fragment_PersonalBookmark.this, 0);
        dlg.show(getFragmentManager(), "confirm");

    }

    /**
     * Swipe is turned off while the menu is open, and onDismiss turns it back on. The dialog's tag
     * is the item id, which onDialogItemClick uses to find the row again. Folders, and every row
     * on a tablet, get the folder menu list; bookmarks on phones get the bookmark menu list.
     */
    public final void showItemMenu(final int position) {
        swipeListener.setSwipeEnabled(false);
        PersonalBookmarkItem item = adapter.getItem(position);
        if(item == null) {
            return;
        }

        CommonDialogFragment dlg;
        if(item.isFolder() || isTablet){
            dlg =
                    CommonDialogFragment.newListDialogInstance(item.getTitle(), R.array.personalBookmarkFolderMenuList);
        } else {
            dlg =
                    CommonDialogFragment.newListDialogInstance(item.getTitle(), R.array.personalBookmarkMenuList);
        }

        dlg.setTargetFragment(this, SSBConst.REQUEST_CODE_CONTEXT_MENU);
        dlg.show(getFragmentManager(), item.getId());

    }

    /**
     * Ignores items that are not in this list, and anything that is not a folder.
     */
    public final void openEditFolder(PersonalBookmarkItem selectedItem) {
        SSBLog.d();
        if (adapter.getPosition(selectedItem) == -1 || !selectedItem.isFolder()) {
            return;
        }

        swipeListener.closeSwipe();

        if (isTablet){
            if (getActivity() instanceof Activity_PersonalBookmark) {
                ( (Activity_PersonalBookmark) getActivity() ).setCurrentFragmentTag(displayItem.getId());
            }
            // The current folder's id is passed along with the folder being edited.
            Fragment fragment = Fragment_EditFolder.newInstance(selectedItem, displayItem.getId());
            fragment.setTargetFragment(this,  SSBConst.REQUEST_CODE_EDIT_FOLDER);

            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            if (getActivity() instanceof Activity_PersonalBookmark) {
                ( (Activity_PersonalBookmark) getActivity() ).startActivityForResult_EditFolder(selectedItem, displayItem.getId());
            }
        }
    }

    public final void selectAndConfirmDelete(PersonalBookmarkItem item) {
        // Checks left by a cancelled confirmation are cleared, so only this row is deleted.
        Collections.fill(adapter.checkedFlags, false);
        // Checks only this row, found by its position in the adapter.
        adapter.setItemChecked(item, true);
        showDeleteConfirmDialog();
    }

    /**
     * Ignores rows that are not in this list, and folders. On a tablet, quick access may be edited
     * only when the new-tab page policy value is 1 and the policy also allows editing.
     */
    public final void openEditBookmark(PersonalBookmarkItem selectedItem) {
        SSBLog.d();
        if (adapter.getPosition(selectedItem) == -1 || selectedItem.isFolder()) {
            return;
        }
        if(isTablet){
            boolean allowEditOfQuickAccess = false;
            if ( SSGPolicyUtil.getPage_onNewTab(getContext()) == 1){
                allowEditOfQuickAccess = SSGPolicyUtil.allowEditOfQuickAccess(getContext());
            }
            if (getActivity() instanceof Activity_PersonalBookmark) {
                ( (Activity_PersonalBookmark) getActivity() ).setCurrentFragmentTag(displayItem.getId());
            }

            Fragment fragment = Fragment_EditBookmark.newInstance(selectedItem, displayItem.getId(), allowEditOfQuickAccess);
            fragment.setTargetFragment(this,  SSBConst.REQUEST_CODE_EDIT_BOOKMARK);

            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            if (getActivity() instanceof Activity_PersonalBookmark){
                ( (Activity_PersonalBookmark) getActivity() ).startActivityForResult_EditBookmark(selectedItem, displayItem.getId());
            }
        }
    }

    /**
     * Hands the URL back to the caller as RESULT_OK, with the new-tab flag, and closes the
     * activity.
     */
    public final void returnUrlResult(String url, boolean isNewTab) {
        Intent data = new Intent();
        data.putExtra(SSBConst.EXTRA_URL, url);
        data.putExtra(SSBConst.EXTRA_NEW_TAB, isNewTab);

        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    /**
     * Moves are saved once, here, when editing ends; deletes save on their own in
     * onDialogButtonClick.
     */
    public final void finishEditing() {

        if ( hasMoved ) {
            if( getActivity() instanceof Activity_PersonalBookmark ) {
                ( (Activity_PersonalBookmark) getActivity() ).savePersonalBookmark();
            }
            hasMoved = false;
        }


        showDefaultViews();
    }

    public void showDefaultViews() {

        SSBLog.d();
        makeFolderButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
        completionButton.setVisibility(View.GONE);
        setHeaderButtonsVisible(true);
        applyListMode(SwipeListItemView.MODE.NORMAL);
        getListView().setOnTouchListener(swipeListener);
        if (getListView() instanceof DragSortListView) {
            ((DragSortListView)getListView()).setDragEnabled(false);
        }
    }

    /**
     * The left button stays hidden for the tablet root whatever visible is, matching the setup in
     * onActivityCreated.
     */
    public final void setHeaderButtonsVisible(boolean visible) {
        if(isTablet && displayItem.getLevel() <0) {
            setHeaderLeftButtonVisible(false);
        } else {
            setHeaderLeftButtonVisible(visible);
        }
        setHeaderRightButtonVisible(visible);
    }

    @Override
    public void onDialogItemClick(int requestCode, String tag, Dialog dialog, String which, int idx) {

        swipeListener.closeSwipe();
        // The tag is the item id set by showItemMenu; if that row was removed in the meantime the
        // click does nothing.
        PersonalBookmarkItem item = adapter.getItem(tag);
        if (item == null) {
            return;
        }

        // Bookmarks on tablets get the folder menu too, so for them indexes 0 and 1 mean edit and
        // delete, while on phones they mean open and open in a new tab.
        if(item.isFolder()) {

            switch (idx) {
                case 0: //リネーム
                    // The dialog is dismissed before the folder edit screen opens.
                    dialog.dismiss();
                    openEditFolder(item);
                    break;

                case 1: //削除
                    selectAndConfirmDelete(item);
                    break;
            }


        } else {
            SSBLog.d(which);
            switch (idx) {
                case 0: // タブレット：編集、それ以外：開く
                    if(isTablet) {
                        openEditBookmark(item);
                    } else {
                        returnUrlResult(item.getURL(), false);
                    }
                    break;

                case 1: // タブレット：削除、それ以外：新しいタブで開く
                    if (isTablet) {
                        selectAndConfirmDelete(item);
                    } else {
                        returnUrlResult(item.getURL(), true);
                    }
                    break;

                case 2: // クリップボードにURLコピー
                    SSBUtils.copyUrlToClipBoard(getContext(), item.getURL());
                    break;

                case 3: // 編集
                    openEditBookmark(item);
                    break;

                case 4: // 削除
                    selectAndConfirmDelete(item);
                    break;
            }
        }
    }

    @Override
    public void onDialogButtonClick(int requestCode, String tag, Dialog dialog, int which) {

        // Only the delete confirmation is handled here; any other tag, or the negative button,
        // does nothing.
        if ( tag.equals( "confirm" ) ){
            if ( which == DialogInterface.BUTTON_POSITIVE ){


                // The checked rows are collected before removal, because each remove also shifts
                // checkedFlags along with the rows.
                final List<PersonalBookmarkItem> checkedItems = adapter.getCheckedItems();
                swipeListener.closeSwipe();

                boolean hasQuickAccessItem = false;
                for(PersonalBookmarkItem item : checkedItems) {
                    // A single quick-access entry among the checked rows is enough to delete the
                    // cached quick-access HTML and flag a refresh for the Done result.
                    if (PersonalBookmark.hasDisplayAtQuickAccess(item) && !hasQuickAccessItem) {
                        hasQuickAccessItem = true;
                    }
                    // Removing the row also removes it from displayItem's child list, which is the
                    // tree the activity saves below.
                    adapter.remove(item);
                }

                String uid = ( (Application_SSB) getActivity().getApplication() ).getConnectedAccessPointUID();
                if (hasQuickAccessItem){
                    try {
                        QuickAccess.deleteHtmlFile( getContext(), uid );
                    } catch (Exception e) {
                        e.printStackTrace();
                        SSBLog.e(e.getMessage());
                    }
                    if ( getActivity() instanceof Activity_PersonalBookmark ) {
                        ( (Activity_PersonalBookmark) getActivity() ).setRefreshQuickAccessCode();
                    }
                }

                deleteButton.setEnabled(false);

                // Without a connected uid the icon files are left in place.
                if (uid != null) {

                    // Icon files are deleted on a background thread, one png named after each
                    // bookmark id; folders are skipped. The thread only reads checkedItems, which
                    // is not changed after this point.
                    final String iconDirPath = FileUtil.getPersonalBookmarkFolderPath(getContext(),uid) + File.separatorChar + "icon";
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            for(PersonalBookmarkItem item : checkedItems) {

                                if (!item.isFolder()) {

                                    FileUtil.deleteFileAll( new File(iconDirPath, item.getId() + ".png") );
                                }
                            }
                        }
                    }).start();
                }

                // The save writes the whole tree, including any pending moves, so hasMoved is
                // cleared as well.
                if ( getActivity() instanceof Activity_PersonalBookmark ) {

                    ( (Activity_PersonalBookmark) getActivity() ).savePersonalBookmark();
                    if ( hasMoved ) {
                        hasMoved = false;
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        SSBLog.d("position = %d, level = %d", position, displayItem.getLevel());
        // In edit mode the long press is not consumed and no menu opens.
        if(isEditMode()) {

            return false;

        } else {

            showItemMenu(position);
            return true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        SSBLog.d("position = %d, level = %d", position, displayItem.getLevel());
        boolean applyCheckBoxes = false;
        SwipeListItemView swipeItem = toSwipeItemView(view);

        // In edit mode a tap toggles the row's check. Otherwise a folder opens as a new instance
        // of this fragment, and a bookmark is edited on tablets or returned as a URL on phones.
        if (isEditMode()) {

            applyCheckBoxes = true;

        } else {

            PersonalBookmarkItem selectedItem = adapter.getItem(position);

            if (selectedItem == null){
                return;
            }

            if (selectedItem.isFolder()) {

                // Replaces this list inside the same activity and adds a back-stack entry, so Back
                // returns to this folder.
                Fragment_PersonalBookmark fragment = Fragment_PersonalBookmark.newInstance(selectedItem);
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, fragment, selectedItem.getId())
                        .addToBackStack(selectedItem.getId()) // selectedItem.id = fragment.tag = backStack.id
                        .commit();

            } else {

                if(isTablet) {
                    openEditBookmark(selectedItem);
                } else {
                    returnUrlResult(selectedItem.getURL(), false);
                }

            }
        }

        if (applyCheckBoxes) {

            boolean checked = false;
            if (swipeItem != null) {

                // The row view toggles its own checkbox and reports the new state, which is copied
                // into checkedFlags; without a swipe view the row is recorded as unchecked.
                checked = swipeItem.performCheckBoxClick();
            }

            adapter.setChecked(position, checked);          //チェック状態反映
            // Delete stays enabled while at least one row is checked.
            deleteButton.setEnabled( checked || adapter.getCheckedCount() > 0 );
        }

    }


    /**
     * Builds a fragment whose arguments carry only a folder id, under ARG_DISPLAY_ID, instead of
     * the parceled item.
     */
    public static final String ARG_DISPLAY_ID = Fragment_PersonalBookmark.class.getName() + ".displayID";
    public static Fragment_PersonalBookmark newInstance(@NonNull String displayID) {
        Fragment_PersonalBookmark fragment = new Fragment_PersonalBookmark();

        Bundle args = new Bundle();
        args.putString(ARG_DISPLAY_ID, displayID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Each dialog dismissal that reaches here re-enables swiping, undoing the change made in
        // showItemMenu.
        swipeListener.setSwipeEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("isTablet", isTablet);
        outState.putParcelable("displayItem", displayItem);
        outState.putBoolean("hasMoved", hasMoved);
        // Check flags are stored as a JSON string and parsed back in onViewStateRestored.
        String json = new Gson().toJson(adapter.checkedFlags, new TypeToken<List<Boolean>>(){}.getType());
        outState.putString("checkList", json);
    }



    /**
     * Keeps checkedFlags parallel to the rows, so index i holds the check state of row i. The list
     * grows lazily in getView, shrinks and shifts with remove, and is emptied on mode changes, so
     * it can be shorter than the number of rows.
     */
    @VisibleForTesting
    public class PersonalBookmarkAdapter extends ArrayAdapter<PersonalBookmarkItem> {
        public SwipeListItemView.MODE mode = SwipeListItemView.MODE.NORMAL;
        public final LayoutInflater inflater;
        public final List<Boolean> checkedFlags = new ArrayList<>();

        public PersonalBookmarkAdapter(Context context, List<PersonalBookmarkItem> items) {
            // A null list is replaced by an empty one; otherwise the given list backs the adapter
            // and is changed in place.
            super(context, R.layout.swipe_list_item, items == null ? new ArrayList<PersonalBookmarkItem>() : items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void add(PersonalBookmarkItem item) {
            // Ids stay unique within the list: a duplicate id replaces the existing row at its
            // position instead of being appended.
            if(getItem(item.getId()) != null) {
                replaceItem(item);
                return;
            }

            super.add(item);
            // Enables the fragment's Edit button, since the list now has at least one row.
            editButton.setEnabled(true);
        }

        @Override
        public void remove(PersonalBookmarkItem item) {
            // The flag at the row's position is dropped first, so later flags shift up with their
            // rows; a position past the end of the flag list drops nothing.
            final int pos = getPosition(item);
            if (pos < checkedFlags.size()) {
                checkedFlags.remove(pos);
            }
            super.remove(item);
            // Edit is disabled as soon as the last row is gone.
            editButton.setEnabled(getCount() != 0);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

            // Recycled views are rebound; their listeners are replaced on every bind and capture
            // this position.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.swipe_list_item, parent, false);
            }

            if (view instanceof SwipeListItemView) {
                SwipeListItemView swipeView = (SwipeListItemView) view;
                swipeView.bindView(getItem(position), mode);
                swipeView.setOnDeleteClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectAndConfirmDelete( getItem(position) );
                    }
                });

                swipeView.setOnOtherClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showItemMenu(position);
                    }
                });

                // Pads the flag list with false up to this row; for example, a list of 2 flags
                // grows to 5 when row 4 is shown.
                while (checkedFlags.size() <= position) {
                    checkedFlags.add(false);
                }
                swipeView.setCheckBox(checkedFlags.get(position));

            }
            return view;
        }

        /**
         * Walks checkedFlags, so rows that have no flag yet count as unchecked.
         */
        public final List<PersonalBookmarkItem> getCheckedItems() {

            List<PersonalBookmarkItem> bookmarkedItems = new ArrayList<>();
            for (int i=0; i<checkedFlags.size(); ++i) {

                if (checkedFlags.get(i)) {

                    bookmarkedItems.add(getItem(i));
                }
            }

            return bookmarkedItems;
        }

        public final void setItemChecked(@Nullable PersonalBookmarkItem item, boolean checked) {

            final int pos = getPosition(item);
            if (pos != -1) {

                setChecked(pos, checked);

            }
        }

        public final void moveItem(PersonalBookmarkItem item, int startPos, int targetPos) {
            // The flag at startPos is read before remove shifts it away, then reinserted at
            // targetPos together with the row.
            boolean isChecked = checkedFlags.get(startPos);
            remove(item);

            insert(item , targetPos);
            checkedFlags.add(targetPos, isChecked);
        }

        /**
         * Keeps both the row's position and its check state, and returns that position, or -1 when
         * no row has the id.
         */
        public final int replaceItem(@NonNull PersonalBookmarkItem item) {

            final PersonalBookmarkItem itemInList = getItem(item.getId());
            final int pos = (itemInList != null) ? getPosition(itemInList) : -1;
            if (pos != -1) {

                final boolean wasChecked = (pos < checkedFlags.size()) ? checkedFlags.get(pos) : false;
                remove(itemInList);
                insert(item, pos);
                // remove has already dropped the old flag, so the saved flag is put back at the
                // same index whenever the list reaches that far.
                if (pos <= checkedFlags.size()) {
                    checkedFlags.add(pos, wasChecked);
                }
            }

            return pos;
        }

        /**
         * A linear search by id; a null or empty id finds nothing.
         */
        public PersonalBookmarkItem getItem(@Nullable String id) {

            if ( (id == null) || (id.isEmpty()) ) {

                return null;
            }

            for (int i=0; i<getCount(); ++i) {
                final PersonalBookmarkItem item = getItem(i);
                if ( (item != null) && ( (item.getId().equals(id)) ) ) {

                    return item;
                }
            }

            return null;
        }

        /**
         * Replaces all rows and resets the flags to false, one for each item.
         */
        public final void setItems(List<PersonalBookmarkItem> items) {

            clear();
            checkedFlags.clear();
            if (items != null) {

                addAll(items);
                for (int i=0; i<items.size(); ++i) {

                    checkedFlags.add(false);
                }
            }
        }

        /**
         * A change of mode empties checkedFlags and redraws, so checks never carry from one mode
         * to another; getView then refills the flags as false.
         */
        public void setMode(SwipeListItemView.MODE mode) {

            SwipeListItemView.MODE oldMode = this.mode;
            this.mode = mode;
            if (oldMode != mode) {

                checkedFlags.clear();
                notifyDataSetChanged();
            }
        }

        /**
         * Expects checkedFlags to already reach pos, which getView ensures for every row it has
         * bound.
         */
        public final void setChecked(int pos, boolean checked) {
            checkedFlags.set(pos, checked);

        }

        /**
         * Counts the true entries in checkedFlags; rows without a flag do not count.
         */
        public int getCheckedCount() {

            int count = 0;
            for (boolean checked : checkedFlags) {

                if (checked) {

                    ++count;
                }
            }
            return count;
        }
    }
}
