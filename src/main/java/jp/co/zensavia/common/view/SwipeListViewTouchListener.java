/*
 * Turns horizontal drags on ListView rows into a swipe that slides a row's front group left to
 * expose its back group of buttons. A previously opened row is closed when another row is touched.
 * ACTION_DOWN picks the row under the finger, ACTION_MOVE decides whether the drag is a swipe and
 * tracks it, and ACTION_UP snaps the row open or closed through revealAnimate. The back group's
 * intercept flag doubles as the row's state: true means closed, false means open, and
 * revealAnimate flips it when an animation changes that state.
 */
package jp.co.zensavia.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import jp.co.zensavia.securebrowserpro.R;

/**
* Touch listener impl for the swipe detection view.
*/
public class SwipeListViewTouchListener implements View.OnTouchListener {

    /** Listened ListView */
    public final ListView listView;
    /** Swipe detection variables */
    public float downX;
    /** Swipe status */
    public boolean swiping;
    /** Swipe disable status */
    public boolean swipeDisabled;
    /** Slop */
    public int touchSlop;
    /** Velocity */
    public VelocityTracker velocityTracker;
    /** Width the front view slides to reveal the back view */
    public int swipeWidth = 1;
    /** default animation time */
    public long animationDuration;

    /** Back layout and item view currently being swiped */
    public InterceptTouchEventLinearLayout swipeLayout;
    /**
     * The row touched by the current or last gesture; revealAnimate acts on it, and it is cleared
     * when it is closed from outside the row.
     */
    public View openItemView;

    /**
     * Touch slop is the platform's scaled distance a finger may drift before a move counts, and
     * the animation length is the system's short animation time.
     */
    public SwipeListViewTouchListener(ListView listView) {
        this.listView = listView;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        animationDuration = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
    }
    /**
     * Closes the opening swipe.
     */
    public void closeSwipe() {
        revealAnimate(openItemView, 0);
        openItemView = null;
    }

