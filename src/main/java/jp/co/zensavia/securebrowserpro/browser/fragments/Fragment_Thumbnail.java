/*
 * Shows the saved tab thumbnails as a horizontal strip with a summary view above it. The user can
 * swipe a thumbnail up to remove it, tap one to select it, or press add or cancel. Tapping, add
 * and cancel each end the host activity with a result code and the adapter's removed positions.
 * onViewCreated finds the views, runs initRecyclerView to wire the layout manager, adapter, swipe
 * helper, scroll listener and animator, and then positions everything at the start index.
 * onConfigurationChanged swaps in a new summary view and rebuilds that wiring, carrying the
 * adapter state across. The static blur flag is shared by every instance.
 */
package jp.co.zensavia.securebrowserpro.browser.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.BlurBuilder;
import jp.co.zensavia.common.utils.ThumbnailItem;
import jp.co.zensavia.common.view.thumbnail.ThumbnailItemAnimator;
import jp.co.zensavia.common.view.thumbnail.ThumbnailLayoutManager;
import jp.co.zensavia.common.view.thumbnail.ThumbnailRecyclerView;
import jp.co.zensavia.common.view.thumbnail.ThumbnailSummaryView;
import jp.co.zensavia.common.view.thumbnail.ThumbnailViewAdapter;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;

public class Fragment_Thumbnail extends Fragment implements View.OnClickListener {

    public ThumbnailSummaryView    summaryView;

    public ThumbnailRecyclerView   recyclerView;

    public ThumbnailViewAdapter    adapter;

    public ThumbnailLayoutManager  layoutManager;

    public Button                  addTabButton;

    /**
     * Kept so a later initRecyclerView call can detach the previous helper before attaching a new
     * one; otherwise the old helper would stay attached alongside it.
     */
    private ItemTouchHelper        attachedTouchHelper;

    /**
     * Kept for the same reason: each rebuild removes the old listener, so only one listener drives
     * the summary.
     */
    private RecyclerView.OnScrollListener summaryScrollListener;

    /**
     * Static, so setEnableBackground on any instance changes the blur for all of them and for
     * later updateBackground calls.
     */
    public static boolean          backgroundBlurEnabled = true;

    public Fragment_Thumbnail() { }

    /**
     * Does nothing until onViewCreated has assigned recyclerView. It runs again on each
     * configuration change and replaces the layout manager, adapter, helper, listener and animator
     * each time.
     */
    public final void initRecyclerView() {
        SSBLog.d();

        if(recyclerView == null) {
            return;
        }

        layoutManager = new ThumbnailLayoutManager(getContext(),
                                                   LinearLayoutManager.HORIZONTAL,
                                                   false) {
            @Override
            public int getPaddingTop() {
                // The top padding is derived from the measured height rather than taken from the
                // view. For example, a height of 900 gives 450 in portrait and 300 in landscape.
                int heightDivider;
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    heightDivider = 2;
                }
                else {
                    heightDivider = 3;
                }

                return recyclerView.getMeasuredHeight() / heightDivider;
            }
        };

        // The adapter gets a new list holding the application's items. If the application is not
        // Application_SSB, or it has no thumbnails, the list stays empty.
        List<ThumbnailItem> thumbnails = new ArrayList<>();
        if(getActivity().getApplication() instanceof Application_SSB) {
            List<ThumbnailItem> srcItems = ((Application_SSB) getActivity().getApplication()).getThumbnails();
            if(srcItems != null && !srcItems.isEmpty()) {
                thumbnails.addAll(srcItems);
            }
        }

        // Items are sized from the layout manager. selectPosChange scrolls the strip to whatever
        // position the adapter selects.
        adapter = new ThumbnailViewAdapter(layoutManager.getItemWidth(),
                layoutManager.getItemHeight(),
                thumbnails) {
            @Override
            public void selectPosChange(int pos) {
                recyclerView.scrollToPosition(pos);
            }
        };

        adapter.setSummaryView(summaryView);

