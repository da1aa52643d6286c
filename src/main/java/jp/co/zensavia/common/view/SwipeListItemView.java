/*
 * Shows one list row that pairs a front content group with a back group of action buttons, and
 * fills it from a bookmark, download or quick-access item. onFinishInflate looks up the child
 * views and starts the back group intercepting touches, which the swipe touch listener treats as
 * the closed state. bindView first fills the row, then applies a MODE that decides which of
 * checkbox, drag handle and next arrow show. The arrow choice made while binding is kept in
 * nextImageVisible so that NORMAL mode can restore it.
 */
package jp.co.zensavia.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.DownloadItem;
import jp.co.zensavia.common.utils.PersonalBookmarkItem;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.QuickAccessItem;
import jp.co.zensavia.securebrowserpro.R;

public class SwipeListItemView extends FrameLayout {

    public enum MODE {
        SELECT, SORT, SELECT_AND_SORT, NORMAL
    }

    public TextView titleView;
    public TextView subTitleView;
    /**
     * Holds the last value passed to setVisible_nextImage; it is read only when NORMAL mode is
     * applied.
     */
    public boolean nextImageVisible = false;

    public ImageView iconView;
    public ImageView dragImageView;
    public ImageView nextImageView;
    public CheckBox checkBox;
    public Button  otherButton;
    public Button deleteButton;

    public SwipeListItemView(Context context) {
        super(context);
        initView(context);
    }

    public SwipeListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SwipeListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwipeListItemView(Context context, AttributeSet attrs, int defStyle, int styleRes) {
        super(context, attrs, defStyle, styleRes);
        initView(context);
    }

    /**
     * SELECT shows the checkbox, SORT the drag handle, and SELECT_AND_SORT both. The next arrow
     * appears only in NORMAL and only if nextImageVisible is set. This needs onFinishInflate to
     * have filled the view fields.
     */
    private void setMode(MODE mode) {
        switch (mode) {
            case SELECT:
                checkBox.setVisibility(View.VISIBLE);
                dragImageView.setVisibility(View.GONE);
                nextImageView.setVisibility(View.GONE);
                break;
            case SORT:
                dragImageView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
                nextImageView.setVisibility(View.GONE);
                break;
            case SELECT_AND_SORT:
                checkBox.setVisibility(View.VISIBLE);
                dragImageView.setVisibility(View.VISIBLE);
                nextImageView.setVisibility(View.GONE);
                break;
            case NORMAL:
                checkBox.setVisibility(View.GONE);
                dragImageView.setVisibility(View.GONE);
                nextImageView.setVisibility(nextImageVisible ? View.VISIBLE : View.GONE);
                break;
        }
        // Every mode except SORT puts the selector drawable back, undoing the solid colour set for
        // sorting.
        View frontView = findViewById(R.id.swipeListFrontViewGroup);
        if (frontView != null) {
            if (mode == MODE.SORT) {
                // Background color should be white when sort mode.
                frontView.setBackgroundColor(ContextCompat.getColor(getContext(),android.R.color.white));
            } else {
                frontView.setBackgroundResource(R.drawable.list_selector_background);
            }
        }

    }

    /**
     * Dispatches on the runtime type; null or any other type leaves the row as it was, including
     * text and icon from an earlier bind.
     */
    public final void bindItem(Object data ) {
        if (data != null && data instanceof PersonalBookmarkItem ) {
            bindBookmarkItem((PersonalBookmarkItem)data);
        } else if (data != null && data instanceof DownloadItem) {
            bindDownloadItem((DownloadItem)data);
        } else if (data != null && data instanceof  QuickAccessItem) {
            bindQuickAccessItem((QuickAccessItem) data);
        }
    }

    public final void bindDownloadItem(DownloadItem item){
        titleView.setText(item.getDisplayName());
        // With size text "2 MB" the subtitle reads "2 MB, " followed by the date time; an empty
        // size text leaves only the date time.
        if( item.getSizeToString().isEmpty() ){
            subTitleView.setText(String.format("%s",item.getDateTime()));
        } else {
            subTitleView.setText(String.format("%s, %s", item.getSizeToString(), item.getDateTime()));
        }
        // The next arrow marks items that can be opened further: those with children, folders, and
        // ZIP archives that are files rather than entries inside another archive.
        setVisible_nextImage(item.hasChild() || item.getType() == DownloadItem.Type.FOLDER || (item.getType() == DownloadItem.Type.ZIP && item.isZipFile() && !item.isZipEntry()));
        iconView.setImageResource(item.getType().toDrawableId());

        // If selected item is ZIP file entry, disable delete button.
        if (!item.isZipEntry()) {
            deleteButton.setVisibility(VISIBLE);
        } else {
            deleteButton.setVisibility(GONE);
        }
    }