    /**
     * Creates a scroll listener {@link android.widget.AbsListView.OnScrollListener}
     * which to pause or resume the current view
     * to avoid the conflict between swipe and scroll.
     *
     * @return new swipe view {@code AbsListView.OnScrollListener}
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            public boolean swipeDisabledBeforeScroll = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Trace with swiping enabled: TOUCH_SCROLL stores false and disables swipes, FLING
                // re-enables them, and IDLE enables them and restores the stored false. If swipes
                // were disabled before the drag, the stored true skips the toggling and IDLE sets
                // them disabled again.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    swipeDisabledBeforeScroll = isSwipeDisabled();
                }
                if (!swipeDisabledBeforeScroll) {
                    setSwipeEnabled(scrollState != SCROLL_STATE_TOUCH_SCROLL);
                }
                if (scrollState != SCROLL_STATE_FLING && scrollState != SCROLL_STATE_TOUCH_SCROLL) {
                    setSwipeDisabled(swipeDisabledBeforeScroll);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //do nothing
            }
        };
    }
    /**
     * @see View.OnTouchListener#onTouch(View, MotionEvent)
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (swipeDisabled) {
                    return false;
                }

                // The touch point is made relative to the list by subtracting the list's screen
                // position from the raw coordinates, so it matches the child hit rects.
                Rect rect = new Rect();
                int childCount = listView.getChildCount();
                int[] listViewCoordinates = new int[2];
                listView.getLocationOnScreen(listViewCoordinates);
                int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
                boolean intercept = false;
                boolean find = false;
                for (int i = 0; i < childCount; i++) {
                    View child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        if (openItemView != null && openItemView != child) {
                            revealAnimate(openItemView, 0);
                        }
                        openItemView = child;
                        swipeLayout = (InterceptTouchEventLinearLayout) child.findViewById(R.id.swipeListBackViewGroup);

                        find = true;
                        downX = motionEvent.getRawX();
                        // An open row (back group not intercepting) makes this DOWN return true,
                        // so the gesture stays with this listener instead of reaching the list's
                        // own touch handling.
                        if (!swipeLayout.isInterceptTouchEvent()) {
                            intercept = true;
                        }

                        if (velocityTracker != null) {
                            velocityTracker.recycle();
                        }
                        velocityTracker = VelocityTracker.obtain();
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(motionEvent);
                        }

                        // Example: a back group 400 px wide with a 150 px other button that is not
                        // visible gives swipeWidth 250, so the row opens only as far as the
                        // visible buttons.
                        int actionWidth = 0;
                        View otherButton = child.findViewById(R.id.swipeListBack_otherButton);
                        if (otherButton != null && otherButton.getVisibility() != View.VISIBLE) {
                            actionWidth += otherButton.getWidth();
                        }
                        View deleteButton = child.findViewById(R.id.swipeListBack_deleteButton);
                        if (deleteButton != null && deleteButton.getVisibility() != View.VISIBLE) {
                            actionWidth += deleteButton.getWidth();
                        }
                        swipeWidth = swipeLayout != null ? (swipeLayout.getWidth() - actionWidth) : 0;
                    }
                }
                // A touch outside every row closes the open row and forgets it.
                if (!find && openItemView != null) {
                    revealAnimate(openItemView, 0);
                    openItemView = null;
                }

                return intercept;
            }
            case MotionEvent.ACTION_UP: {
                // Without a tracked gesture, the event falls through to return false and the list
                // handles it as usual.
                if (velocityTracker == null || swipeDisabled || openItemView == null) {
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                float translationX = 0;
                boolean intercept = true;

                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);

                // The snap threshold is a quarter of swipeWidth, using integer division. With
                // swipeWidth 240, a closed row dragged 80 px opens to -240, and an open row
                // dragged back 40 px stays at -240.
                if (swiping) {
                    if (!swipeLayout.isInterceptTouchEvent()) {
                        // Open: stays open unless dragged back far enough
                        translationX = Math.abs(deltaX) < swipeWidth / 4 ? -swipeWidth : 0;
                    } else {
                        // Closed: opens once dragged far enough
                        translationX = Math.abs(deltaX) > swipeWidth / 4 ? -swipeWidth : 0;
                    }
                    intercept = false;
                } else {
                    // A tap without a swipe always lands at 0: an open row closes and the UP is
                    // consumed, while a closed row returns false so the list's item click still
                    // runs.
                    if (!swipeLayout.isInterceptTouchEvent()) {
                        intercept = true;
                        translationX = 0;
                    } else {
                        intercept = false;
                        translationX = 0;
                    }
                }

                revealAnimate(openItemView, translationX);

                // Per-gesture state is reset so the next DOWN starts fresh; openItemView is kept
                // so that a later touch elsewhere can close this row.
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                swiping = false;
                swipeLayout = null;

                return intercept;
            }
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker != null && !swipeDisabled && openItemView != null) {
                    velocityTracker.addMovement(motionEvent);
                    velocityTracker.computeCurrentVelocity(1000);

                    float velocityX = Math.abs(velocityTracker.getXVelocity());
                    float velocityY = Math.abs(velocityTracker.getYVelocity());

                    float deltaX = motionEvent.getRawX() - downX;
                    float deltaXabs = Math.abs(deltaX);
                    // Only a drag toward the closing (open item) or opening (closed item) side counts
                    float slideDistance = (!swipeLayout.isInterceptTouchEvent() ? !(deltaX < 0) : !(deltaX > 0)) ? deltaXabs : 0;
                    // A swipe starts once that distance passes the slop while horizontal speed
                    // exceeds vertical speed; velocities are in pixels per second from
                    // computeCurrentVelocity(1000).
                    if (slideDistance > touchSlop && velocityY < velocityX) {
                        swiping = true;
                        // Asks the list and its ancestors not to intercept the rest of the
                        // gesture.
                        listView.requestDisallowInterceptTouchEvent(true);

                        // Cancel ListView's touch (un-highlighting the item)
                        MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                        cancelEvent.setAction(
                                MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex()
                                        << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                        listView.onTouchEvent(cancelEvent);

                    }

                    if (swiping) {
                        // During a swipe, the width is reset to the full back group width,
                        // replacing the reduced width computed on DOWN; the UP threshold then uses
                        // this width.
                        if (swipeWidth != swipeLayout.getWidth()) {
                            swipeWidth = swipeLayout.getWidth();
                        }
                        // An open row starts from -swipeWidth, so with swipeWidth 300 a 50 px
                        // rightward drag places the front group at -250; a closed row follows
                        // deltaX directly.
                        deltaX = !swipeLayout.isInterceptTouchEvent() ? deltaX + (-swipeWidth) : deltaX;
                        View translationView = openItemView.findViewById(R.id.swipeListFrontViewGroup);
                        translationView.setTranslationX(deltaX);
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Animate view
     * @param view Front view which to slide
     * @param translationX to show delitem
     */
    public void revealAnimate(View view, final float translationX) {
        // Returns without animating if the row lacks either group or the groups have unexpected
        // types.
        if( null == view ) {
            return;
        }
        View frontView = view.findViewById(R.id.swipeListFrontViewGroup);
        View linearLayout = view.findViewById(R.id.swipeListBackViewGroup);
        if( null == frontView || !(frontView instanceof ViewGroup) || null == linearLayout || !(linearLayout instanceof InterceptTouchEventLinearLayout) ) {
            return;
        }

        final InterceptTouchEventLinearLayout backLayout = (InterceptTouchEventLinearLayout)linearLayout;
        // The flag flips only when the target changes state: an open row moving to 0 closes, and a
        // closed row moving to any non-zero offset opens; any other target keeps the flag.
        final boolean toggle =  !backLayout.isInterceptTouchEvent() ? Math.abs(translationX) == 0 : Math.abs(translationX) != 0;
        ObjectAnimator animator = ObjectAnimator.ofFloat(frontView,
                "translationX",
                frontView.getTranslationX(), translationX);
        animator.setDuration(animationDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The state flips only after the animation ends, so a touch during the animation
                // still sees the previous open or closed state.
                if (toggle) {
                    backLayout.toggleInterceptTouchEvent();
                }
            }
        });
        animator.start();
    }
    /**
     * Returns the disable status of swipe
     * @return true swipe is disabled; false swipe is enabled
     */
    private boolean isSwipeDisabled(){
        return this.swipeDisabled;
    }

    /**
     * Set the filtering of swipe detecting.
     *
     * @param disabled whether disable swipe or not; true disables the swipe
     */
    private void setSwipeDisabled(boolean disabled){
        this.swipeDisabled = disabled;
    }

    /**
     * Set the enable status of swipe.
     *
     * @param enabled whether enable swipe or not; false disables the swipe
     */
    public void setSwipeEnabled(boolean enabled){
        // Public counterpart to setSwipeDisabled with the opposite meaning; while swipes are
        // disabled, DOWN returns false, and MOVE and UP ignore the gesture.
        this.swipeDisabled = !enabled;
    }

}
