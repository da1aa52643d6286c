/*
 * A list fragment whose layout carries an ActionBarCustomView header with id listViewHeader, and
 * which drives that header's title and buttons on the host's behalf. onViewCreated looks the
 * header up once and styles the list divider. Every header method after that checks headerView for
 * null, so calls made before the view exists, or on a layout without the header, do nothing or
 * return a default. setClickable locks or unlocks the header controls and the list together.
 * showDialogFragment_BckFolderList lets the user jump back to an earlier entry on the fragment
 * back stack.
 */
package jp.co.zensavia.common;

import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.util.List;

import jp.co.zensavia.common.utils.FolderItem;
import jp.co.zensavia.common.view.ActionBarCustomView;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.DialogFragment_BackFolderList;

public class CustomHeaderListFragment extends ListFragment {


    public ActionBarCustomView headerView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findViewById returns null when the layout has no view with this id, which the null
        // checks in the header methods allow for.
        headerView = view.findViewById(R.id.listViewHeader);

        //区切り線
        if (getListView() instanceof ListView) {
            // The instanceof test is false on null, so the divider is styled only when a list view
            // exists.
            getListView().setDividerHeight(1);
            getListView().setDivider(ContextCompat.getDrawable(getContext(), android.R.drawable.divider_horizontal_bright));
        }

    }

    /**
     * Applies the same flag to each header control (title, left, right and right image buttons),
     * then to the fragment's root view and the list, skipping any part that is missing. Passing
     * false turns off clicks and disables the root and list.
     */
    public void setClickable(boolean clickable) {

        if (headerView != null) {
            View title = headerView.getTitleView();
            if (title != null) {title.setClickable(clickable);}
            View leftBtn = headerView.getLeftButton();
            if (leftBtn != null) {leftBtn.setClickable(clickable);}
            View rightBtn = headerView.getRightButton();
            if (rightBtn != null) {rightBtn.setClickable(clickable);}
            View rightImageBtn = headerView.getRightImageButton();
            if (rightImageBtn != null) {rightImageBtn.setClickable(clickable);}
         }
        if (getView() != null ) {
            getView().setEnabled(clickable);
            getView().setClickable(clickable);
        }
        if (getListView() != null ) {
            getListView().setEnabled(clickable);
            getListView().setClickable(clickable);
        }
    }

    public void requestHeaderLayout() {
        if (headerView != null) {
            headerView.requestLayout();
        }
    }

    public void setHeaderTitle(int title) {
        if (headerView != null) {
            headerView.setTitle(title);
        }
    }

    public void setHeaderTitle(String title) {
        if (headerView != null) {
            headerView.setTitle(title);
        }
    }

    /**
     * Besides the title, this stores a tag on the title and installs a click listener, so the
     * title acts as a tappable control.
     */
    public void setHeaderTitle(int title, String tag, View.OnClickListener listener) {
        if (headerView != null) {
            headerView.setTitle(title);
            headerView.setTag_atTitle(tag);
            headerView.setOnTitleClickListener(listener);
        }
    }

    public void setHeaderTitle(String title, String tag, View.OnClickListener listener) {
        if (headerView != null) {
            headerView.setTitle(title);
            headerView.setTag_atTitle(tag);
            headerView.setOnTitleClickListener(listener);
        }
    }

    /**
     * Returns null when there is no header, unlike getHeaderLeftButtonText, which returns an empty
     * string.
     */
    public String getHeaderTitle() {
        if (headerView != null) {
            return headerView.getTitle();
        } else {
            return null;
        }
    }

    public void setHeaderRightButton(int right, View.OnClickListener listener) {
        if (headerView != null) {
            headerView.setRightButtonText(right);
            headerView.setOnRightButtonClickListener(listener);
        }
    }

    public void setHeaderRightButtonClickListener(View.OnClickListener listener) {
        if (headerView != null) {
            headerView.setOnRightButtonClickListener(listener);
        }
    }

    public void setHeaderLeftButtonText(int left) {
        if (headerView != null) {
            headerView.setLeftButtonText(left);
        }
    }

    public void setHeaderRightButtonVisible(boolean visible) {
        if (headerView != null) {
            headerView.setRightButtonVisible(visible);
        }
    }
    public void setHeaderRightImageButtonVisible(boolean visible) {
        if (headerView != null) {
            headerView.setRightImageButtonVisible(visible);
        }
    }

    public void setHeaderLeftButtonVisible(boolean visible) {
        if (headerView != null) {
            headerView.setLeftButtonVisible(visible);
        }
    }


    public boolean isHeaderLeftButtonVisible() {
        // Only View.VISIBLE counts, so INVISIBLE and GONE both read as not visible, and so does a
        // missing header.
        return (headerView != null && headerView.getLeftButton().getVisibility() == View.VISIBLE);
    }

    public void setHeaderLeftButton(int left, View.OnClickListener listener) {
        if (headerView != null) {
            headerView.setLeftButtonText(left);
            headerView.setOnLeftButtonClickListener(listener);
        }
    }

    public void setHeaderLeftButtonCompoundDrawables(@DrawableRes int id1, @DrawableRes int id2, @DrawableRes int id3, @DrawableRes int id4) {
        if (headerView != null) {
            headerView.setLeftButtonCompoundDrawables(id1, id2, id3, id4);
        }
    }

    public void setHeaderLeftButtonClickListener(View.OnClickListener listener) {
        if (headerView != null) {
            headerView.setOnLeftButtonClickListener(listener);
        }
    }

    public String getHeaderLeftButtonText() {
        if (headerView != null) {
            // A null button text becomes an empty string, so this method never returns null.
            CharSequence text = headerView.getLeftButton().getText();
            return text != null ? text.toString() : "";
        } else {
            return "";
        }
    }


    public void setHeaderRightImageButtonEnabled(boolean enable) {
        if (headerView != null) {
            headerView.setRightImageButtonEnabled(enable);
        }
    }

    public void setHeaderRightImageButtonClickListener(View.OnClickListener listener) {
        if (headerView != null) {
            headerView.setOnRightImageButtonClickListener(listener);
        }
    }



    /**
     * フォルダのバックリストのダイアログ表示
     *
     */
    public void showDialogFragment_BckFolderList(List<FolderItem> items) {
        // The back-folder dialog hands the chosen FolderItem to this listener, which pops the back
        // stack to the entry matching item.getId(). Flags 0 keeps that entry and removes only
        // those above it.
        DialogFragment_BackFolderList f = DialogFragment_BackFolderList.newInstance(items, new DialogFragment_BackFolderList.OnBackFolderItemClickListener() {
            @Override
            public void onItemClick(FolderItem item) {
                getFragmentManager().popBackStack(item.getId(), 0);
            }

            @Override
            public int describeContents() {
                // The listener type requires Parcelable methods. This instance reports no special
                // contents and writes nothing, so it carries no state when parceled.
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }
        });
        // Shown under tag backFolder through the same fragment manager whose back stack the
        // listener pops.
        f.show(getFragmentManager(), "backFolder");

    }



}
