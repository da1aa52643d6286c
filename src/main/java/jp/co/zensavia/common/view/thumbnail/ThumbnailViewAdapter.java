/*
 * Supplies the thumbnail cards of the strip from a list of ThumbnailItem. Each card shows the
 * item's image, cropped to the fixed card size, or a white placeholder. A tap forwards the card's
 * position to the OnThumbnailClickListener. The remove button deletes the item and its saved
 * restore entry, and records the item's initial position in removedPositions. Removal also updates
 * the points and selection in summaryView, so setSummaryView has to be called before any remove.
 * getSaveInstanceState and restoreState carry the items and removed positions across recreation.
 */
package jp.co.zensavia.common.view.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.utils.ThumbnailItem;
import jp.co.zensavia.securebrowserpro.R;

public class ThumbnailViewAdapter extends RecyclerView.Adapter<ThumbnailViewAdapter.ThumbnailViewHolder> {
    /**
     * Writes items with writeTypedList, then the removed positions. The Parcel constructor reads
     * them back in the same order, using createTypedArrayList with ThumbnailItem.CREATOR.
     */
    public static class SavedState implements Parcelable{
        public List<ThumbnailItem> items;
        public List<Integer> removedPositions = new ArrayList<>();
        public SavedState(){}
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(items);
            dest.writeList(removedPositions);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcel in) {
            items = in.createTypedArrayList(ThumbnailItem.CREATOR);
            in.readList(removedPositions,null);
        }

    }
    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageButton removeButton;
        /**
         * Holds the item's initial position, not its adapter position; the adapter position shifts
         * as items are removed.
         */
        public int position;
        public ThumbnailViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.thumbnail_image);
            removeButton = view.findViewById(R.id.thumbnail_remove);
        }
    }
    public ThumbnailSummaryView summaryView = null;
    /**
     * removeThumbnailItem calls this with the shifted selected index; the body is empty in this
     * class.
     */
    public void selectPosChange(int pos){

    }
    public static interface OnThumbnailClickListener {
        public abstract void onThumbnailClick(int position);
    }
    public OnThumbnailClickListener clickListener = null;

    /**
     * The constructor stores the caller's list reference, so removals here change that list too.
     */
    public List<ThumbnailItem> items;
    /**
     * Initial positions of removed items, kept in ascending order; null until the first removal.
     */
    public List<Integer> removedPositions;
    public final int itemWidth;
    public final int itemHeight;

    public ThumbnailViewAdapter(int width, int height, List<ThumbnailItem> items) {
        super();
        this.itemWidth = width;
        this.itemHeight = height;
        this.items = items;
    }

    public void setSummaryView(ThumbnailSummaryView summaryView) {
        this.summaryView = summaryView;
    }

    public void setOnThumbnailClickListener(OnThumbnailClickListener listener) {
        this.clickListener = listener;
    }
    public List<ThumbnailItem> getItems() {
        return items;
    }

    public List<Integer> getRemovePositions() {
        if(removedPositions!=null && removedPositions.size() > 1) {
            // The reversal is applied to the stored list itself, which removeThumbnailItem keeps
            // ascending, and that same list is returned.
            Collections.reverse(removedPositions);
        }
        return removedPositions;
    }

    public Parcelable getSaveInstanceState(){
        // The state refers to the adapter's live lists rather than copies.
        SavedState state = new SavedState();
        state.items = items;
        state.removedPositions = removedPositions;
        return state;
    }

    public void restoreState(Parcelable parcelable){
        if(parcelable instanceof SavedState) {
            SavedState state = (SavedState) parcelable;
            items = state.items;
            removedPositions = state.removedPositions;
            // Rebinds everything because the whole list was swapped.
            notifyDataSetChanged();
        }
    }
    public ThumbnailItem getThumbnailItem(int position) {
        // Returns null when out of range; removeThumbnailItem relies on this when the selection
        // falls to -1.
        if (position > -1 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
        SSBLog.d("#%d", position);
        ThumbnailItem thumbnailItem = items.get(position);
        Bitmap bitmap;
        if (thumbnailItem.getImage() != null) {
            int width = thumbnailItem.getImage().getWidth();
            int height = thumbnailItem.getImage().getHeight();
            int x = 0;
            int y = 0;
            // Oversized images are cropped to the card size, offset by a quarter of the overflow.
            // Example: a 1080×1920 image on a 300×400 card gives x=(1080-300)/4=195 and y=380,
            // capped to 20, cropping 300×400 from (195,20). A smaller image is used whole from
            // (0,0).
            if (width > itemWidth) {
                x =  (width - itemWidth) / 4;
                width = itemWidth;
            }
            if (height > itemHeight) {
                // ビットマップのY座標 : はみ出した高さの1/4
                y = (height - itemHeight) / 4;
                // 大きすぎる場合は20に抑える
                if (y > 50) y = 20;
                height = itemHeight;
            }
            bitmap = Bitmap.createBitmap(thumbnailItem.getImage(), x, y, width, height);
        } else {
            // Without an image, a white card-sized bitmap stands in.
            bitmap = Bitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
        }
        // Position captured at bind time for both click handlers. After a removal,
        // notifyItemRangeChanged rebinds the later cards, so their captured positions move down by
        // one.
        final int adapterPosition = holder.getAdapterPosition();
        holder.imageView.setImageBitmap(bitmap);
        // positionの保持
        holder.imageView.setTag(thumbnailItem.getInitialPosition());
        holder.imageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(clickListener != null){
                    clickListener.onThumbnailClick(adapterPosition);
                }
            }
        });
        holder.position = thumbnailItem.getInitialPosition();
        holder.removeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                removeThumbnailItem(v.getContext(), adapterPosition);
            }
        });
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.thumbnail_item, parent, false);
        // Inflating with the parent but without attaching yields RecyclerView.LayoutParams, which
        // are then forced to the fixed card size.
        RecyclerView.LayoutParams vp = (RecyclerView.LayoutParams)view.getLayoutParams();
        vp.width = this.itemWidth;
        vp.height = this.itemHeight;
        view.setLayoutParams(vp);
        return new ThumbnailViewHolder(view);
    }

    public void removeThumbnailItem(Context context, int pos) {
        if(pos > -1 && pos < this.items.size()) {
            // The restore entry is removed by the current adapter position, while removedPositions
            // records the item's initial position.
            CommonSharedPreferences sharedPreferences = new CommonSharedPreferences(context);
            sharedPreferences.removeRestoreTabItemsAt(pos);

            if(this.removedPositions == null) {
                this.removedPositions = new ArrayList<>();
            }

            this.removedPositions.add(this.items.get(pos).getInitialPosition());
            Collections.sort(this.removedPositions);
            this.items.remove(pos);
            this.notifyItemRemoved(pos);
            this.notifyItemRangeChanged(pos, this.items.size());
            // The selection is read before removePoint, because removing a point shifts the later
            // ones down.
            boolean wasSelected = this.summaryView.isSelected(pos);
            int selectedPos = this.summaryView.getSelectedPosition();
            this.summaryView.removePoint(pos);
            if(wasSelected) {
                // Example: with 5 items and 4 selected, removing 4 leaves 4 items, so the
                // selection moves to 3. Removing the only item gives -1, which changeSummary
                // ignores.
                pos = pos < this.getItemCount() ? pos : pos - 1;
                this.summaryView.changeSummary(pos, this.getThumbnailItem(pos));
            } else if(pos < selectedPos) {
                selectedPos = selectedPos-1;
                this.selectPosChange(selectedPos);
                this.summaryView.changeSummary(selectedPos, this.getThumbnailItem(selectedPos));
            }
        }
    }
}
