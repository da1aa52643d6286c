/*
 * Builds the top bookmark menu and routes each selection. onActivityCreated reads three visibility
 * flags from the arguments and fills items once. The rows are common bookmarks, optional personal
 * bookmarks, optional SMART_ON_ID, downloads and optional app entries from MenuApps. It then
 * installs BookmarkAdapter and the header. BookmarkAdapter picks each row's icon and trailing
 * arrow from its category. Clicking an app row finishes the activity with a launch result code,
 * any other row asks Activity_Bookmark to open that category, and Done finishes the activity.
 */
package jp.co.zensavia.securebrowserpro.bookmark.fragments;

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

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.common.CustomHeaderListFragment;
import jp.co.zensavia.common.utils.MenuApps;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_Bookmark;

/**
 * Top bookmark list.
 */
public class Fragment_Bookmark extends CustomHeaderListFragment
        implements View.OnClickListener {
    /**
     * Argument keys prefixed with the class name so they stay distinct from other fragments' keys.
     */
    public static final String ARG_KEY_VISIBLE_PERSONAL_BM =
            Fragment_Bookmark.class.getName()+".visiblePersonalBookmark";
    public static final String ARG_KEY_VISIBLE_SMART_ON_ID =
            Fragment_Bookmark.class.getName()+".visibleSmartOnId";
    public static final String ARG_KEY_VISIBLE_APPS =
            Fragment_Bookmark.class.getName()+".visibleApps";


    /**
     * Filled only while empty, so a repeated onActivityCreated on the same instance reuses the
     * rows instead of adding duplicates.
     */
    public List<Fragment_Bookmark.BookmarkItem> items  = new ArrayList<>();
    public boolean visiblePersonalBookmark = false;
    /**
     * These defaults match the getBoolean fallbacks, so a missing bundle and missing keys give the
     * same list.
     */
    public boolean visibleSmartOnId = true;
    public boolean visibleApps = false;

    /**
     * Inner rather than static so the resource-id constructor can call the fragment's getString,
     * which only works while the fragment is attached.
     */
    public class BookmarkItem {
        public final Activity_Bookmark.CATEGORY category;
        public final String label;

        public BookmarkItem(final Activity_Bookmark.CATEGORY category, final int labelId) {
            this(category, Fragment_Bookmark.this.getString(labelId));
        }

        public BookmarkItem(final Activity_Bookmark.CATEGORY category, final String label) {
            this.category = category;
            this.label = label;
        }

        Activity_Bookmark.CATEGORY getCategory() {
            return category;
        }
        String getLabel() {
            return label;
        }
    }

    public class BookmarkAdapter extends ArrayAdapter<Fragment_Bookmark.BookmarkItem> {
        public BookmarkAdapter(
                final Context context,
                final int resId,
                final List<Fragment_Bookmark.BookmarkItem> items) {
            super(context, resId, items);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // ArrayAdapter inflates or reuses the row; only TextView rows get a label and
            // drawables, and any other view is returned unchanged.
            View view = super.getView(position, convertView, parent);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                Fragment_Bookmark.BookmarkItem item = getItem(position);
                if (item != null) {
                    textView.setText(item.getLabel());

                    // A resource id of 0 means no drawable in
                    // setCompoundDrawablesWithIntrinsicBounds, so APPS rows for unknown apps get
                    // no icon.
                    int iconResId = 0;
                    int arrowResId = R.mipmap.filer_arrow;
                    switch (item.getCategory()) {
                        case COMMON_BOOKMARK :
                            iconResId = R.mipmap.folder;
                            break;
                        case PERSONAL_BOOKMARK:
                            iconResId = R.mipmap.bookmark_folder;
                            break;
                        case SMART_ON_ID:
                            iconResId = R.mipmap.folder;
                            break;
                        case DOWNLOAD :
                            iconResId = R.mipmap.download;
                            // DOWNLOAD, APPS and any unlisted category show no arrow; only
                            // COMMON_BOOKMARK, PERSONAL_BOOKMARK and SMART_ON_ID rows keep it.
                            arrowResId = 0;
                            break;
                        case APPS:
                            arrowResId = 0;
                            // The app is recovered from the row label, which onActivityCreated set
                            // from app.toApplicationName(); a label MenuApps.getApp does not match
                            // leaves the row without an icon.
                            MenuApps.APP app =
                                    MenuApps.getApp(item.getLabel());
                            if (app != null) {
                                switch (app) {
                                case SSD:
                                    iconResId = R.mipmap.ssd;
                                    break;
                                case SSF:
                                    iconResId = R.mipmap.ssf;
                                    break;
                                case SSM:
                                    iconResId = R.mipmap.ssm;
                                    break;
                                default:
                                    break;
                                }
                            }
                            break;
                        default:
                            arrowResId = 0;
                            break;
                    }
                    // The icon goes on the left and the arrow on the right, with nothing above or
                    // below.
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                            iconResId, 0, arrowResId, 0);
                }
            }
            return view;
        }
    }

    /**
     * A null app returns without finishing; an app other than SSD, SSF or SSM finishes the
     * activity without setting a result code.
     */
    public final void finishWithApp(final MenuApps.APP app) {
        if (app == null)
            return;

        switch (app) {
            case SSD:
                getActivity().setResult(SSBConst.RESULT_LAUNCH_SSD);
                break;
            case SSF:
                getActivity().setResult(SSBConst.RESULT_LAUNCH_SSF);
                break;
            case SSM:
                getActivity().setResult(SSBConst.RESULT_LAUNCH_SSM);
                break;
            default:
                break;
        }
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Flags are read before the list is built, because each one decides whether a row is
        // added.
        Bundle destinationArgs = getArguments();
        if (destinationArgs != null) {
            visiblePersonalBookmark = destinationArgs.getBoolean(ARG_KEY_VISIBLE_PERSONAL_BM, false);
            visibleSmartOnId=destinationArgs.getBoolean(ARG_KEY_VISIBLE_SMART_ON_ID, true);
            visibleApps = destinationArgs.getBoolean(ARG_KEY_VISIBLE_APPS, false);
        }

        // We have to prepare members of the list after initializing attributes(visiblePersonalBookmark,
        // visibleSmartOnId, visibleApps).
        if (items.isEmpty()) {
            // Rows are added in a fixed order; with no arguments the list is common bookmarks,
            // SMART_ON_ID and downloads, three rows in all.
            items.add(new Fragment_Bookmark.BookmarkItem(
                    Activity_Bookmark.CATEGORY.COMMON_BOOKMARK, R.string.commonBookmark));
            if (visiblePersonalBookmark) {
                items.add(new Fragment_Bookmark.BookmarkItem(
                        Activity_Bookmark.CATEGORY.PERSONAL_BOOKMARK, R.string.personalBookmark));
            }
            if(visibleSmartOnId) {
                items.add(new Fragment_Bookmark.BookmarkItem(
                        Activity_Bookmark.CATEGORY.SMART_ON_ID, R.string.smartOnID));
            }
            items.add(new Fragment_Bookmark.BookmarkItem(
                Activity_Bookmark.CATEGORY.DOWNLOAD, R.string.ssb_download));
            if(visibleApps){
                // App rows appear only when MenuApps reports entries, one per application,
                // labelled with the name that getView and onListItemClick map back to the app.
                final MenuApps apps = new MenuApps(getContext());
                if (apps.hasEntries()) {
                    for (final MenuApps.APP app : apps.getApplications()) {
                        items.add(new Fragment_Bookmark.BookmarkItem(
                                Activity_Bookmark.CATEGORY.APPS, app.toApplicationName()));
                    }
                }
            }
        }

        // The adapter wraps the items list itself, and a new adapter is set on every
        // onActivityCreated.
        setListAdapter(new Fragment_Bookmark.BookmarkAdapter(getContext(), R.layout.bookmark_row, items));
        setHeaderTitle(R.string.bookmark);
        setHeaderRightButton(R.string.done, this);
        setHeaderLeftButtonVisible(false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.actionbar_rightButton) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_header_listview, container, false);
    }

    @Override
    public void onListItemClick(
            final ListView listView,
            final View view,
            final int position,
            final long id) {
        // The cast relies on the adapter installed in onActivityCreated holding BookmarkItem rows.
        Fragment_Bookmark.BookmarkItem item =
                (Fragment_Bookmark.BookmarkItem) getListAdapter().getItem(position);
        if (item != null) {
            if(item.getCategory() == Activity_Bookmark.CATEGORY.APPS) {
                finishWithApp(MenuApps.getApp(item.getLabel()));
            }
            else{
                // Non-app rows are forwarded only when the host is an Activity_Bookmark; under any
                // other host the click does nothing.
                if ((getActivity() != null) && (getActivity() instanceof Activity_Bookmark)) {
                    Activity_Bookmark activity = (Activity_Bookmark) getActivity();
                    activity.selectCategory(item.getCategory());
                }
            }
        }
    }
}