        // A tap reports the tapped position plus the positions removed so far under
        // RESULT_SELECT_TAB, then closes the activity.
        adapter.setOnThumbnailClickListener(new ThumbnailViewAdapter.OnThumbnailClickListener() {
            @Override
            public void onThumbnailClick(int position) {
                Intent intent = new Intent();
                intent.putExtra(SSBConst.EXTRA_SELECTED_THUMBNAIL_ID, position);
                intent.putIntegerArrayListExtra(SSBConst.EXTRA_THUMBNAIL_REMOVE_IDS,
                        (ArrayList<Integer>)adapter.getRemovePositions());
                getActivity().setResult(SSBConst.RESULT_SELECT_TAB, intent);
                getActivity().finish();
            }
        });

        // Drag flags are 0 and swipe is UP only, so items can be swiped up but never reordered;
        // onMove always returns false.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.UP) {

            @Override
            public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                // The threshold is a fraction of the strip's height. The halving is integer
                // division done before the float cast. For example, an item height of 401 gives
                // 200, and with a height of 1000 the result is 0.2, so a swipe must travel 20% of
                // the height.
                float swipeThreshold = (float)(layoutManager.getItemHeight() / 2)
                        / recyclerView.getHeight();
                return swipeThreshold;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The adapter handles the removal using the holder's current adapter position.
                adapter.removeThumbnailItem(getContext(), viewHolder.getAdapterPosition());
            }
        });
        // ItemTouchHelper is also an item decoration, so the old one is detached and removed as a
        // decoration before it is replaced.
        if(attachedTouchHelper != null) {
            attachedTouchHelper.attachToRecyclerView(null);
            recyclerView.removeItemDecoration(attachedTouchHelper);
        }
        attachedTouchHelper = itemTouchHelper;
        itemTouchHelper.attachToRecyclerView(recyclerView);

        if(summaryScrollListener != null) {
            recyclerView.removeOnScrollListener(summaryScrollListener);
        }
        summaryScrollListener = new RecyclerView.OnScrollListener() {

            // Summed horizontal scroll since the current drag began.
            private int totalDx = 0;

            private int lastScrollState = 0;

            // Last step count applied to the summary, so changeSummary runs only when the count
            // changes.
            private int lastSummaryOffset = 0;

            // Summary position at drag start; the step count is applied relative to it.
            private int basePosition;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A new drag records the base position and resets the counters, so each gesture is
                // measured on its own.
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    basePosition = summaryView.getSelectedPosition();
                    totalDx = 0;
                    lastSummaryOffset = 0;
                }
                else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The summary point syncs to the strip only when a fling settles into idle. A
                    // drag that goes straight to idle skips this step.
                    if(lastScrollState == RecyclerView.SCROLL_STATE_SETTLING
                            && recyclerView instanceof ThumbnailRecyclerView) {
                        summaryView.selectPoint(((ThumbnailRecyclerView)recyclerView).getSelectedPosition());
                    }
                }
                lastScrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Switch the summary each time the drag passes half an item width
                totalDx += dx;
                // Adding half an item width before dividing rounds to the nearest item. With a
                // width of 300 and totalDx of -460: 460 + 150 = 610, and 610 / 300 = 2, so the
                // index is basePosition - 2. The count changes at 150, 450, 750 and so on.
                int totalDis = Math.abs(totalDx);
                totalDis += layoutManager.getItemWidth() / 2;
                int summaryOffset = totalDis / layoutManager.getItemWidth();
                if(summaryOffset >= 0 && summaryOffset != lastSummaryOffset) {
                    lastSummaryOffset = summaryOffset;
                    // The sign of the summed scroll picks the direction: positive moves forward
                    // from the base, negative moves back.
                    int index = totalDx > 0 ?
                            basePosition + summaryOffset :
                                        basePosition - summaryOffset;
                    summaryView.changeSummary(index, adapter.getThumbnailItem(index));
                }

            }
        };
        recyclerView.addOnScrollListener(summaryScrollListener);

        // The animator marks the strip as removing for the length of each remove animation.
        recyclerView.setItemAnimator(new ThumbnailItemAnimator() {
            @Override
            public void onRemoveFinished(RecyclerView.ViewHolder item) {
                super.onRemoveFinished(item);
                recyclerView.mOnRemove = false;

                // Once the last thumbnail is gone, the activity ends with
                // RESULT_THUMBNAIL_REMOVE_ALL.
                if(adapter.getItemCount() == 0) {
                    getActivity().setResult(SSBConst.RESULT_THUMBNAIL_REMOVE_ALL);
                    getActivity().finish();
                }

                // A removal drops the count below the limit of 10 set in onViewCreated, so the add
                // button is enabled again.
                if(!addTabButton.isEnabled()) {
                    addTabButton.setEnabled(true);
                }
            }

            @Override
            public void onRemoveStarting(RecyclerView.ViewHolder item) {
                // The flag is set before super, so it is already true while the start callback
                // runs.
                recyclerView.mOnRemove = true;
                super.onRemoveStarting(item);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(itemTouchHelper);
    }

    /**
     * The blur is used only when the index is in range, that item has an image, and the static
     * flag is on; it goes on the summary view. Otherwise the root, if it is a RelativeLayout, gets
     * black at alpha 140 of 255, and the strip is made fully transparent. This branch leaves the
     * summary view's background unchanged.
     */
    public final void updateBackground(int index) {
        boolean validIndex = index < adapter.getItemCount()
                    && index >= 0;
        if(validIndex
                && adapter.getThumbnailItem(index).getImage() != null
                && backgroundBlurEnabled) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(),
                    BlurBuilder.blur(adapter.getThumbnailItem(index).getImage()));
            // setBackground exists from API 16 (JELLY_BEAN); older versions fall back to
            // setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                summaryView.setBackgroundDrawable(drawable);
            } else {
                summaryView.setBackground(drawable);
            }
        }
        else {
            View parent = getView();
            if(parent != null && parent instanceof RelativeLayout) {
                parent.setBackgroundColor(Color.argb(140, 0 , 0 , 0));
            }

            if(recyclerView != null) {
                recyclerView.setBackgroundColor(0);
            }
        }
    }

    /**
     * Static accessors that return the given instance's public fields.
     */
    public static ThumbnailSummaryView getSummaryView(Fragment_Thumbnail thumbnail) {
        return thumbnail.summaryView;
    }

    public static ThumbnailViewAdapter getAdapter(Fragment_Thumbnail thumbnail) {
        return thumbnail.adapter;
    }

    public static ThumbnailRecyclerView getRecyclerView(Fragment_Thumbnail thumbnail) {
        return thumbnail.recyclerView;
    }

    public static ThumbnailLayoutManager getLayoutManager(Fragment_Thumbnail thumbnail) {
        return thumbnail.layoutManager;
    }

    public static Button getAddTabButton(Fragment_Thumbnail thumbnail) {
        return thumbnail.addTabButton;
    }

    /**
     * Returns null for null input. Otherwise it scales both axes by 0.75 with filtering, so
     * 1080x1920 becomes 810x1440.
     */
    public static Bitmap createThumbnail(Bitmap bitmap) {
        if(bitmap == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(0.75F, 0.75F);
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
    }

    public List<Integer> getRemovePointList() {
        return adapter.getRemovePositions();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Passing attachToRoot false leaves attaching the view to the fragment framework.
        return inflater.inflate(R.layout.fragment_thumbnail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must be found before initRecyclerView, which returns early while recyclerView
        // is null.
        addTabButton = (Button)view.findViewById(R.id.thumbnail_addTab);
        addTabButton.setOnClickListener(this);

        Button btnCancel = (Button) view.findViewById(R.id.thumbnail_cancel);
        btnCancel.setOnClickListener(this);

        summaryView = (ThumbnailSummaryView) view.findViewById(R.id.thumbnailSummary);
        recyclerView = (ThumbnailRecyclerView)view.findViewById(R.id.thumbnails);

        initRecyclerView();

        // The summary gets one point per adapter item, and is read only after initRecyclerView has
        // set the adapter.
        summaryView.addPoints(recyclerView.getAdapter().getItemCount());

        // A fresh start takes the position from the arguments, defaulting to 0. A recreated
        // fragment uses the "selectPos" value written by onSaveInstanceState.
        int startIndex = 0;
        if(savedInstanceState == null) {
            if(getArguments() != null) {
                startIndex = getArguments().getInt(
                        SSBConst.EXTRA_THUMBNAIL_START_POS, 0);
            }
        }
        else {
            startIndex = savedInstanceState.getInt("selectPos");
        }

        updateBackground(startIndex);

        recyclerView.scrollToPosition(startIndex);
        summaryView.changeSummary(startIndex, adapter.getThumbnailItem(startIndex));

        // With 10 thumbnails no more tabs can be added; a finished removal re-enables the button.
        if(recyclerView.getAdapter().getItemCount() == 10) {
            addTabButton.setEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the summary's selected position under the key that onViewCreated reads back.
        outState.putInt("selectPos", summaryView.getSelectedPosition());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // pos stays 0 unless the root is a RelativeLayout. In that case the summary view is
        // replaced by a new one for the new configuration. The new view keeps the old background,
        // sits between the title and the add button, and is inserted as child 1.
        int pos = 0;
        if(getView() instanceof RelativeLayout) {
            pos = summaryView.getSelectedPosition();
            Drawable drawable = summaryView.getBackground();
            ((RelativeLayout)getView()).removeView(summaryView);
            summaryView = new ThumbnailSummaryView(getContext());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ABOVE, R.id.thumbnail_addTab);
            params.addRule(RelativeLayout.BELOW, R.id.thumbnail_title);
            summaryView.setLayoutParams(params);
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                summaryView.setBackgroundDrawable(drawable);
            } else {
                summaryView.setBackground(drawable);
            }
            ((RelativeLayout) getView()).addView(summaryView, 1);
        }

        // The state is captured before initRecyclerView replaces the adapter, then restored into
        // the new one.
        Parcelable state = adapter.getSaveInstanceState();
        initRecyclerView();
        adapter.restoreState(state);
        summaryView.addPoints(recyclerView.getAdapter().getItemCount());

        final int targetPos;
        // Clamps to the last item; for example, pos 5 with 5 items becomes 4.
        if(pos >= adapter.getItemCount()) {
            targetPos = adapter.getItemCount() - 1;
        }
        else {
            targetPos = pos;
        }

        // The scroll and summary update are posted with a 100 ms delay rather than run during this
        // callback.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(targetPos);
                summaryView.changeSummary(targetPos, adapter.getThumbnailItem(targetPos));
            }
        }, 100);

        if(recyclerView.getAdapter().getItemCount() == 10) {
            addTabButton.setEnabled(false);
        }
    }

    /**
     * Both buttons return the removed positions. Add uses RESULT_ADD_NEW_TAB; cancel uses 0, the
     * value of Activity.RESULT_CANCELED.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.putIntegerArrayListExtra(SSBConst.EXTRA_THUMBNAIL_REMOVE_IDS,
                (ArrayList<Integer>) adapter.getRemovePositions());
        switch (v.getId()) {
            case R.id.thumbnail_addTab:
                getActivity().setResult(SSBConst.RESULT_ADD_NEW_TAB, intent);
                getActivity().finish();
                break;
            case R.id.thumbnail_cancel:
                getActivity().setResult(0, intent);
                getActivity().finish();
                break;
            default:
                break;
        }

    }

    /**
     * Writes the static flag, so it affects every instance; it is read by later updateBackground
     * calls.
     */
    public void setEnableBackground(boolean enable) {
        backgroundBlurEnabled = enable;
    }
}
