/*
 * Shows a download history list of files, folders, zip archives and zip entries. From it the user
 * can open folders in place, hand files to the browser or a viewer, and rename, delete or extract
 * items. DownloadAdapter holds the items of the level being shown plus a checkedStates list kept
 * parallel to their positions, and parentPath/parentName record which level that is so back
 * navigation can look it up again from DownloadSharedPreferences. Select mode is read from the
 * footer divider's visibility, and CLOSE versus BACK is read from the header left button's text.
 * Dialogs target this fragment and report back by request code: the item menu and list menu pick
 * actions by index, and every delete goes through request code 0, which removes whatever is
 * checked. Extraction runs from the expansion dialog through an optional password dialog into a
 * restarted loader, whose result is saved as a new item and opened.
 */
package jp.co.zensavia.securebrowserpro.download.fragments;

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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.CustomHeaderListFragment;
import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.DownloadSharedPreferences;
import jp.co.zensavia.common.utils.DownloadItem;
import jp.co.zensavia.common.utils.DownloadUtils;
import jp.co.zensavia.common.utils.FileExpansionTaskLoader;
import jp.co.zensavia.common.view.SwipeListItemView;
import jp.co.zensavia.common.view.SwipeListViewTouchListener;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.download.Activity_Download;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * ダウンロード履歴リスト画面
 */