    /**
     * Order matters here: binding may make the next arrow visible, and setMode runs last so that
     * SELECT or SORT can hide it again.
     */
    public void bindView(Object data, MODE mode) {
        bindItem(data);
        setMode(mode);
    }

    public final void bindBookmarkItem(PersonalBookmarkItem item ) {
        titleView.setText(item.getTitle());
        subTitleView.setText(item.getURL());
        // Folders hide the URL subtitle and show the arrow; other bookmarks show the subtitle
        // again, which a folder bind may have hidden.
        if (item.isFolder()) {
            iconView.setImageResource(R.mipmap.folder);
            setVisible_nextImage(true);
            subTitleView.setVisibility(View.GONE);
        } else {
            if ( getResources().getBoolean(R.bool.isTablet) ) {
                //Tablet
                iconView.setImageResource(R.mipmap.bookmark_menu);
            } else {
                //Phone
                iconView.setImageResource(R.mipmap.bookmarks);
            }
            setVisible_nextImage(false);
            subTitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Quick-access rows never show a subtitle or arrow, and the checkbox is ticked for items with
     * a non-negative order. The arrow is hidden directly here, so nextImageVisible is not changed.
     */
    public final void bindQuickAccessItem(QuickAccessItem item) {
        nextImageView.setVisibility(View.GONE);
        subTitleView.setVisibility(View.GONE);
        titleView.setText(QuickAccess.getName(getContext(), item));
        checkBox.setChecked(item.getOrder() >= 0 ? true : false);

        //Set Bitmap
        if (item.getPersonalBookmarkID() != null || item.getInitialItem() != null) {
            iconView.setImageResource(R.mipmap.bookmark_menu);
        } else {
            String fullpath = item.getApp() != null ? item.getApp().toImageFileName() : item.getDefaultItem().toImageFileName();
            InputStream istream = null;
            Bitmap bitmap = null;
            try {
                istream = getContext().getAssets().open("imageList/" + fullpath);
                bitmap = BitmapFactory.decodeStream(istream);
            } catch (IOException e) {
                SSBLog.d(e);
            } finally {
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (IOException ex) {
                        SSBLog.d(ex);
                    }
                }
            }
            // If the asset cannot be opened or decoded, the icon keeps whatever image it held
            // before.
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Inflates the row layout into this view as its children and gives the row the swipeListItem
     * id; the child view fields are filled later, in onFinishInflate.
     */
    public final void initView(Context context) {
        // inflate xml layout
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.swipe_list_item_view, this, true);
        this.setId(R.id.swipeListItem);
    }

    public String getSubTitle() {
        return (subTitleView.getText() == null) ? null : subTitleView.getText().toString();
    }

    public String getTitle() {
        return (titleView.getText() == null) ? null : titleView.getText().toString();
    }

    /**
     * Reports checked only while the checkbox is visible, so a checked state left over from SELECT
     * mode is ignored in NORMAL or SORT.
     */
    public boolean isChecked() {
        if (checkBox.getVisibility() == VISIBLE && checkBox.isChecked()) {
            return true;
        }
        return false;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        checkBox = (CheckBox)findViewById(R.id.swipeListCheckBox);
        titleView = (TextView)findViewById(R.id.swipeListTitle);
        subTitleView = (TextView)findViewById(R.id.swipeListSubTitle);
        iconView = (ImageView)findViewById(R.id.swipeListIcon);
        nextImageView = (ImageView)findViewById(R.id.swipeListNextImage);
        dragImageView = (ImageView)findViewById(R.id.swipeListDragImage);
        otherButton = (Button)findViewById(R.id.swipeListBack_otherButton);
        deleteButton = (Button)findViewById(R.id.swipeListBack_deleteButton);

        // Back view starts out intercepting touch events
        InterceptTouchEventLinearLayout backView = (InterceptTouchEventLinearLayout) findViewById(R.id.swipeListBackViewGroup);
        // A closed row starts with its back group intercepting; revealAnimate in the touch
        // listener flips this flag each time the row opens or closes.
        backView.setInterceptTouchEvent(true);

        setMode(MODE.NORMAL);
    }

    /**
     * Clicks the checkbox even when it is hidden, which toggles its state, but returns true only
     * if the checkbox is visible and now checked.
     */
    public boolean performCheckBoxClick() {
        checkBox.performClick();
        if (checkBox.getVisibility() == VISIBLE && checkBox.isChecked() ) {
            return true;
        }
        return false;
    }

    public void setCheckBox(boolean b) {
        if( null != checkBox ) {
            checkBox.setChecked(b);
        }
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        deleteButton.setOnClickListener(listener);
    }

    public void setOnOtherClickListener(View.OnClickListener listener) {
        otherButton.setOnClickListener(listener);
    }

    /**
     * Hiding here uses INVISIBLE, which keeps the arrow's space, whereas setMode hides it with
     * GONE.
     */
    public void setVisible_nextImage (boolean visible) {
        nextImageVisible = visible;
        nextImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
