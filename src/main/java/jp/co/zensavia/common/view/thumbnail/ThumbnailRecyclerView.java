/*
 * Implements a swipeable thumbnail strip that settles on one centred item after every gesture.
 * Each touch passes through an item touch listener, which feeds a GestureDetector whose callbacks
 * are this view. onDown resets hasFlung at the start of a gesture. onFling steps at most one item
 * and starts a smooth scroll. On release without a fling, the listener snaps to the centred child
 * instead. Instance state records the centred adapter position and restores it by scrolling there.
 */
package jp.co.zensavia.common.view.thumbnail;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;
import androidx.customview.view.AbsSavedState;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.zensavia.common.log.SSBLog;

public class ThumbnailRecyclerView extends RecyclerView implements GestureDetector.OnGestureListener{
    /**
     * Wraps RecyclerView's own state and adds the centred adapter position. The constructor reads
     * the superclass part first, then the int, then the parcelable, matching the order
     * writeToParcel writes them.
     */
    public static class SavedState extends AbsSavedState {
        public int selectedPosition;
        public Parcelable extraState;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel parcel) {
            this(parcel, ThumbnailLayoutManager.class.getClassLoader());
        }

        public SavedState(Parcel parcel, ClassLoader classLoader) {
            super(parcel, classLoader);
            this.selectedPosition = parcel.readInt();
            // Falls back to ThumbnailLayoutManager's class loader when the caller passes none, so
            // the nested parcelable can still be unmarshalled.
            this.extraState = parcel.readParcelable(classLoader != null ? classLoader : ThumbnailLayoutManager.class.getClassLoader());
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.selectedPosition);
            dest.writeParcelable(this.extraState, flags);
        }

        public static final Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });
    }

    public ThumbnailRecyclerView(Context context) {
        this(context, null);
    }

    public ThumbnailRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Scaled per-device threshold in pixels per second; onFling ignores horizontal flings at or
     * below this speed.
     */
    public final int minFlingVelocity;
    public GestureDetector gestureDetector;
    /**
     * Reset by onDown and set by onFling, so the ACTION_UP snap in the touch listener is skipped
     * when a fling has already started a scroll.
     */
    public boolean hasFlung = false;
    /**
     * While true, the touch listener claims every event, so the strip ignores drags and taps.
     */
    public boolean mOnRemove = false;
    public ThumbnailRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();

        gestureDetector = new GestureDetector(context, this);

        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            // Set only on ACTION_DOWN and returned for every later event of the same gesture.
            public boolean intercepting = false;

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if(mOnRemove){
                    return true;
                }
                // Every event is fed to the detector so onDown and onFling run. The event is only
                // claimed when the detector reports it handled.
                if (gestureDetector.onTouchEvent(e)) {
                    return true;
                }
                if(e.getAction() == MotionEvent.ACTION_DOWN){
                    if (rv.getLayoutManager() instanceof LinearLayoutManager) {
                        // Claims the gesture when it starts above the layout manager's top
                        // padding, that is inside the padding band.
                        intercepting = rv.getLayoutManager().getPaddingTop() > e.getY();
                    }
                } else if(e.getAction() == MotionEvent.ACTION_UP){
                    // A release without a fling stops the running scroll and smooth-scrolls the
                    // child reported as centred into place. A position of -1, meaning the view has
                    // no adapter position, only stops the scroll.
                    if (!hasFlung) {
                        if (rv.getLayoutManager() instanceof ThumbnailLayoutManager) {
                            View view = ((ThumbnailLayoutManager) rv.getLayoutManager()).getCenterChildView();
                            if (view != null) {
                                int position = getChildAdapterPosition(view);
                                ThumbnailRecyclerView.this.stopScroll();
                                if (-1 < position) {
                                    ThumbnailRecyclerView.this.smoothScrollToPosition(position);
                                }
                            }
                        }
                    }
                }
                return intercepting;
            }
        });
    }

    @Override
    public boolean onDown(MotionEvent e) {
        hasFlung = false;
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Example: with 10 items, selected and centre both 3, and velocityX -1500 (finger moving
        // left) above the threshold, the target becomes 4; at index 9 it stays 9. If the centre
        // child differs from the selected position, the strip settles on that child without
        // stepping.
        if(Math.abs(velocityX) > minFlingVelocity) {
            int selected = getSelectedPosition();
            View centerChild;
            int center;
            if(this.getLayoutManager() instanceof ThumbnailLayoutManager && (centerChild = ((ThumbnailLayoutManager)this.getLayoutManager()).getCenterChildView()) != null) {
                center = this.getChildAdapterPosition(centerChild);
            } else {
                center = selected;
            }

            if(velocityX < 0.0F && center == selected) {
                if(center < this.getAdapter().getItemCount() - 1) {
                    ++center;
                }
            } else if(velocityX > 0.0F && center == selected && center > 0) {
                --center;
            }
            SSBLog.d("to "+center);
            if(-1 < center) {
                this.stopScroll();
                this.smoothScrollToPosition(center);
                hasFlung = true;
            }
        }
        // Returning false keeps the detector from reporting the fling as handled, so the fling
        // itself does not make the listener intercept.
        return false;
    }

    public int getSelectedPosition() {
        // Returns -1 when the attached layout manager is not a ThumbnailLayoutManager.
        return this.getLayoutManager() instanceof ThumbnailLayoutManager ? ((ThumbnailLayoutManager)this.getLayoutManager()).getCenterViewPosition() : -1;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the SavedState produced by onSaveInstanceState below.
        ThumbnailRecyclerView.SavedState savedState = (ThumbnailRecyclerView.SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Only the centred position is restored, by jumping there without animation.
        this.scrollToPosition(savedState.selectedPosition);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        ThumbnailRecyclerView.SavedState savedState = new ThumbnailRecyclerView.SavedState(superState);
        if(this.getLayoutManager() instanceof ThumbnailLayoutManager) {
            savedState.selectedPosition = getSelectedPosition();
        } else {
            savedState.selectedPosition = -1;
        }
        return savedState;
    }
}