public class Fragment_Download extends CustomHeaderListFragment
        implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        CommonDialogFragment.CommonDialogInterface.onClickListener,
        CommonDialogFragment.CommonDialogInterface.onItemClickListener,
        DialogInterface.OnDismissListener,
        DialogFragment_Expansion.OnExpansionClickListener,
        DialogFragment_inputPassword.PasswordOkListener,
        DialogFragment_NameChange.NameChangeListener,
        LoaderManager.LoaderCallbacks<FileExpansionTaskLoader.ResultData> {
    /**
     * Argument keys carry the class name as a prefix. The first three travel from newInstance to
     * onActivityCreated, and the four after them only carry extraction parameters from
     * onClickPasswordOk to onCreateLoader.
     */
    public static final String ARG_ITEMS = Fragment_Download.class.getName() + ".downloadItems";
    public static final String ARG_TITLE = Fragment_Download.class.getName() + ".title";
    public static final String ARG_IS_ENTRY_ITEMS = Fragment_Download.class.getName() + ".isEntryItems";
    public static final String ARG_FOLDER_NAME = Fragment_Download.class.getName() +".folderName";
    public static final String ARG_ZIP_FILE_PATH = Fragment_Download.class.getName() +".zipFilePath";
    public static final String ARG_PASSWORD = Fragment_Download.class.getName() +".password";
    public static final String ARG_EXPANSION_ITEMS = Fragment_Download.class.getName() +".expansionItems";

    /**
     * Created in onActivityCreated. Nearly every handler below dereferences it, so it must be set
     * before any click or dialog callback arrives.
     */
    public DownloadAdapter adapter = null;
    /**
     * Only one of the two footer buttons is visible in select mode: the expansion button when
     * every item on the level is a zip entry, the delete button otherwise.
     */
    public Button expansionButton;
    public ImageButton deleteButton;

    /**
     * Installed as the list's touch and scroll listener. enterSelectMode replaces the touch
     * listener with dragSortController, and hideSelectMode puts this one back.
     */
    public SwipeListViewTouchListener swipeTouchListener;
    /**
     * Only created when the list view is a DragSortListView. Sorting and removing are both turned
     * off, so it only serves as the touch listener during select mode.
     */
    public DragSortController dragSortController;
    /**
     * Kept so that a repeated rename failure cancels the previous toast before the next one is
     * shown.
     */
    public Toast toast;

    /**
     * The divider's visibility also serves as the select-mode flag read by isSelectMode, so it
     * must only be changed through updateFooterVisibility.
     */
    public View footerDivider;
    public View footer;

    /**
     * Not stored anywhere; getHeaderButtonType derives it from the left button's text, and only
     * its ordinal goes into the saved instance state.
     */
    public enum HeaderButtonType {CLOSE, BACK}
    /**
     * Produced by classifyItem. It decides which item menu getItemMenuOptions builds and how
     * onDialogItemClick reads the chosen index.
     */
    public enum ItemKind {
        ZIP_FILE,
        ZIP_ENTRY,
        FOLDER,
        FILE,
        OTHER
    }


    /**
     * ダウンロードアダプタ
     */
    @VisibleForTesting
    public class DownloadAdapter extends ArrayAdapter<DownloadItem> {
        /**
         * Used to inflate swipe_list_item rows when no reusable view fits.
         */
        public final LayoutInflater inflater;
        /**
         * One flag per adapter position, kept in the same order as the items. It may be shorter
         * than the item count, because getView and applyChecked pad it with false only as
         * positions are reached, and it is emptied by clear and by any mode change.
         */
        public final List<Boolean> checkedStates;
        /**
         * Path and full display name of the folder whose children are shown; null or empty means
         * the root list. Written by enterFolder and by restored state, read by resolveTitle.
         */
        public String parentPath = null;
        public String parentName = null;
        /**
         * True while the shown level belongs to a zip archive. The list menu then drops its
         * delete-all entry.
         */
        public boolean isZipEntryList = false;
        public SwipeListItemView.MODE mode = SwipeListItemView.MODE.NORMAL;

        @Override
        public void clear() {
            // The check states are cleared together with the items, so no old check lands on a new
            // item at the same position.
            super.clear();
            checkedStates.clear();
        }

        @Override
        public void remove(DownloadItem object) {
            // The index must be taken before super.remove, because afterwards the item has no
            // position. Dropping the flag at that index shifts the later flags along with their
            // items: with A,B,C flagged false,true,false, removing A leaves true,false for B,C.
            int id = getPosition(object);

            // XXX: RemoveとCheckedStateの整合性のための処理. 要再考
            if (id >= 0 && id < checkedStates.size()) {
                checkedStates.remove(id);
            }

            super.remove(object);
        }

        /**
         * 子要素から名前で検索する.
         *
         * @param name 検索する名前
         * @return 要素が見つかれば, 該当要素を, 見つからなければnull.
         */
        public DownloadItem getItem(String name) {
            // Linear scan that returns the first item whose getName equals the argument, or null
            // when none does. Null entries are skipped.
            DownloadItem item;
            for (int position = 0; position < getCount(); position++) {
                item = getItem(position);
                if (item != null && item.getName().equals(name)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled view is only reused when its width matches the parent's; otherwise a new
            // row is inflated so a row laid out for another width is not shown.
            if (convertView == null ||
                    convertView.getWidth() != parent.getWidth()) {
                convertView = inflater.inflate(R.layout.swipe_list_item, parent, false);
            }

            // A view that is not a SwipeListItemView is returned without data or listeners bound.
            if (convertView instanceof SwipeListItemView) {
                SwipeListItemView viewItem = (SwipeListItemView) convertView;

                // テキストのセット
                DownloadItem downloadItem = getItem(position);
                viewItem.bindView(downloadItem, mode);

                // 削除ボタン押下時の処理
                viewItem.setOnDeleteClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        forwardDeleteItem(Fragment_Download.this, getItem(position));
                    }
                });

                // リスト押下時の処理
                viewItem.setOnOtherClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        forwardShowItemMenu(Fragment_Download.this, position);
                    }
                });

                // 編集モードの場合の表示
                while (checkedStates.size() <= position) {
                    checkedStates.add(false);
                }
                viewItem.setCheckBox(checkedStates.get(position));
            }
            return convertView;
        }

        public DownloadAdapter(Context context, List<DownloadItem> list) {
            // ArrayAdapter keeps the given list as its backing store, so add, remove, insert and
            // clear on the adapter change that list.
            super(context, R.layout.swipe_list_item, list);
            checkedStates = new ArrayList<>();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * These static helpers only forward to the adapter's fields and methods; the setters hand
         * back the value they stored.
         */
        public static String getParentName(DownloadAdapter adapter) {
            return adapter.parentName;
        }

        public static String setParentName(DownloadAdapter adapter, String name) {
            adapter.parentName = name;
            return name;
        }

        public static String getParentPath(DownloadAdapter adapter) {
            return adapter.parentPath;
        }

        public static String setParentPath(DownloadAdapter adapter, String path) {
            adapter.parentPath = path;
            return path;
        }

        /**
         * Besides returning a title, resolveTitle replaces the adapter's contents, so calling this
         * is a navigation step, not a plain read.
         */
        public static String getResolvedTitle(DownloadAdapter adapter) {
            return adapter.resolveTitle();
        }

        public static void setItemCheckedState(DownloadAdapter adapter, DownloadItem item, boolean checked) {
            adapter.setItemChecked(item, checked);
        }

        public static void enterFolderFor(DownloadAdapter adapter, DownloadItem item) {
            adapter.enterFolder(item);
        }

        public static boolean isOnlyZipEntries(DownloadAdapter adapter) {
            return adapter.checkOnlyZipEntries();
        }

        public static boolean isZipEntryList(DownloadAdapter adapter) {
            return adapter.isZipEntryList;
        }

        public static boolean setZipEntryList(DownloadAdapter adapter, boolean zipEntryList) {
            adapter.isZipEntryList = zipEntryList;
            return zipEntryList;
        }

        public static void setCheckedAt(DownloadAdapter adapter, int position, boolean checked) {
            adapter.applyChecked(position, checked);
        }

        public static int getCheckedCount(DownloadAdapter adapter) {
            return adapter.countChecked();
        }

        public static List<DownloadItem> getCheckedItems(DownloadAdapter adapter) {
            return adapter.collectCheckedItems();
        }

        public static void replaceItem(DownloadAdapter adapter, DownloadItem item, int position) {
            adapter.replaceItemAt(item, position);
        }

        /**
         * Reads the saved items from preferences on every call. With no recorded level it shows
         * the root list with the root title. Otherwise findParentItem looks up an item by the
         * recorded path and name; if none is found the recorded level is reset and the root list
         * shown. A found item is entered, which makes it the recorded level, and its display name
         * becomes the title.
         */
        public final String resolveTitle() {
            List<DownloadItem> list;
            list = new DownloadSharedPreferences(getContext()).getDownloadItems();

            if (parentPath == null || parentPath.isEmpty() ||
                    parentName == null || parentName.isEmpty()) {
                reloadItems(list);
                isZipEntryList = false;
                return getString(R.string.ssb_download);
            }

            // 現在開いているフォルダの引数を再セット
            final DownloadItem span = DownloadUtils.findParentItem(list, parentPath, parentName);
            if (span == null) {
                parentName = null;
                parentPath = null;
                isZipEntryList = false;
                reloadItems(list);
                return getString(R.string.ssb_download);
            }

            enterFolder(span);
            return span.getDisplayName();
        }

        public final void setItemChecked(final DownloadItem item, final boolean checked) {
            // getPosition compares with equals; an item not in the list yields INVALID_POSITION
            // and no flag changes.
            final int position = getPosition(item);

            if (position != AdapterView.INVALID_POSITION) {
                applyChecked(position, checked);
            }
        }

        public final void replaceItemAt(final DownloadItem item, final int position) {
            // XXX: 要検討, 性能に影響ある?
            remove(getItem(position));
            insert(item, position);
            // remove() dropped the check state at this position, so a fresh false is put back here
            // to keep checkedStates the same length and order as the items. The replaced item
            // always comes back unchecked, and a position past the end stays unchecked.
            if (position <= checkedStates.size()) {
                checkedStates.add(position, false);
            }
        }

        /**
         * Counts true flags only; flags never padded in count as unchecked, and an empty list
         * gives 0.
         */
        public final int countChecked() {
            int count = 0;
            for (boolean value : checkedStates) {
                if (value) {
                    count++;
                }
            }

            return count;
        }

        /**
         * Maps each true flag to the item at the same index, so the result follows list order and
         * depends on checkedStates matching the items position for position.
         */
        public final List<DownloadItem> collectCheckedItems() {
            final List<DownloadItem> checkedItems = new ArrayList<>();
            for (int index = 0; index < checkedStates.size(); index++) {
                if (checkedStates.get(index)) {
                    checkedItems.add(getItem(index));
                }
            }
            return checkedItems;
        }

        /**
         * Null items are skipped, and an empty list yields true; updateFooterVisibility only calls
         * this when there is at least one item.
         */
        public final boolean checkOnlyZipEntries() {
            for (int index = 0; index < getCount(); index++) {
                final DownloadItem item = getItem(index);
                if (item != null && !item.isZipEntry()) {
                    return false;
                }
            }
            return true;
        }

        public void setMode(final SwipeListItemView.MODE mode) {
            // Returning early when the mode is unchanged keeps the current checks; an actual
            // change discards every check and redraws the rows.
            if (this.mode == mode) {
                return;
            }

            this.mode = mode;
            checkedStates.clear();
            notifyDataSetChanged();
        }

        /**
         * ダウンロードリストをソートする.
         *
         * @param sortType {@link DownloadUtils.SortTYpe#NAME},
         * {@link DownloadUtils.SortTYpe#DATE}のいずれか.
         */
        public void sort(DownloadUtils.SortTYpe sortType) {
            Comparator<DownloadItem> comparator;
            // Only DATE and NAME lead to sorting; any other value returns without sorting or
            // saving. After sorting, the chosen type is saved, so the next reloadItems and list
            // menu use it.
            switch (sortType) {
                case DATE:
                    comparator = DownloadItem.DateComparator;
                    break;
                case NAME:
                    comparator = DownloadItem.NameComparator;
                    break;
                default:
                    return;
            }
            sort(comparator);

            new DownloadSharedPreferences(getContext()).setSortType(sortType);
        }

        /**
         * clear runs first, so a null argument leaves an empty list. Items are sorted by the saved
         * sort type, which writes that same type back to preferences.
         */
        public final void reloadItems(@Nullable Collection<DownloadItem> newItems){
            clear();
            if (newItems == null) {
                return;
            }

            DownloadUtils.SortTYpe type = new DownloadSharedPreferences(getContext()).getSortType();

            addAll(newItems);

            sort(type);

            notifyDataSetChanged();
        }

        public final void enterFolder(DownloadItem span) {
            // The list is cleared before the checks, so a null item or one without children leaves
            // an empty list while parentName, parentPath and isZipEntryList keep their previous
            // values.
            clear();
            List<DownloadItem> children = null;

            if (span == null || (children = span.getItem()) == null) {
                return;
            }
            // 現在のアイテムのフォルダ階層構造を保持
            parentName = span.getFullDisplayName();
            parentPath = span.getPath();

            // Both a zip archive and an entry inside one count as a zip level.
            isZipEntryList = (span.isZipFile() || span.isZipEntry());
            SSBLog.d("isZipEntryList = %b", isZipEntryList);
            reloadItems(children);
        }

        public final void applyChecked(final int position, final boolean checked) {
            // Same padding as in getView, so a position beyond the current flags can be set;
            // setting position 3 on two flags adds two false values, then sets index 3.
            while (checkedStates.size() <= position) {
                checkedStates.add(false);
            }
            checkedStates.set(position, checked);
        }
    }

    /**
     * Runs after onViewCreated, so the footer views used by updateFooterVisibility and
     * isSelectMode are already looked up.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<DownloadItem> items;
        String title;
        boolean isEntryItems;
        if (getArguments() != null) {
            items = getArguments().getParcelableArrayList(ARG_ITEMS);
            title = getArguments().getString(ARG_TITLE, null);
            isEntryItems = getArguments().getBoolean(ARG_IS_ENTRY_ITEMS, false);

        } else {
            items = null;
            title = null;
            isEntryItems = false;
        }

        // Without arguments or items the screen starts with an empty list instead of failing.
        if (items == null) {
            items = new ArrayList<>();
        }

        // ヘッダのタイトルと左ボタンを設定
        if (title == null || title.isEmpty()) {
            title = getString(R.string.ssb_download);
            applyHeaderButtonType(HeaderButtonType.CLOSE);
        } else {
            applyHeaderButtonType(HeaderButtonType.BACK);
        }

        // ダウンロードリストが空のときは, 右画像ボタンを無効にする.
        if (items.isEmpty()) {
            setHeaderRightImageButtonEnabled(false);
        } else {
            final DownloadSharedPreferences preferences =
                    new DownloadSharedPreferences(getContext());

            DownloadUtils.sort(items, preferences.getSortType());
        }

        // The adapter wraps this same sorted list, so later adapter edits change it.
        adapter = new DownloadAdapter(getContext(), items);
        DownloadAdapter.setZipEntryList(adapter, isEntryItems);
        setListAdapter(adapter);

        // フッタの表示状態をセットする
        updateFooterVisibility(isSelectMode());

        // The same swipe listener handles touches and, through the scroll listener it builds, list
        // scrolling.
        swipeTouchListener = new SwipeListViewTouchListener(getListView());
        getListView().setOnTouchListener(swipeTouchListener);
        getListView().setOnScrollListener(swipeTouchListener.makeScrollListener());

        // Drag sorting and removal are both off; the controller only takes over touches during
        // select mode.
        if (getListView() instanceof DragSortListView) {
            DragSortListView dragSortListView = (DragSortListView) getListView();
            dragSortController = new DragSortController(dragSortListView);
            dragSortController.setDragHandleId(R.id.swipeListDragImage);
            dragSortController.setSortEnabled(false);
            dragSortController.setRemoveEnabled(false);
            dragSortController.setDragInitMode(0);

            dragSortListView.setFloatViewManager(dragSortController);
        }
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

        // リストの区切り線
        getListView().setDivider(ContextCompat.getDrawable(
                getContext(), android.R.drawable.divider_horizontal_bright));
        getListView().setDividerHeight(1);

        // The title is applied last, once the header button type and adapter are in place.
        setHeaderTitle(title);
    }

    /**
     * 以下フラグメントのライフサイクル関係のメソッド
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Header and footer clicks go through the static forward methods, which call the handlers
        // below on this fragment.
        super.onViewCreated(view, savedInstanceState);

        // リスナのセット
        setHeaderLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setHeaderRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardRightButtonClick(Fragment_Download.this, v);
            }
        });

        setHeaderRightImageButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardRightImageButtonClick(Fragment_Download.this, v);
            }
        });

        // The footer views are looked up here, before onActivityCreated needs them.
        deleteButton = view.findViewById(R.id.downloadFooter_deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardFooterDelete(Fragment_Download.this, v);
            }
        });

        expansionButton = view.findViewById(R.id.downloadFooter_expansion);
        expansionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardFooterExpansion(Fragment_Download.this, v);
            }
        });

        footerDivider = view.findViewById(R.id.downloadFooter_divider);
        footer = view.findViewById(R.id.downloadFooter);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Saved values only exist after onSaveInstanceState. A missing button type defaults to
        // ordinal 0, CLOSE, and a missing title to the root title.
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            applyHeaderButtonType(HeaderButtonType.values()[
                    savedInstanceState.getInt("buttonType", 0)]);

            setHeaderTitle(savedInstanceState.getString("title", getString(R.string.ssb_download)));

            // Falls back to the adapter already attached to the list when the field is not set.
            if (adapter == null) {
                adapter = (DownloadAdapter) getListAdapter();
            }

            // The restored level is what the next back press passes to resolveTitle.
            DownloadAdapter.setParentName(adapter, savedInstanceState.getString("parentName", null));
            DownloadAdapter.setParentPath(adapter, savedInstanceState.getString("parentPath", null));
            DownloadAdapter.setZipEntryList(adapter, savedInstanceState.getBoolean("isZipEntryList", false));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The ordinal is restored by indexing values(), so the order of HeaderButtonType's
        // constants must not change.
        outState.putInt("buttonType", getHeaderButtonType().ordinal());
        outState.putString("title", getHeaderTitle());
        outState.putString("parentName", DownloadAdapter.getParentName(adapter));
        outState.putString("parentPath", DownloadAdapter.getParentPath(adapter));
        outState.putBoolean("isZipEntryList", DownloadAdapter.isZipEntryList(adapter));
    }

    /**
     * フォルダ内フラグメントでの戻るボタン処理
     */
    public void onBackPressed() {
        // CLOSE leaves the screen through the activity. BACK moves up one level through
        // resolveTitle, which also reloads the list, and then leaves select mode.
        switch (getHeaderButtonType()) {
            case CLOSE:
                getActivity().onBackPressed();
                break;

            case BACK:
                // 1階層戻った時点で選択モードを終了する
                swipeTouchListener.closeSwipe();

                final String resolvedTitle = DownloadAdapter.getResolvedTitle(adapter);
                setHeaderTitle(resolvedTitle);
                hideSelectMode();

                // 戻るボタンのままでは, ルートにいても2回戻るボタンが必要
                if (getHeaderButtonType() == HeaderButtonType.BACK &&
                        resolvedTitle.equals(getString(R.string.ssb_download))) {
                    applyHeaderButtonType(HeaderButtonType.CLOSE);
                }
                break;
        }
    }

    /**
     * ヘッダの左ボタンが戻るボタンかどうかを返します.
     *
     * @return 戻るボタンならtrue
     */
    public boolean showBackButton() {
        // True when the left button's text is not the close string.
        return (getHeaderButtonType() == HeaderButtonType.BACK);
    }

    /**
     * ダウンロードフォルダの中身を表示する.
     *
     * @param downloadFolder ダウンロードフォルダを表すダウンロードアイテム
     */
    public final void openFolder(final DownloadItem downloadFolder) {
        // スワイプを閉じる
        swipeTouchListener.closeSwipe();

        // The adapter's contents are replaced by the item's children, and the list menu is enabled
        // only when there is at least one child.
        DownloadAdapter.enterFolderFor(adapter, downloadFolder);
        applyHeaderButtonType(HeaderButtonType.BACK);
        setHeaderTitle(downloadFolder.getDisplayName());
        setHeaderRightImageButtonEnabled(adapter.getCount() > 0);
    }

    /**
     * 文字列から表示位置を取得する.
     *
     * @param stringID 表示位置を表す文字列. 表示位置は0から始まる.
     * @return 成功時は0以上の表示番号. 失敗時は-1.
     */
    public final int parsePosition(String stringID) {
        // The value parsed here is a dialog tag, which showItemMenu and showNameChangeDialog set
        // to String.valueOf(position). "3" gives 3; "confirm" or null gives -1. A negative number
        // such as "-5" is returned as it is.
        int position;
        try {
            position = Integer.parseInt(stringID);
        } catch (NumberFormatException e) {
            position = -1;
        }

        return position;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent,
                                   View view,
                                   int position,
                                   long id) {
        // In select mode the long click is not consumed, so it falls through to ordinary click
        // handling.
        SSBLog.d("position = %d", position);
        if (isSelectMode()) {
            return false;
        }

        showItemMenu(position);
        return true;
    }

    @Override
    public void onClickExpansion(String folderName, String zipFilePath, List<DownloadItem> list) {
        // Select mode ends before extraction starts.
        SSBLog.d();
        hideSelectMode();

        try {
            // The archive is opened only to check for encryption. An encrypted archive asks for a
            // password through a dialog whose OK leads to onClickPasswordOk; otherwise extraction
            // starts at once with a null password. A ZipException is only logged, and the user
            // sees nothing.
            ZipFile zipFile = new ZipFile(zipFilePath);
            if (zipFile.isEncrypted()) {
                // パスワードが必要
                final DialogFragment_inputPassword dialog = DialogFragment_inputPassword.newInstance(folderName, zipFilePath, list);
                dialog.setTargetFragment(Fragment_Download.this, SSBConst.REQUEST_CODE_DIALOG_INPUT_PASSWORD);
                dialog.show(getFragmentManager(), "inputPassword");
            } else {
                onClickPasswordOk(folderName, zipFilePath, null, list);
            }
        } catch (ZipException e) {
            SSBLog.d(e);
        }
    }

    @Override
    public void onClickPasswordOk(String folderName, String zipFilePath, String password, List<DownloadItem> expansionDownloadItems) {
        // A null or empty list starts nothing. The list must be an ArrayList, because it is cast
        // to one to go into the Bundle.
        if (expansionDownloadItems != null && !expansionDownloadItems.isEmpty()) {
            Bundle loaderArgs = new Bundle();
            loaderArgs.putString(ARG_FOLDER_NAME, folderName);
            loaderArgs.putString(ARG_ZIP_FILE_PATH, zipFilePath);
            loaderArgs.putString(ARG_PASSWORD, password);

            ArrayList<DownloadItem> array = (ArrayList<DownloadItem>) expansionDownloadItems;
            loaderArgs.putParcelableArrayList(ARG_EXPANSION_ITEMS, array);
            // restartLoader drops any running loader with this id, so each request runs with its
            // own arguments.
            getLoaderManager().restartLoader(SSBConst.LOADER_ID_EXPANSION, loaderArgs, this);
        }
    }

    @Override
    public Loader<FileExpansionTaskLoader.ResultData> onCreateLoader(int id, Bundle args) {
        SSBLog.d("");

        // The progress dialog is only shown when hosted by Activity_Download; onLoadFinished later
        // dismisses whatever ProgressDialogFragment is tagged "progress".
        if (getActivity() instanceof Activity_Download) {
            ((Activity_Download) getActivity()).showExpansionProgressDialog();
        }

        String folderName = args.getString(ARG_FOLDER_NAME);
        String zipFilePath = args.getString(ARG_ZIP_FILE_PATH);
        String password = args.getString(ARG_PASSWORD);
        ArrayList<DownloadItem> expansionDownloadItems = args.getParcelableArrayList(ARG_EXPANSION_ITEMS);

        FileExpansionTaskLoader loader = new FileExpansionTaskLoader(getContext(), folderName, zipFilePath, password);
        loader.setExpansionDownloadItems(expansionDownloadItems);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<FileExpansionTaskLoader.ResultData> loader, FileExpansionTaskLoader.ResultData data) {
        // On success the result becomes a new download item, which is added to the saved download
        // list before it is opened.
        if (data.isSuccess()) {
            SSBLog.d("Expansion Success");

            final DownloadItem _item = new DownloadItem(
                    data.getFirstFolderName(),
                    data.getFromUrl(),
                    data.getFirstFolderPath(),
                    null);
            _item.setDownloadDateTime(data.getExpansionDateTime());

            new DownloadUtils(getContext()).addDownloadItemList(_item);

            // UIスレッド上でダウンロードリストを表示する.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DownloadItem folder = _item;
                    List<DownloadItem> items = folder.getItem();
                    // Descends through folders that contain nothing but a single folder. If
                    // archive "a" holds only folder "b", and "b" holds files, the list opens at
                    // "b".
                    while (items != null && items.size() == 1 && items.get(0).isFolder()) {
                        // 子がフォルダ1つだけの場合はその中へ進む
                        folder = items.get(0);
                        items = folder.getItem();
                    }

                    openFolder(folder);
                }
            });
        } else {
            SSBLog.d("Expansion Failed.");

            final int messageId;
            // A wrong password gets its own message; every other failure shares the generic
            // extraction message.
            if (data.isInvalidPassword()) {
                messageId = R.string.msg_invalidPassword;
            } else {
                messageId = R.string.msg_extractionFailed;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Runs for success and failure alike, so the progress dialog is always dismissed if it is
        // still showing.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Fragment _fragment = getActivity().getSupportFragmentManager().findFragmentByTag("progress");

                if (_fragment != null && _fragment instanceof ProgressDialogFragment) {
                    final ProgressDialogFragment progressDialog = (ProgressDialogFragment) _fragment;
                    final Dialog dialog = progressDialog.getDialog();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        });

        // Destroying the finished loader keeps its result from being delivered again when the
        // loader manager reattaches.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<FileExpansionTaskLoader.ResultData> loader) {

    }

    @Override
    public void onDialogItemClick(final int requestCode, final String where,
                                  final Dialog targetDialog, final String choice,
                                  final int which) {
        // Item menu: the dialog tag carries the adapter position, and which is an index into the
        // list built by getItemMenuOptions for the same kind, so both must keep the same order.
        if (requestCode == SSBConst.REQUEST_CODE_CONTEXT_MENU) {
            final int position = parsePosition(where);
            if (position == -1) {
                return;
            }

            final DownloadItem clicked = adapter.getItem(position);

            final ItemKind clickedKind = classifyItem(clicked);
            if (clickedKind == ItemKind.OTHER) {
                SSBLog.w("not found download Item");
                return;
            }
            SSBLog.d("%s (%d)", clickedKind.toString(), which);

            switch (clickedKind) {
                case FILE: {
                    // For files, index 0 opens, 1 renames and 2 deletes. A file the browser can
                    // show is returned to the calling activity as a URL, and this activity
                    // finishes; any other file goes to the viewer.
                    if (which == 0) {
                        final DownloadUtils utils = new DownloadUtils(getActivity());
                        if ((clicked != null) && utils.checkShowingInBrowser(clicked.getDisplayName())) {
                            final Intent result = new Intent();
                            result.putExtra(SSBConst.EXTRA_URL, clicked.getPath());
                            getActivity().setResult(SSBConst.RESULT_SHOW_DOWNLOAD_FILE, result);
                            // 呼び元のActivityまで終了させてWebページを表示してしまう
                            getActivity().finish();
                        } else {
                            DownloadUtils.showAtViewer(getActivity(), clicked);
                        }
                        // 画面が戻ってきたときのためにswipe offにしておく.
                        swipeTouchListener.closeSwipe();

                    } else if (which == 1) {
                        showNameChangeDialog(clicked, position);
                    } else if (which == 2) {
                        confirmRemoveItem(clicked);
                    }

                    break;
                }

                case FOLDER:
                    // Folders have no open entry, so rename is index 0 and delete is index 1.
                    if (which == 0) {
                        showNameChangeDialog(clicked, position);
                    } else if (which == 1) {
                        confirmRemoveItem(clicked);
                    }
                    break;

                case ZIP_FILE:
                    if (which == 0) {
                        // すべて解凍
                        showExtractionDialog(clicked, position);
                    } else if (which == 1) {
                        // 名前変更
                        showNameChangeDialog(clicked, position);
                    } else if (which == 2) {
                        // 削除
                        confirmRemoveItem(clicked);
                    }
                    break;

                case ZIP_ENTRY:
                    // A zip entry's menu has only the extract entry.
                    if (which == 0) {
                        // 解凍
                        showExtractionDialog(clicked, position);
                    }
                    break;
            }

        } else if (requestCode == SSBConst.REQUEST_CODE_DOWNLOAD_MENU) {
            // List menu: indexes follow showListMenu, which puts select mode, the sort toggle, and
            // delete-all last. Delete-all is only present outside zip levels.
            switch (which) {
                case 0: {
                    enterSelectMode();
                    break;
                }

                case 1: {
                    // 日付順と名前順を切り替える
                    final DownloadSharedPreferences preferences = new DownloadSharedPreferences(getContext());
                    final DownloadUtils.SortTYpe sortType;

                    // The toggle flips NAME to DATE, and any other saved type to NAME;
                    // adapter.sort saves the new type.
                    if (preferences.getSortType() == DownloadUtils.SortTYpe.NAME) {
                        sortType = DownloadUtils.SortTYpe.DATE;
                    } else {
                        sortType = DownloadUtils.SortTYpe.NAME;
                    }

                    adapter.sort(sortType);
                    break;
                }

                case 2:
                    confirmRemoveAll();
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // スワイプを反映させる
        swipeTouchListener.setSwipeEnabled(true);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
        SSBLog.d("position = " + position);

        // In select mode a tap toggles the row's checkbox and stores the result at that position.
        // A row view that cannot be unwrapped counts as unchecked.
        if (isSelectMode()) {
            // 選択モード
            final SwipeListItemView swipeItemView =
                    toSwipeItemView(view);

            boolean checked = false;
            if (swipeItemView != null) {
                checked = swipeItemView.performCheckBoxClick();
            }

            DownloadAdapter.setCheckedAt(adapter, position, checked);

            // An uncheck still leaves the footer button enabled while other items remain checked:
            // unchecking one of two checked items leaves a count of 1.
            if (!checked) {
                checked = (DownloadAdapter.getCheckedCount(adapter) > 0);
            }
            if (expansionButton.getVisibility() == View.VISIBLE) {
                expansionButton.setEnabled(checked);
            } else if (deleteButton.getVisibility() == View.VISIBLE) {
                deleteButton.setEnabled(checked);
            }
        } else {
            final DownloadItem clicked = adapter.getItem(position);
            if (clicked == null) {
                return;
            }

            // 通常モード
            final DownloadItem.Type type = clicked.getType();
            // Folders and top-level zip archives of type ZIP open in place. Any other item with
            // the zip flag, such as a zip entry, goes to the extraction dialog instead.
            if (type == DownloadItem.Type.FOLDER ||
                    (type == DownloadItem.Type.ZIP && clicked.isZipFile() && !clicked.isZipEntry())) {
                openFolder(clicked);
            } else if (clicked.isZipFile()) {
                showExtractionDialog(clicked, position);
            //  ブラウザで表示するファイルかチェックする.
            } else if (new DownloadUtils(getActivity())
                    .checkShowingInBrowser(clicked.getDisplayName())) {
                final Intent result = new Intent();
                result.putExtra(SSBConst.EXTRA_URL, clicked.getPath());
                getActivity().setResult(SSBConst.RESULT_SHOW_DOWNLOAD_FILE, result);
                // 呼び元のActivityまで終了させてWebページを表示してしまう
                getActivity().finish();
            } else {
                setClickable(false);
                DownloadUtils.showAtViewer(getActivity(), clicked);
            }
        }
    }

    /**
     * 選択モードを解除します.
     * 選択状態の解除 および, 選択モードに伴う画面操作の仕方の変更を行います.
     */
    public void hideSelectMode() {
        SSBLog.d();
        // Restores the normal header; the list menu button stays enabled only while the list has
        // items.
        updateFooterVisibility(false);
        setHeaderLeftButtonVisible(true);
        setHeaderRightButtonVisible(false);
        setHeaderRightImageButtonVisible(true);
        setHeaderRightImageButtonEnabled(adapter.getCount() > 0);

        requestHeaderLayout();

        // Switching the adapter to NORMAL also drops every stored check.
        adapter.setMode(SwipeListItemView.MODE.NORMAL);

        swipeTouchListener.setSwipeEnabled(true);

        ////////// 以下: ViewItemの全選択状況を解除する
        for (int i = 0; i < getListView().getCount(); i++) {
            final SwipeListItemView swipeItemView = getSwipeItemAt(i);
            if (swipeItemView != null) {
                swipeItemView.setCheckBox(false);
            }
        }

        // Gives touches back to the swipe listener after select mode had handed them to
        // dragSortController.
        getListView().setOnTouchListener(swipeTouchListener);
    }

    public boolean isSelectMode() {
        // Reads the divider's visibility, so it needs onViewCreated to have run first.
        return footerDivider.getVisibility() == View.VISIBLE;
    }

    public final HeaderButtonType getHeaderButtonType() {

        // Any text other than the close string counts as BACK.
        final String leftButtonText = getHeaderLeftButtonText();
        if (leftButtonText.equals(getString(R.string.close))) {
            return HeaderButtonType.CLOSE;
        }

        // 「戻る」
        return HeaderButtonType.BACK;
    }

    public final void applyHeaderButtonType(final HeaderButtonType type) {
        // CLOSE shows text only; BACK adds the back icon on the left.
        switch (type) {
            case CLOSE:
                setHeaderLeftButtonText(R.string.close);
                setHeaderLeftButtonCompoundDrawables(0, 0, 0, 0);
                break;

            case BACK:
                setHeaderLeftButtonText(R.string.back);
                setHeaderLeftButtonCompoundDrawables(R.mipmap.filer_back, 0, 0, 0);
                break;
        }
    }

    public final void showItemMenu(final int position) {
        SSBLog.d("position = " + position);
        // Swiping is turned off while the menu is open, and onDismiss turns it back on.
        swipeTouchListener.setSwipeEnabled(false);

        final DownloadItem clicked = adapter.getItem(position);
        if (clicked == null) {
            return;
        }

        // A null item or null menu ends here without showing a dialog.
        final String[] menuList = getItemMenuOptions(clicked);
        if (menuList == null) {
            return;
        }

        final CommonDialogFragment dialog = CommonDialogFragment.newListDialogInstance(
                clicked.getDisplayName(),
                menuList);
        dialog.setTargetFragment(Fragment_Download.this, SSBConst.REQUEST_CODE_CONTEXT_MENU);
        // The position is passed as the dialog tag, and onDialogItemClick reads it back with
        // parsePosition.
        dialog.show(getFragmentManager(), String.valueOf(position));
    }

    /**
     * Static forwarders used by the row and header listeners; each calls the matching handler on
     * the given fragment.
     */
    public static void forwardRightButtonClick(final Fragment_Download page, final View v) {
        page.handleRightButtonClick(v);
    }

    public static void forwardRightImageButtonClick(final Fragment_Download page, final View v) {
        page.showListMenu(v);
    }

    public static void forwardOpenFolder(final Fragment_Download page, final DownloadItem folderItem) {
        page.openFolder(folderItem);
    }

    public static void forwardDeleteItem(final Fragment_Download page, final DownloadItem selected) {
        page.confirmRemoveItem(selected);
    }

    public static void forwardShowItemMenu(final Fragment_Download page, final int position) {
        page.showItemMenu(position);
    }

    public static void forwardFooterDelete(final Fragment_Download page, final View v) {
        page.confirmFooterDelete(v);
    }

    public static void forwardFooterExpansion(final Fragment_Download page, final View v) {
        page.showExpansionForSelection(v);
    }

    /**
     * 指定したダウンロードアイテムの子要素を表示するインスタンスを生成して返す.
     *
     * @param downloadItem 表示するフォルダを表すダウンロードアイテム
     * @return 引数をセットしたインスタンス
     */
    public static Fragment_Download newInstance(DownloadItem downloadItem) {
        // The children are copied into a new ArrayList so they can go into the Bundle, and a
        // missing child list becomes an empty one.
        Fragment_Download downloads = new Fragment_Download();
        // 引数を作成し、フラグメントに渡す
        Bundle args = new Bundle();

        List<DownloadItem> children = downloadItem.getItem();
        if (children == null) {
            children = new ArrayList<>();
        }
        args.putParcelableArrayList(ARG_ITEMS, new ArrayList<>(children));
        args.putString(ARG_TITLE, downloadItem.getDisplayName());
        // A zip archive or zip entry marks the new list as a zip level.
        args.putBoolean(ARG_IS_ENTRY_ITEMS, downloadItem.isZipEntry() || downloadItem.isZipFile());

        downloads.setArguments(args);

        return downloads;
    }

    /**
     * No title is set, so this instance opens as the root list with a CLOSE button. The list must
     * be non-null for the copy.
     */
    public static Fragment_Download newInstance(List<DownloadItem> downloadItems) {
        Fragment_Download downloads = new Fragment_Download();
        // 引数を作成し、フラグメントに渡す
        Bundle args = new Bundle();

        args.putParcelableArrayList(ARG_ITEMS, new ArrayList<>(downloadItems));
        args.putBoolean(ARG_IS_ENTRY_ITEMS, false);
        downloads.setArguments(args);

        return downloads;
    }

    public final void handleRightButtonClick(final View v) {
        // The right text button is only visible in select mode, where it ends that mode.
        switch (v.getId()) {
            case R.id.actionbar_rightButton:
                hideSelectMode();
                break;

            default:
                // do nothing
                break;
        }
    }

    public final void showListMenu(final View v) {
        switch (v.getId()) {
            case R.id.actionbar_rightImageButton: {
                // スワイプで削除処理を終了させる
                swipeTouchListener.closeSwipe();

                // ２項目のみ
                final String[] menuList;
                // Zip levels get two entries, everything else three, with delete-all last;
                // onDialogItemClick relies on this order.
                if (DownloadAdapter.isZipEntryList(adapter)) {
                    menuList = new String[2];
                } else {
                    menuList = new String[3];
                    menuList[2] = getString(R.string.deleteAll); // 3項目目
                }
                menuList[0] = getString(R.string.multiSelect);  // 1項目目

                // 日付順でソートされていれば名前順に,
                // 名前順でソートされていれば日付順にしたい
                final DownloadSharedPreferences preferences =
                        new DownloadSharedPreferences(getContext());
                // The second entry names the other sort order, because choosing it toggles the
                // saved type.
                if (preferences.getSortType() == DownloadUtils.SortTYpe.DATE) {
                    menuList[1] = getString(R.string.sortByName); // 2項目目
                } else {
                    menuList[1] = getString(R.string.sortByDate); // 2項目目
                }

                final CommonDialogFragment dialog =
                        CommonDialogFragment.newListDialogInstance(R.string.folderMenu, menuList);
                dialog.setTargetFragment(Fragment_Download.this, SSBConst.REQUEST_CODE_DOWNLOAD_MENU);
                dialog.show(getFragmentManager(), "MenuDialog");
                break;
            }

            default:
                // do nothing
                break;
        }
    }

    public final void showExpansionForSelection(final View v) {
        // Only the footer's expansion button acts. The checked items go to the expansion dialog,
        // which answers through onClickExpansion.
        if (v.getId() != R.id.downloadFooter_expansion) {
            return;
        }

        final DialogFragment_Expansion dialog = DialogFragment_Expansion.newInstance(
                DownloadAdapter.getCheckedItems(adapter));
        dialog.setTargetFragment(Fragment_Download.this, SSBConst.REQUEST_CODE_DIALOG_EXTRACTION);
        dialog.show(getFragmentManager(), "extraction");
    }

    public final void confirmFooterDelete(final View v) {
        // Request code 0 is shared with single and bulk deletion; on OK, onDialogButtonClick
        // deletes whatever is checked.
        if (v.getId() != R.id.downloadFooter_deleteButton) {
            return;
        }

        final CommonDialogFragment dialog =
                CommonDialogFragment.newOkCancelDialogInstance(R.string.confirm, R.string.msg_removeConf);
        dialog.setTargetFragment(Fragment_Download.this, 0);
        dialog.show(getFragmentManager(), "confirm");
    }

    /**
     * 削除確認ダイアログでOKが押されたら, チェックされた項目を削除する.
     */
    @Override
    public void onDialogButtonClick(final int requestCode, final String where,
                                    final Dialog targetDialog, final int which) {
        // Confirmation tags such as "confirm" are not numbers, so the logged position is -1 for
        // them.
        SSBLog.d("%s (%d)",
                (which == DialogInterface.BUTTON_POSITIVE) ? "ok" : "cancel",
                parsePosition(where));

        // Only OK on request code 0 deletes; cancel keeps the checks as they are.
        if (requestCode == 0 && which == DialogInterface.BUTTON_POSITIVE) {
            swipeTouchListener.closeSwipe();

            final List<DownloadItem> checkedItems =
                    DownloadAdapter.getCheckedItems(adapter);

            // Files are removed first; then each item leaves the adapter through the overridden
            // remove, which also drops its check.
            final DownloadUtils deleteTool = new DownloadUtils(getContext());
            deleteTool.removeDownloadFiles(checkedItems);

            for (DownloadItem deleteItem : checkedItems) {
                adapter.remove(deleteItem);
            }

            // Nothing is checked after deletion, so the delete button goes back to disabled.
            deleteButton.setEnabled(false);

            if (adapter.getCount() == 0) {
                // 空だと選択モードに入れなくなるのでここで終了する
                hideSelectMode();
            }
        }
    }

    public final void confirmRemoveItem(final DownloadItem selected) {
        // The item is marked checked so that the shared confirmation at request code 0 deletes it.
        // Checks left by an earlier confirmation that was cancelled are dropped first.
        adapter.checkedStates.clear();
        // The item is found with equals, and an item not in the list gets no check.
        DownloadAdapter.setItemCheckedState(adapter, selected, true);

        final CommonDialogFragment dialog =
                CommonDialogFragment.newOkCancelDialogInstance(R.string.confirm, R.string.msg_removeConf);
        dialog.setTargetFragment(Fragment_Download.this, 0);
        dialog.show(getFragmentManager(), "confirm");
    }

    public final void confirmRemoveAll() {
        // Checks every item on the current level only, so on OK the whole level is deleted.
        for (int i = 0; i < adapter.getCount(); i++) {
            DownloadAdapter.setCheckedAt(adapter, i, true);
        }

        final CommonDialogFragment dialog =
                CommonDialogFragment.newOkCancelDialogInstance(R.string.confirm, R.string.msg_confirm_allRemoveDownloads);
        dialog.setTargetFragment(Fragment_Download.this, 0);
        dialog.show(getFragmentManager(), "confirm");
    }

    public final void showNameChangeDialog(final DownloadItem selected, final int position) {
        SSBLog.d("position = " + position);
        // The position goes into the dialog tag. The dialog answers through onClickNameChangeOk
        // with the new name and a position.
        final DialogFragment_NameChange dialog =
                DialogFragment_NameChange.newInstance(selected.getDisplayName());
        dialog.setTargetFragment(Fragment_Download.this, 0);
        dialog.show(getFragmentManager(), String.valueOf(position));
    }

    @Override
    public boolean onClickNameChangeOk(final String newName, final int position) {
        SSBLog.d("%s(%d)", newName, position);
        // A negative position renames nothing and returns false.
        if (position < 0) {
            return false;
        }

        final DownloadUtils utils = new DownloadUtils(getContext());

        final DownloadItem item = utils.renameDownloadFile(adapter.getItem(position), newName);
        // A null result from renameDownloadFile shows the same-name message, replacing any toast
        // still showing, and returns true; a completed rename returns false.
        if (item == null) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(getActivity(),
                    R.string.msg_changeSameName, Toast.LENGTH_SHORT);
            toast.show();

            return true;
        }

        swipeTouchListener.closeSwipe();

        // The renamed item takes the old item's position unchecked, and is then moved to its place
        // in the saved sort order.
        DownloadAdapter.replaceItem(adapter, item, position);
        final DownloadSharedPreferences preferences =
                new DownloadSharedPreferences(getActivity());
        adapter.sort(preferences.getSortType());

        return false;
    }

    public final void showExtractionDialog(final DownloadItem selected, final int position) {
        SSBLog.d("extraction (%d)", position);

        // Items without the zip flag do nothing. A zip entry is passed alone; a zip archive passes
        // its children, or an empty list when it has none.
        if (selected.isZipFile()) {
            final List<DownloadItem> children = new ArrayList<>();
            if (selected.isZipEntry()) {
                children.add(selected);
            } else if (selected.hasChild()) {
                for (final DownloadItem child : selected.getItem()) {
                    children.add(child);
                }
            }

            final DialogFragment_Expansion dialog = DialogFragment_Expansion.newInstance(children);
            dialog.setTargetFragment(Fragment_Download.this, SSBConst.REQUEST_CODE_DIALOG_EXTRACTION);
            dialog.show(getFragmentManager(), "extraction");
        }
    }

    /**
     * @param clicked クリックされた項目, もしくは長押しされた項目
     * @return 該当項目の種別を示す列挙
     */
    public final ItemKind classifyItem(final DownloadItem clicked) {
        // The zip flags are tested before the type, so an item with the zip flag is never a
        // FOLDER; null is OTHER, and everything left over is FILE.
        if (clicked == null) {
            return ItemKind.OTHER;
        }

        if (clicked.isZipFile()) {
            if (!clicked.isZipEntry()) {
                return ItemKind.ZIP_FILE;
            }
            return ItemKind.ZIP_ENTRY;
        }

        if (clicked.getType() == DownloadItem.Type.FOLDER) {
            return ItemKind.FOLDER;
        }

        return ItemKind.FILE;
    }

    public final String[] getItemMenuOptions(final DownloadItem clicked) {
        final List<String> menuList = new ArrayList<>();

        // The entry order per kind defines the indexes that onDialogItemClick acts on. OTHER
        // returns null, and showItemMenu stops on null.
        switch (classifyItem(clicked)) {
            case OTHER:
                return null;

            case FILE:
                menuList.add(getString(R.string.open));
                menuList.add(getString(R.string.ssb_rename));
                menuList.add(getString(R.string.ssb_delete));
                break;

            case FOLDER:
                menuList.add(getString(R.string.ssb_rename));
                menuList.add(getString(R.string.ssb_delete));
                break;

            case ZIP_FILE:
                menuList.add(getString(R.string.extractAll));
                menuList.add(getString(R.string.ssb_rename));
                menuList.add(getString(R.string.ssb_delete));
                break;

            case ZIP_ENTRY:
                menuList.add(getString(R.string.extract));
                break;
        }

        return menuList.toArray(new String[menuList.size()]);
    }

    /**
     * フッタ(削除ボタンや解凍ボタン)の表示状態を更新する.
     *
     * @param visible フッタを可視にするならtrue, 不可視にするならfalse.
     */
    public final void updateFooterVisibility(final boolean visible) {
        // The footer shows only when requested and the list has items. With only zip entries the
        // expansion button replaces the delete button, and either starts disabled until something
        // is checked.
        if (visible && adapter != null && adapter.getCount() != 0) {
            footerDivider.setVisibility(View.VISIBLE);

            if (DownloadAdapter.isOnlyZipEntries(adapter)) {
                expansionButton.setVisibility(View.VISIBLE);
                expansionButton.setEnabled(false);

                deleteButton.setVisibility(View.GONE);
            } else {
                expansionButton.setVisibility(View.GONE);

                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setEnabled(false);
            }

            footer.setVisibility(View.VISIBLE);
        } else {
            // Hiding touches only the divider and footer, leaving the buttons' own visibility for
            // the next show.
            footerDivider.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);
        }
    }

    public final void enterSelectMode() {
        SSBLog.d();

        // With an empty list the footer stays hidden, so isSelectMode keeps reporting false even
        // though the header has changed.
        updateFooterVisibility(true);
        setHeaderLeftButtonVisible(false);
        setHeaderRightButtonVisible(true);
        setHeaderRightImageButtonVisible(false);
        requestHeaderLayout();

        // Entering SELECT discards any existing checks.
        adapter.setMode(SwipeListItemView.MODE.SELECT);

        swipeTouchListener.setSwipeEnabled(false);
        swipeTouchListener.closeSwipe();

        // Touches go to the drag controller, so swipe gestures stop until hideSelectMode restores
        // the swipe listener.
        getListView().setOnTouchListener(dragSortController);
    }

    public final SwipeListItemView toSwipeItemView(final View view) {
        // DragSortListView wraps each row in a DragSortItemView, so its first child is unwrapped.
        // Any other view, or null, yields null.
        if (view instanceof SwipeListItemView) {
            return (SwipeListItemView) view;
        }

        if (view instanceof DragSortItemView) {
            final DragSortItemView itemView =
                    (DragSortItemView) view;

            if (itemView.getChildAt(0) instanceof SwipeListItemView) {
                return (SwipeListItemView) itemView.getChildAt(0);
            }
        }

        return null;
    }

    public final SwipeListItemView getSwipeItemAt(final int position) {
        // The index counts visible child views, not adapter positions.
        return toSwipeItemView(getListView().getChildAt(position));
    }
}
