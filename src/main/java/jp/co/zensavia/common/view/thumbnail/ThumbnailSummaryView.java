/*
 * Shows the summary under the thumbnail strip: a row of point indicators, one per thumbnail, plus
 * the page title and address of the selected one. selectedIndex records which point is
 * highlighted. selectPoint and changeSummary both unselect the old point and select the new one
 * when it is in range, and changeSummary also rewrites the two texts. ThumbnailViewAdapter adds
 * and removes points and calls changeSummary to keep the selection in step with its items.
 */
package jp.co.zensavia.common.view.thumbnail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.ThumbnailItem;
import jp.co.zensavia.securebrowserpro.R;

public class ThumbnailSummaryView extends PercentRelativeLayout {
    /**
     * Index of the highlighted point, -1 until one is chosen; it only ever moves to an index
     * inside the point row.
     */
    public int selectedIndex = -1;
    public LinearLayout pointsContainer;
    public TextView pageTitleView;
    public TextView addressView;

    public ThumbnailSummaryView(Context context) {
        this(context, null);
    }

    public ThumbnailSummaryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbnailSummaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    /**
     * Inflates the layout into this view and caches the three child views. Every other method uses
     * them, so this has to run first, which the constructor chain ensures.
     */
    public final void inflateLayout(Context context){
        SSBLog.d();
        LayoutInflater.from(context).inflate(R.layout.thumbnail_summary, this, true);

        this.setId(R.id.thumbnailSummary);
        this.pointsContainer = this.findViewById(R.id.thumbnail_points);
        this.pageTitleView = this.findViewById(R.id.thumbnail_pageTitle);
        this.addressView = this.findViewById(R.id.thumbnail_address);
    }
    public void addPoints(int count){
        for(int i =0;i<count;i++) {
            pointsContainer.addView(new ThumbnailPointImageView(getContext()));
        }
    }

    public void removePoint(int index) {
        // The last remaining point is hidden rather than removed, and index is ignored in that
        // case. selectedIndex is not adjusted here; ThumbnailViewAdapter.removeThumbnailItem
        // reselects afterwards.
        if(pointsContainer.getChildCount() == 1) {
            pointsContainer.getChildAt(0).setVisibility(INVISIBLE);
        }else {
            pointsContainer.removeViewAt(index);
        }
    }

    public void selectPoint(int newIndex) {
        if(newIndex == this.selectedIndex) {
            return;
        }

        // An out-of-range newIndex only clears the old highlight and leaves selectedIndex at its
        // previous value.
        if(-1 < this.selectedIndex && this.selectedIndex < this.pointsContainer.getChildCount()) {
            ((ThumbnailPointImageView)this.pointsContainer.getChildAt(this.selectedIndex)).unSelect();
        }

        if(-1 < newIndex && newIndex < this.pointsContainer.getChildCount()) {
            this.selectedIndex = newIndex;
            ((ThumbnailPointImageView)this.pointsContainer.getChildAt(this.selectedIndex)).select();
        }
    }

    public boolean isSelected(int index) {
        // Returns false for out-of-range indices instead of throwing.
        return 0 > index || index >= this.pointsContainer.getChildCount() ? false : ((ThumbnailPointImageView)this.pointsContainer.getChildAt(index)).isStateSelected();
    }

    public int getSelectedPosition() {
        return this.selectedIndex;
    }

    public void changeSummary(int pos, ThumbnailItem item) {
        if(pos < 0) {
            return;
        }

        // Returns early only if the index matches and its point is still highlighted. After a
        // removal, the point at the old selectedIndex is a different, unselected view, so the
        // summary is refreshed.
        if(pos == this.selectedIndex && ((ThumbnailPointImageView)this.pointsContainer.getChildAt(pos)).isStateSelected()) {
            return;
        }

        if(0 <= this.selectedIndex && this.selectedIndex < this.pointsContainer.getChildCount()) {
            ((ThumbnailPointImageView)this.pointsContainer.getChildAt(this.selectedIndex)).unSelect();
        }

        if(-1 < pos && pos < this.pointsContainer.getChildCount()) {
            this.selectedIndex = pos;
            ((ThumbnailPointImageView)this.pointsContainer.getChildAt(this.selectedIndex)).select();
            this.invalidate();
            // With a null item the highlight moves, but the title and address keep their previous
            // text.
            if(item != null) {
                String address;
                String title;
                title = ((item.getPageTitle() == null) ? "" : item.getPageTitle());
                //タイトルが空白ページのアドレスのときは新しいタブの名前に置き換え
                if(!title.isEmpty() && title.contentEquals(this.getResources().getString(R.string.addressBlank))) {
                    title = this.getResources().getString(R.string.newTab);
                }
                //FileURLは表示せず、空白ページとhttp(s)以外のアドレスも表示しない
                address = ((item.getAddress()== null)?"":item.getAddress());
                if(address.startsWith("file://")) {
                    address = "";
                } else if (address.contentEquals(this.getResources().getString(R.string.addressBlank))) {
                    title = this.getResources().getString(R.string.newTab);
                    address = "";
                } else if (!address.startsWith("http://") && !address.startsWith("https://")) {
                    address = "";
                }
                this.pageTitleView.setText(title);
                this.addressView.setText(address);
            }
        }

    }
}
