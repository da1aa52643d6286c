/*
 * Provides a list screen for arranging or choosing quick access items of one access point, working
 * in either a sort mode or a select mode taken from the fragment arguments. The argument items are
 * wrapped as entries, which hold a checked flag and their original index, and are shown through
 * the inner adapter. In sort mode, drag-and-drop moves entries and sets sortChanged, and a reset
 * dialog can restore the argument order. The right action bar button writes the new order or
 * selection through PersonalBookmark, deletes the generated HTML file, sets a reload result when
 * something changed, and then finishes the activity.
 */
package jp.co.zensavia.securebrowserpro.browser.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.QuickAccessItem;
import jp.co.zensavia.common.view.ActionBarCustomView;
import jp.co.zensavia.common.view.SwipeListItemView;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;

public class Fragment_QuickAccessCustom
        extends
        ListFragment
        implements
        View.OnClickListener,
        CommonDialogFragment.CommonDialogInterface.onClickListener {

    public static final String ARG_KEY_MODE = Fragment_QuickAccessCustom.class.getName() + ".mode";
    public static final String ARG_KEY_LIST = Fragment_QuickAccessCustom.class.getName() + ".list";

    private ActionBarCustomView actionBar;

    private QuickAccessListAdapter adapter;

    private String accessPointUid;

    private boolean sortChanged = false;

    /**
     * The list is cast to ArrayList so it can be stored as a parcelable list, so callers must pass
     * an ArrayList or null.
     */
    public static Fragment_QuickAccessCustom newInstance(final int mode, final List<QuickAccessItem> list) {
        final Fragment_QuickAccessCustom fragment = new Fragment_QuickAccessCustom();
        final Bundle args = new Bundle();
        args.putInt(ARG_KEY_MODE, mode);
        args.putParcelableArrayList(ARG_KEY_LIST, (ArrayList<QuickAccessItem>) list);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps the stored int to a mode by its enum ordinal; any value other than the ordinal of SORT
     * falls back to SELECT, as do missing arguments.
     */
    private SwipeListItemView.MODE getMode() {
        final Bundle args = getArguments();
        if (args != null) {
            final SwipeListItemView.MODE mode = SwipeListItemView.MODE.values()[(getArguments().getInt(ARG_KEY_MODE, 0))];
            if (mode != SwipeListItemView.MODE.SORT) {
                return SwipeListItemView.MODE.SELECT;
            } else {
                return SwipeListItemView.MODE.SORT;
            }
        } else {
            return SwipeListItemView.MODE.SELECT;
        }
    }

    /**
     * An entry starts checked when its item is not a header and has a non-negative order, so -1
     * marks an item that is not shown. The position recorded is the index in the incoming list,
     * taken before any sorting, and sortByOrder later relies on it.
     */
    private List<QuickAccessEntry> createEntries(final List<QuickAccessItem> list, final boolean checked) {
        final List<QuickAccessEntry> entries = new ArrayList<QuickAccessEntry>();
        if (list != null && !list.isEmpty()) {
            int position = 0;
            for (QuickAccessItem item : list) {
                entries.add(new QuickAccessEntry(item,
                        item.isHeader() ? false : !(item.getOrder() < 0),
                        position++));
            }
        }
        // Only sort mode reorders by ascending order. Collections.sort is stable, so ties keep
        // their incoming order; for example, orders [2, -1, 0] become [-1, 0, 2] while the entries
        // keep positions 1, 2 and 0.
        if (checked) {
            Collections.sort(entries, new Comparator<QuickAccessEntry>() {
                @Override
                public int compare(QuickAccessEntry o1, QuickAccessEntry o2) {
                    if (o1.item.getOrder() > o2.item.getOrder()) {
                        return 1;
                    } else if (o1.item.getOrder() == o2.item.getOrder()) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
        }
        return entries;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final SwipeListItemView.MODE mode = getMode();
        // The mode is read once and captured, so the right button either saves the order or saves
        // the selection, and then closes the activity in both cases.
        actionBar.setOnRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == SwipeListItemView.MODE.SORT) {
                    saveSortOrder();
                } else {
                    saveSelection();
                }
                getActivity().finish();
            }
        });
        actionBar.setOnLeftButtonClickListener(this);

        // The access point uid comes from the arguments first and then from the application's
        // connected access point. If both are missing it stays null, and both save methods then do
        // nothing.
        String argUid = null;
        if (getArguments() != null && getArguments().containsKey(SSBConst.ARG_KEY_ACCESS_POINT_UID)) {
            argUid = getArguments().getString(SSBConst.ARG_KEY_ACCESS_POINT_UID, null);
        }
        if (argUid == null && getActivity().getApplication() instanceof Application_SSB) {
            argUid = ((Application_SSB) getActivity().getApplication()).getConnectedAccessPointUID();
        }
        accessPointUid = argUid;

        List<QuickAccessItem> list = null;
        if (getArguments() != null && getArguments().containsKey(ARG_KEY_LIST)) {
            list = getArguments().getParcelableArrayList(ARG_KEY_LIST);
        }
        if (list == null) {
            list = new ArrayList<QuickAccessItem>();
        }
        final List<QuickAccessEntry> entries = createEntries(list, (mode == SwipeListItemView.MODE.SORT));
        setListAdapter(adapter = new QuickAccessListAdapter(getContext(), entries, mode));

        // Drag sorting is wired only in sort mode. This cast requires the layout's list view to be
        // a DragSortListView, and dragging can start only from the drag image inside each row.
        if (getMode() == SwipeListItemView.MODE.SORT) {
            final DragSortListView dslv = (DragSortListView) getListView();
            final DragSortController dsCont = new DragSortController(dslv);
            dsCont.setDragHandleId(R.id.swipeListDragImage);
            dsCont.setSortEnabled(true);
            dsCont.setRemoveEnabled(false);
            dsCont.setDragInitMode(0);
            dslv.setFloatViewManager(dsCont);
            dslv.setDropListener(new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // A drop onto the same index changes nothing. Any real move marks the order
                    // dirty, so saveSortOrder will compare and write it.
                    if (from != to) {
                        sortChanged = true;
                        final QuickAccessListAdapter adapter = (QuickAccessListAdapter) getListAdapter();
                        adapter.moveEntry(adapter.getItem(from), to);
                    }
                }
            });
            getListView().setOnTouchListener(dsCont);
            ((DragSortListView) getListView()).setDragEnabled(true);
        }

        if (mode == SwipeListItemView.MODE.SORT) {
            actionBar.setTitle(R.string.sort);
        } else {
            actionBar.setTitle(R.string.select);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The action bar header lives inside the inflated layout, so it has to be looked up here
        // before onActivityCreated uses it.
        actionBar = view.findViewById(R.id.listViewHeader);
    }

    @Override
    public void onClick(View v) {
        // The left button does something only in sort mode, where it asks for confirmation before
        // resetting the order. The target fragment sends the dialog result back to
        // onDialogButtonClick.
        if (v.getId() == R.id.actionbar_leftButton) {
            if (getMode() == SwipeListItemView.MODE.SORT) {
                final CommonDialogFragment dialogFragment = CommonDialogFragment.newOkCancelDialogInstance(R.string.msg_resetOrder);
                dialogFragment.setTargetFragment(this, SSBConst.REQUEST_CODE_QA_RESET_ORDER_CONF);
                dialogFragment.show(getFragmentManager(), "dialog");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quick_access_custom, container, false);
    }

    @Override
    public void onDialogButtonClick(int id, String tag, Dialog dialog, int which) {
        // Only the positive button of this dialog resets the order. The reset changes only the
        // adapter, and nothing is stored until the right button runs saveSortOrder.
        if (id == 18) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                adapter.sortByOrder();
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The checkbox state is toggled on the row view and then copied into the entry, so that
        // recycled rows redraw correctly and the save reads the entry state. If the row is not a
        // SwipeListItemView, the entry is unchecked.
        if (getMode() == SwipeListItemView.MODE.SELECT) {
            final View item = v.findViewById(R.id.swipeListItem);
            Boolean checked = false;
            if (item != null && item instanceof SwipeListItemView) {
                checked = ((SwipeListItemView) item).performCheckBoxClick();
            }
            adapter.setEntryChecked(position, checked);
        }
    }

    /**
     * Rebuilds the full order list: disabled common items and folder items from the bookmark,
     * followed by the adapter entries with their orders set to their list index. For example,
     * after [B(0), A(1)] is dragged to [A, B], A gets 0 and B gets 1.
     */
    private void saveSortOrder() {
        SSBLog.d();
        if (sortChanged) {
            if (accessPointUid != null) {
                final PersonalBookmark personalBookmark = new PersonalBookmark(getContext(), accessPointUid);
                if (personalBookmark.getBookmark() != null) {

                    final List<QuickAccessItem> items = new ArrayList<>();
                    for (final QuickAccessItem item:personalBookmark.getCommonQuickAccessItems()) {
                        if (!item.isEnable()) {
                            items.add(item);
                        }
                    }
                    for (final QuickAccessItem folder:personalBookmark.getQuickAccessFolderItems()) {
                        items.add(folder);
                    }

                    boolean changed = false;
                    for (int i = 0 ; i < adapter.getCount() ; i++) {
                        final QuickAccessEntry entry = adapter.getItem(i);
                        if (entry != null) {
                            final QuickAccessItem item = entry.item;
                            // The changed flag is raised only when some entry's order differs from
                            // its index, so a drag that ends in the original arrangement writes
                            // nothing.
                            if (entry.item.getOrder() != i) {
                                changed = true;
                                item.setOrder(i);
                            }
                            items.add(item);
                        }
                    }

                    if (changed) {
                        SSBLog.d("order was update.");
                        // Sorting by order interleaves the bookmark's own items with the
                        // renumbered entries. Because the sort is stable, on a tie the bookmark
                        // items come before the entries, since they were added first. The loop
                        // after it then stores consecutive orders starting at 0.
                        Collections.sort(items, new Comparator<QuickAccessItem>() {
                            @Override
                            public int compare(QuickAccessItem o1, QuickAccessItem o2) {
                                if (o1.getOrder() > o2.getOrder()) {
                                    return 1;
                                } else if (o1.getOrder() == o2.getOrder()) {
                                    return 0;
                                } else {
                                    return -1;
                                }
                            }
                        });
                        int order = 0;
                        for (final QuickAccessItem item:items) {
                            personalBookmark.setQuickAccessOrder(item, order++);
                        }
                        // After saving, the generated quick access HTML is deleted and the
                        // activity result asks the caller to reload it.
                        personalBookmark.saveDataAndUpload();
                        QuickAccess.deleteHtmlFile(getContext(), accessPointUid);
                        getActivity().setResult(SSBConst.RESULT_RELOAD_HTML);
                    }
                }
            }
        }
    }

    /**
     * Compares each non-header entry's checked flag with its stored order. Entries that are newly
     * checked are appended after the current highest order, and entries that are unchecked are set
     * to -1.
     */
    private void saveSelection() {
        SSBLog.d();
        if (accessPointUid != null) {
            final PersonalBookmark personalBookmark = new PersonalBookmark(getContext(), accessPointUid);
            if (personalBookmark.getBookmark() != null) {
                // maxOrder is -1 when no entry has an order, so the first newly checked item gets
                // 0. If the highest order is 4, two newly checked items get 5 and 6 in list order.
                int maxOrder = adapter.computeMaxOrder();
                boolean changed = false;
                for (int i = 0; i < adapter.getCount(); i++) {
                    final QuickAccessEntry entry = adapter.getItem(i);
                    if (entry != null && !entry.item.isHeader()) {
                        if (entry.item.getOrder() < 0 && entry.isChecked()) {
                            // changed accumulates the boolean returned by setQuickAccessOrder, so
                            // a save and an upload happen only if at least one call reported a
                            // change.
                            changed |= personalBookmark.setQuickAccessOrder(entry.item, ++maxOrder);
                        } else if (entry.item.getOrder() >= 0 && !entry.isChecked()) {
                            changed |= personalBookmark.setQuickAccessOrder(entry.item, -1);
                        }
                    }
                }
                if (changed) {
                    SSBLog.d("select changed update.");
                    personalBookmark.saveDataAndUpload();
                    QuickAccess.deleteHtmlFile(getContext(), accessPointUid);
                    getActivity().setResult(SSBConst.RESULT_RELOAD_HTML);
                }
            }
        }
    }

    /**
     * Pairs an item with its mutable checked state and the immutable index it had in the argument
     * list.
     */
    private class QuickAccessEntry {
        @NonNull
        private final QuickAccessItem item;
        private boolean checked = false;
        private final int position;

        private QuickAccessEntry(@NonNull QuickAccessItem item, boolean checked, int position) {
            this.item = item;
            this.checked = checked;
            this.position = position;
        }

        private boolean isChecked() {
            return checked;
        }

        private void setChecked(boolean checked) {
            this.checked = checked;
        }

        private int getPosition() {
            return position;
        }
    }

    @VisibleForTesting
    public class QuickAccessListAdapter extends ArrayAdapter<QuickAccessEntry> {

        private final LayoutInflater inflater;

        private final SwipeListItemView.MODE mode;

        QuickAccessListAdapter(Context context, List<QuickAccessEntry> entryList, SwipeListItemView.MODE mode) {
            // A null entry list becomes an empty one, so getCount and the loops over entries work
            // without null checks.
            super(context, R.layout.swipe_list_item, entryList == null ? new ArrayList<QuickAccessEntry>() : entryList);
            this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mode = mode;
        }

        /**
         * Returns the highest order among non-header entries, or -1 if there is none.
         * saveSelection uses it as the base when appending newly checked items.
         */
        private int computeMaxOrder() {
            int maxOrder = -1;
            for (int i = 0 ; i < getCount() ; i++) {
                final QuickAccessEntry entry = getItem(i);
                if (entry != null && !entry.item.isHeader()) {
                    if (entry.item.getOrder() > maxOrder) {
                        maxOrder = entry.item.getOrder();
                    }
                }
            }
            return maxOrder;
        }

        /**
         * The entry is removed before it is inserted, so the position is an index in the shortened
         * list. For example, moving a from 0 to 2 in [a, b, c] gives [b, c] and then [b, c, a].
         */
        private void moveEntry(@NonNull QuickAccessEntry entry, final int position) {
            remove(entry);
            insert(entry, position);
        }

        @Override
        public int getViewTypeCount() {
            // Select mode reports two view types, headers as 0 and items as 1, so that recycled
            // rows are not mixed. Sort mode reports one type, and getHeaderView then reinflates
            // any reused view that is not a TextView.
            if (mode == SwipeListItemView.MODE.SORT) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (mode == SwipeListItemView.MODE.SELECT) {
                final QuickAccessEntry entry = getItem(position);
                if (entry != null && entry.item.isHeader()) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return super.getItemViewType(position);
            }
        }

        /**
         * Counts only non-header entries whose checked flag is set. Headers are never counted,
         * even if their flag were set.
         */
        public int getSelectedItemCount() {
            int count = 0;
            for (int i = 0; i < getCount(); i++) {
                final QuickAccessEntry entry = getItem(i);
                if (entry != null && !entry.item.isHeader()) {
                    if (entry.isChecked()) {
                        ++count;
                    }
                }
            }
            return count;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            final QuickAccessEntry entry = getItem(position);
            if (entry != null && entry.item.isHeader()) {
                return getHeaderView(position, convertView, parent);
            }
            // Rows are reused when possible. The checkbox is always reset from the entry, so a
            // reused row does not keep another entry's state.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.swipe_list_item, parent, false);
            }
            if (convertView instanceof SwipeListItemView && entry != null) {
                final SwipeListItemView itemView = (SwipeListItemView) convertView;
                itemView.bindView(entry.item, mode);
                itemView.setCheckBox(entry.isChecked());
            }
            return convertView;
        }

        private View getHeaderView(final int position, View convertView, ViewGroup parent) {
            // A reused view is kept only if it is a TextView. Other views are replaced, because
            // the code below casts the view to TextView.
            if (convertView == null || !(convertView instanceof TextView)) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            final QuickAccessEntry entry = getItem(position);
            if (entry != null) {
                final String name = QuickAccess.getName(getContext(), entry.item);
                ((TextView) convertView).setText(name);
            }
            // The height, text size and background are set on every call, so reused views are
            // styled the same way. The layout params exist because the view was inflated against
            // the parent.
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.height = (int) getResources().getDimension(R.dimen.px64);
            convertView.setLayoutParams(params);
            ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_e7));

            return convertView;
        }

        // Restores the entries to their original positions.
        private void sortByOrder() {
            // Sorting by the index saved in createEntries puts the entries back in argument-list
            // order. In sort mode this can differ from the order-sorted list first shown. Because
            // sortChanged is set, the reset is written on save.
            final List<QuickAccessEntry> entries = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                entries.add(getItem(i));
            }
            Collections.sort(entries, new Comparator<QuickAccessEntry>() {
                @Override
                public int compare(QuickAccessEntry o1, QuickAccessEntry o2) {
                    if (o1.getPosition() > o2.getPosition()) {
                        return 1;
                    } else if (o1.getPosition() == o2.getPosition()) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            // clear and addAll replace the adapter contents with the sorted copy, so the list view
            // redraws in the new order.
            clear();
            addAll(entries);

            sortChanged = true;
        }

        private void setEntryChecked(final int position, final boolean checked) {

            final QuickAccessEntry entry = getItem(position);
            // A position with no entry is ignored.
            if (entry != null) {
                entry.setChecked(checked);
            }

        }

        @Override
        public boolean isEnabled(int position) {
            final QuickAccessEntry entry = getItem(position);
            if (entry != null) {
                // Header rows are disabled, so they receive no clicks and never reach the checkbox
                // toggling in onListItemClick.
                return !entry.item.isHeader() && super.isEnabled(position);
            } else {
                return super.isEnabled(position);
            }
        }
    }
}
