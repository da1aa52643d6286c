/*
 * Builds and shows a popup menu next to an anchor view: a list of ActionItem rows, an optional
 * header title with left and right buttons, and a footer with a left button and a refresh button.
 * Items are only stored when added; their row views are inflated into the item container when
 * show() runs, and updateActionItem rebuilds them in place. layoutStyle decides the flow: style 2
 * requires a MaxHeightScrollView and is positioned by showWithHeader, while any other style goes
 * through showAnchored, which centers the popup on screen and plays an entry animation. Header and
 * footer click handlers read the listener fields at click time, so listeners may be set before or
 * after the buttons.
 */
package jp.co.zensavia.quickaction.lib;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import jp.co.zensavia.common.view.ErrorStateAppCompatImageView;

/**
 * QuickAction 
 *
 * <p>
 * OnQuickActionDismissListener : pop window のdismissのリスナ。dismissで呼ばれる
 *                                onDismiss()をoverrideして実装する
 * <p>
 * ActionItem   : popで選択肢の一つを定義
 * <p>
 * OnQuickActionClickListener : popで選択肢の一つを選んだ場合の挙動を定義
 */
public class QuickAction extends PopupWindowForQuickAction
        implements PopupWindow.OnDismissListener {

	/**
	 * The popup's own inflated view from initLayout, set as the window content; it is not the
	 * activity root passed to the two-view constructor. Every header, footer and arrow lookup goes
	 * through it, and setLayoutStyle replaces it wholesale.
	 */
	public View rootView;
	public ImageView arrowUp;
	public ImageView arrowDown;
	public final LayoutInflater inflater;
	public final Context context;
	/**
	 * Parent of the row views (R.id.tracks); it is cast to LinearLayout when dividers are changed,
	 * so the layout must supply a LinearLayout there.
	 */
	public ViewGroup itemsContainer;
	/**
	 * Entry animation loaded in the constructor; only showAnchored starts it, and only when
	 * animate is true.
	 */
	public Animation animation;
	/**
	 * For style 2 this must be a MaxHeightScrollView, because initLayout and showWithHeader cast
	 * it without checking.
	 */
	public ScrollView scroller;

	public OnQuickActionClickListener headerTitleClickListener;
	public OnQuickActionClickListener titleLeftClickListener;
	public OnQuickActionClickListener titleRightClickListener;
	public OnQuickActionClickListener footerLeftClickListener;
	public OnQuickActionClickListener footerRightClickListener;

	/**
	 * 2 selects the showWithHeader flow; every other value selects showAnchored and inserts rows
	 * after the container's first child.
	 */
	public int layoutStyle;
	/**
	 * Set by initLayout: true for styles other than 2, false for style 2.
	 */
	public boolean animate;
	public Object tag = null;

	public String headerTitle = null;
	public String headerLeftTitle = null;
	public String headerRightTitle = null;
	public boolean showDividers = false;
	/**
	 * The setters keep matchParentHeight and wrapContentHeight opposite; wrapContentHeight makes
	 * showWithHeader size the scroller to its measured items and changes how
	 * updateFooterVisibility resizes it.
	 */
	public boolean matchParentHeight = false;
	public boolean wrapContentHeight = false;
	public boolean footerLeftVisible = false;
	public boolean refreshVisible = false;
	/**
	 * Combined measured height of the footer divider and footer, computed in showWithHeader; it
	 * stays 0 until then, so in fixed-height mode footer toggles before the first show add or
	 * subtract nothing.
	 */
	public int footerHeight = 0;
	public int itemLayoutId;
	/**
	 * 1, 2 and 3 force the left, right or center animation; 5 picks one from the arrow position;
	 * any other value leaves the window's animation style unchanged.
	 */
	public int animStyle;

	public OnQuickActionDismissListener dismissListener = null;
    /**
     * Source of truth for the menu; row views are built from it only in addItemViews, so list
     * edits after show() do not appear until the rows are rebuilt.
     */
    public ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();

	@Deprecated
	public QuickAction(View anchor) {
		// Style 2 with the list row layout, the same defaults the two-view constructor uses.
		this(anchor, R.layout.popup, 2, R.layout.action_item_list);
	}
	
	@Deprecated
	public QuickAction(View anchor, int layoutId, int layoutStyle) {
		// -1 makes the main constructor choose the item layout from layoutStyle.
		this(anchor, layoutId, layoutStyle, -1);
	}

	/**
	 *
	 * @param rootView ポップアップメニューのトップレイアウト
	 * @param anchor ポップアップメニューを表示するアンカー
	 */
	public QuickAction(View rootView, View anchor) {
		this(anchor, R.layout.popup, 2, R.layout.action_item_list);
		// The rootView parameter is the activity's root, not the popup view; onDismiss later
		// resets its foreground.
		setActivityRootView(rootView);
		// `this` is passed as a PopupWindow.OnDismissListener, so this resolves to an inherited
		// overload rather than the one below that takes OnQuickActionDismissListener; that is what
		// routes window dismissal into onDismiss().
		setOnDismissListener(this);
	}
	
	/**
	 *
	 * @param anchor ポップアップメニューを表示するアンカー
	 * @param layoutId ポップアップメニューのトップレイアウトID
	 * @param layoutStyle ポップアップメニューのスタイル
	 * @param itemLayoutId コンテンツを選択したときの挙動のレイアウトID(例：アイコン＆テキスト表示タイプ)
	 */
	public QuickAction(View anchor, int layoutId, int layoutStyle, int itemLayoutId) {
		super(anchor);
		context = anchor.getContext();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// -1 means no explicit item layout: style 2 gets the list row and any other style the
		// button row. The chosen layout must carry the ids that createItemView or
		// createHistoryItemView look up.
		this.itemLayoutId = itemLayoutId != -1 ?
				itemLayoutId :
				layoutStyle != 2 ?
						R.layout.action_item_btn :
						R.layout.action_item_list;

		// Must run before anything that touches rootView, itemsContainer or the arrows, since it
		// inflates all of them.
		initLayout(layoutId, layoutStyle);

		// 5 makes applyAnimationStyle pick left, center or right from where the arrow falls on
		// screen.
		animStyle = 5;

		Interpolator interpolator = new Interpolator() {

			@Override
			public float getInterpolation(float input) {
				// A downward parabola that peaks at 1.2 near input 0.71 (1.1/1.55), so the
				// animation overshoots and then settles: input 0 gives 1.2 - 1.21 = -0.01, and
				// input 1 gives 1.2 - 0.45² = 0.9975.
				float value =  1.2f - (input * 1.55f - 1.1f) * (input * 1.55f - 1.1f);
				return value;
			}

		};

		loadAnimation(R.anim.rail, interpolator);

	}

	/**
	 * Add action item
	 *
	 * @param action
	 *            {@link ActionItem}
	 */
	public void addActionItem(ActionItem action) {
		// Only stores the item; its view is created when show() calls addItemViews.
		actionItems.add(action);
	}

	public void addActionItems(List<ActionItem> actions){
		for(ActionItem action: actions){
			actionItems.add(action);
		}
	}

	/**
	 * Does nothing if the current layout has no refresh_btn.
	 */
	public void clickRefreshButton(){
		Button btn = (Button)rootView.findViewById(R.id.refresh_btn);
		if ( btn != null ) {
			btn.performClick();
		}
	}

	/**
	 * Starting at index 1 keeps the container's first child ahead of the rows for non-2 styles.
	 */
	private void addItemViews() {
		int insertPos = 1;

		for(ActionItem action: actionItems){
			String title = action.getTitle();
			String url = action.getUrl();
			Drawable icon = action.getIcon();
			View.OnClickListener listener = action.getListener();
			View container = null;
			// A non-empty URL selects the history row with title and URL lines; a null or empty
			// URL selects the icon-and-title row.
			if ( url != null && !url.isEmpty() ) {
				container = createHistoryItemView(title, url, icon, listener);
			} else {
				container = createActionItemView(action);
			}
			// Puts the item's right icon at the end of the title; a resource id of 0 leaves that
			// slot empty.
			View txtTitle = container.findViewById(R.id.title);
			if (txtTitle != null && txtTitle instanceof TextView){
				((TextView) txtTitle).setCompoundDrawablesWithIntrinsicBounds(0, 0, action.getRightIconId(), 0);
			}

			// The item id becomes the view id, which getItemView and updateActionItem use to find
			// the row later.
			container.setId(action.getId());
			container.setFocusable(true);
			container.setClickable(true);
			container.setEnabled(action.isEnabled());
			container.setTag(action.getTag());
			// Non-2 styles insert rows in order from index 1; style 2 appends them to the end.
			if ( layoutStyle != 2) {
				itemsContainer.addView(container, insertPos++);
			} else {
				itemsContainer.addView(container);
			}
		}
	}

	/** URL付きのコンテンツ一つのビューを作成
	 *
	 * @return
	 */
	private View createHistoryItemView(String title, String url, Drawable icon, View.OnClickListener listener){
		// itemLayoutId must inflate a RelativeLayout containing history_icon, history_title and
		// history_url, or the cast or setters fail.
		RelativeLayout container = (RelativeLayout) inflater.inflate(itemLayoutId, null);

		ImageView imgIcon = (ImageView) container.findViewById(R.id.history_icon);
		TextView titleView = (TextView) container.findViewById(R.id.history_title);
		TextView urlView = (TextView) container.findViewById(R.id.history_url);
		// Each null field hides its view with GONE, so it keeps no empty space.
		if ( icon != null ) {
			imgIcon.setImageDrawable(icon);
		} else {
			imgIcon.setVisibility(View.GONE);
		}

		if ( title != null ) {
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
		}
		if ( url != null ) {
			urlView.setText(url);
		} else {
			urlView.setVisibility(View.GONE);
		}
		// With no listener the row has no click handler, although addItemViews still marks it
		// clickable.
		if ( listener != null ) {
			container.setOnClickListener(listener);
		}

		return container;
	}

	/**
	 * Linear scan that returns the first item with the id, or null when nothing matches or the
	 * list is empty.
	 */
	public ActionItem getItem(int itemID){
		ActionItem item = null;
		if (actionItems != null && !actionItems.isEmpty()) {
			for (ActionItem ai : actionItems) {
				if (ai.getId() == itemID) {
					item = ai;
					break;
				}
			}
		}
		return item;
	}

	/**
	 * Returns null while there is no container; otherwise it searches the container's view tree by
	 * id.
	 */
	public View getItemView(int itemID) {
		View view = null;
		if (itemsContainer != null) {
			view = itemsContainer.findViewById(itemID);
		}
		return view;
	}

	public Object getTag() {
		return tag;
	}

    /**
     * コンテンツを選択したときの挙動のレイアウトを作る
     * @param title
     * @param icon
     * @param listener
     * @param longListener
     * @return
     */
	private View createItemView(String title, Drawable icon, View.OnClickListener listener, View.OnLongClickListener longListener){
		// The inflated root must be a LinearLayout with icon and title children.
		LinearLayout container = (LinearLayout) inflater.inflate(itemLayoutId, null);

		ImageView imgIcon = (ImageView) container.findViewById(R.id.icon);
		TextView titleView = (TextView) container.findViewById(R.id.title);
		if ( icon != null ) {
			imgIcon.setImageDrawable(icon);
		} else {
			imgIcon.setVisibility(View.GONE);
		}

		if ( title != null ) {
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
		}
		if ( listener != null ) {
			container.setOnClickListener(listener);
		}
		if ( longListener != null ) {
			container.setOnLongClickListener(longListener);
		}

		return container;
	}

    /**
     * アクションリストのコンテンツ一つのビューを作成
     * @param action
     * @return
     */
	private View createActionItemView(ActionItem action){
        View item = createItemView(
                        action.getTitle(),
                        action.getIcon(),
                        action.getListener(),
                        action.getLongClickListener());
		// The enabled state goes to the title and icon children here, and addItemViews also
		// applies it to the row itself.
		View titleView = item.findViewById(R.id.title);
		if ( titleView != null ) {
			titleView.setEnabled(action.isEnabled());
		}
		View iconView = item.findViewById(R.id.icon);
        if ( iconView != null ) {
			iconView.setEnabled(action.isEnabled());
			// The icon's error state is applied only when the icon is an
			// ErrorStateAppCompatImageView; other image views ignore isIconStateError.
			if (iconView instanceof ErrorStateAppCompatImageView) {
				((ErrorStateAppCompatImageView) iconView).setError(action.isIconStateError());
			}
		}
		return item;
	}

	/**
	 * Each change is posted to the view's message queue, so it takes effect after the current UI
	 * work rather than immediately. It covers both header buttons and every direct child of the
	 * item container, but not the footer buttons.
	 */
	private void setButtonsClickable(final boolean clickable) {
		{
			View refreshBtn = rootView.findViewById(R.id.popup_left_button);
			final View finalRefreshBtn = refreshBtn;
			refreshBtn.post(new Runnable() {
				@Override
				public void run() {
					finalRefreshBtn.setClickable(clickable);
				}
			});
		}
		{
			View closeBtn = rootView.findViewById(R.id.popup_right_button);
			final View finalCloseBtn = closeBtn;
			closeBtn.post(new Runnable() {
				@Override
				public void run() {
					finalCloseBtn.setClickable(clickable);
				}
			});

		}
		for ( int i = 0; i < itemsContainer.getChildCount(); i++ ) {
			View child = itemsContainer.getChildAt(i);
			if ( child != null ) {
				final View childView = child;
				child.post(new Runnable() {
					@Override
					public void run() {
						childView.setClickable(clickable);
					}
				});

			}
		}
	}

	/**
	 * ロードアニメーション
	 *
	 * @param id アニメーションID
	 * @param interpolator インタポレータ
	 */
	private void loadAnimation(int id, Interpolator interpolator){
		// If the resource loads as null, no interpolator is set and animation stays null.
		animation = AnimationUtils.loadAnimation(context, id);
		if (animation != null) {
			if(interpolator != null)
				animation.setInterpolator(interpolator);
		}
	}

	/**
	 * Set animation.
	 *
	 * @param bool true かfalse
	 */
	private void setAnimate(boolean bool) {
		animate = bool;
	}

	/**
	 * ポップアップメニューの表示アニメーションを決める
	 *
	 * @param screenWidth
	 * @param requestedX arrowの予定位置
	 * @param onTop 上ならtrue, 下ならfalse
	 */
	private void applyAnimationStyle(int screenWidth, int requestedX, boolean onTop) {

		// Left edge the arrow would have if centered on requestedX, a screen coordinate; only case
		// 5 uses it.
		int arrowPos = requestedX - arrowUp.getMeasuredWidth() / 2;

		switch (animStyle) {
		case 1:
			window.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left));
			break;

		case 2:
			window.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right));
			break;

		case 3:
			window.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center));
			break;

		case 5:
			// On a 1080 px wide screen the quarter points are 270 and 810: arrowPos 200 picks
			// Left, 500 picks Center and 900 picks Right.
			if (arrowPos <= screenWidth / 4) {
				window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4
					&& arrowPos < 3 * (screenWidth / 4)) {
				window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}

			break;
		}
	}

	/**
	 * メニュービューのhorizontalのサイドボタンの文言をセットする
	 * @param left leftボタンかrightボタンか
	 * @param title 文言
	 */
	private void setSideButton(final boolean left, String title) {
		int rid = left ? R.id.popup_left_button : R.id.popup_right_button;
		Button titleBtn = (Button) rootView.findViewById(rid);
		// A non-empty title shows the button. The click handler looks up the left or right title
		// listener at click time, so a listener set later still runs.
		if ( title != null && !title.isEmpty() ) {
			titleBtn.setText(title);
			titleBtn.setVisibility(View.VISIBLE);
			titleBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ( getTitleLeftClickListener(QuickAction.this) != null && left ) {
						getTitleLeftClickListener(QuickAction.this).onClick(v);
					}
					if ( getTitleRightClickListener(QuickAction.this) != null && !left ) {
						getTitleRightClickListener(QuickAction.this).onClick(v);
					}
				}
			});
		} else {
			// A null or empty title hides the button with INVISIBLE, which keeps its layout space;
			// an empty string is still written as the text, while null leaves the old text.
			if (title != null) {
				titleBtn.setText(title);
			}
			titleBtn.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * メニュービュースタイルを指定してインタンス化する
	 *
	 * @param layoutId ビュー
	 * @param layoutStyle スタイル
	 */
	private void initLayout(int layoutId, int layoutStyle) {

		// Both the style and all views are replaced, so nothing set on a previous rootView carries
		// over.
		this.layoutStyle = layoutStyle;
		rootView = inflater.inflate(layoutId, null);

		arrowDown = (ImageView) rootView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) rootView.findViewById(R.id.arrow_up);

		setContentView(rootView);

		itemsContainer = (ViewGroup) rootView.findViewById(R.id.tracks);

		if ( layoutStyle != 2 ) {
			scroller = (ScrollView) rootView.findViewById(R.id.scroller);
			setAnimate(true);
		} else {
			this.scroller = (ScrollView) rootView.findViewById(R.id.scroller);
			// Style 2 layouts must provide a MaxHeightScrollView at R.id.scroller. Its max height
			// is 60% of the display height, so a 1920 px tall display gives 1152.
			MaxHeightScrollView scroller = (MaxHeightScrollView) this.scroller;
			Point displaySize = new Point();
			windowManager.getDefaultDisplay().getSize(displaySize);
			scroller.setMaxHeight((int)(displaySize.y*0.6));
			// matchParentHeight is still false during construction, so this only applies when
			// setLayoutStyle re-runs initLayout after setMatchParentHeight(true).
			if ( matchParentHeight ) {
				scroller.setDefaultHeight((int)(displaySize.y*0.6));
			}

			setAnimate(false);
		}

	}

	/* (非 Javadoc)
	 * @see android.widget.PopupWindow.OnDismissListener#onDismiss()
	 */
	@Override
	public void onDismiss() {
		// Only a FrameLayout root is touched: if it has a foreground drawable, that drawable's
		// alpha is set to 0.
		View activityRootView = this.activityRootView;
		if ( activityRootView != null && activityRootView instanceof FrameLayout ){
			FrameLayout lout = (FrameLayout) activityRootView;
			if ( lout.getForeground() != null ) {
				lout.getForeground().setAlpha(0);
			}
		}

		OnQuickActionDismissListener dismissListener = this.dismissListener;
		if ( dismissListener != null ) {
			dismissListener.onDismiss();
		}
	}

	/**
	 *
	 * Sets the Up or Down arrow's postion
	 * @param resId
	 * @param requestedX
	 */
	private void setArrowPosition(final int resId, final int requestedX) {
		// resId picks which arrow shows; the other is set INVISIBLE, so exactly one arrow is
		// visible.
		final View arrow = resId == R.id.arrow_up ? arrowUp : arrowDown;
		final View hideArrow = resId == R.id.arrow_up ? arrowDown : arrowUp;

		// Both arrows are positioned using arrowUp's width. The left margin centers the arrow on
		// requestedX: requestedX 260 with width 40 gives a margin of 240.
		final int arrowWidth = arrowUp.getMeasuredWidth();
		arrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)arrow.getLayoutParams();

		// If the arrow has no layout params, only its visibility changes.
		if (param != null) {
			param.leftMargin = requestedX - arrowWidth / 2;
		}

		hideArrow.setVisibility(View.INVISIBLE);
	}

	private void showAnchored() {
		preShow();

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		// Row views are built before measuring, so the measured size includes them.
		addItemViews();
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int rootWidth = rootView.getMeasuredWidth();
		int rootHeight = rootView.getMeasuredHeight();
		Point displaySize = new Point();
		windowManager.getDefaultDisplay().getSize(displaySize);
		int screenWidth = displaySize.x;
		// Centered horizontally on the screen: a 1080 px screen with a 600 px popup gives xPos
		// 240.
		int xPos = (screenWidth-rootWidth)/2;
		int yPos = anchorRect.top - rootHeight;

		boolean onTop = true;

		// The popup prefers the space above the anchor. If it is taller than that space, it moves
		// below the anchor and the up arrow is shown instead.
		if (rootHeight > anchorRect.top) {
			yPos = anchorRect.bottom;
			onTop = false;
		}

		int resId = onTop ? R.id.arrow_down : R.id.arrow_up;
		// The arrow x is relative to the popup: an anchor center of 500 minus xPos 240 gives 260.
		setArrowPosition(resId, anchorRect.centerX() - xPos);

		// The screen-space center is passed, so the animation direction depends on where the
		// anchor sits on the screen.
		applyAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		this.window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);

		if (animate) {
			itemsContainer.startAnimation(animation);
		}
	}

	private void updateFooterVisibility(boolean fooBtnVisible, boolean refreshBtnVisible){
		footerLeftVisible = fooBtnVisible;
		refreshVisible = refreshBtnVisible;

		// The footer divider is shown when either footer button is visible.
		boolean newVisibility = fooBtnVisible | refreshBtnVisible;

		// oldVisibility is true if the divider or the refresh area was visible, or the left button
		// was visible while the footer is turning on. When it equals newVisibility, the scroller
		// height is left alone.
		boolean oldVisibility = false;
		View view = rootView.findViewById(R.id.popup_footer_divider);
		oldVisibility |= view.getVisibility() == View.VISIBLE;
		view.setVisibility(newVisibility ? View.VISIBLE : View.GONE);

		view = rootView.findViewById(R.id.footer_left_btn);
		oldVisibility |= view.getVisibility() == View.VISIBLE & newVisibility;
		view.setVisibility(footerLeftVisible ? View.VISIBLE : View.GONE);

		view = rootView.findViewById(R.id.popup_refresh);
		oldVisibility |= view.getVisibility() == View.VISIBLE;
		view.setVisibility(refreshVisible ? View.VISIBLE : View.GONE);

		if ( oldVisibility == newVisibility ) {
			return;
		}
		if ( scroller != null && scroller instanceof MaxHeightScrollView) {
			MaxHeightScrollView scroller =(MaxHeightScrollView) this.scroller;
			int defHeight = scroller.getDefaultHeight();
			// A negative default height is treated as unset and ends the adjustment.
			if (defHeight < 0) {
				return;
			}


			// In fixed-height mode the scroller gives up or regains footerHeight, so the popup's
			// total height stays the same: 1000 becomes 880 when a 120 px footer appears.
			if ( !wrapContentHeight ) {
				defHeight += newVisibility ? -footerHeight : footerHeight;
			} else {
				Point displaySize = new Point();
				windowManager.getDefaultDisplay().getSize(displaySize);
				// In wrap-content mode the cap is 60% of the display height plus footerHeight plus
				// 10, so 1152 + 120 + 10 = 1282 on a 1920 px display. When the footer appears, a
				// default height whose sum with 120 exceeds 1282 is cut to 1152; when the footer
				// disappears, a height above 1282 is cut to 1282.
				int minHeight = (int)(displaySize.y*0.6) + footerHeight + 10;
				if ( newVisibility ) {
					if ( minHeight < defHeight + footerHeight ) {
						defHeight = minHeight - footerHeight - 10;
					}
				} else {
					if ( minHeight < defHeight) {
						defHeight = minHeight;
					}
				}
			}

			// The max height follows the new default so the scroller cannot grow past it.
			scroller.setDefaultHeight(defHeight);
			if ( defHeight != scroller.getMaxHeight()) {
				scroller.setMaxHeight(defHeight);
			}
			scroller.invalidate();
		}

	}
	/**
    * Remove an item from action list
    *
    * @param action {@link ActionItem}
    */
   public void removeActionItem(ActionItem action) {
       // Removes the item from the list only; an existing row view stays until the rows are
       // rebuilt.
       actionItems.remove(action);
   }

   private void setFooterLeftVisible(boolean visible) {
	   // Keeps the refresh button's current state.
	   updateFooterVisibility(visible, refreshVisible);
   }

	/**
	 * Set action popup animation style
	 *
	 * @param mAnimStyle Animation style to use.
	 */
	public void setAnimStyle(int mAnimStyle) {
		this.animStyle = mAnimStyle;
	}

	/**
	 * メニュービューのフッタ部左ボタンの文言をセットする
	 * @param fooTitle
	 */
	public void setFooterLeftButton(String fooTitle) {
		// Requires footer_left_btn in the current layout; the call at the end also makes the
		// footer visible.
		Button btn = (Button) rootView.findViewById(R.id.footer_left_btn);
		btn.setText(fooTitle);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ( getFooterLeftClickListener(QuickAction.this) != null ) {
					getFooterLeftClickListener(QuickAction.this).onClick(v);
				}
			}
		});
		setFooterLeftVisible(true);
	}

	public void setFooterRightButton(String title) {
		// The right footer button is the refresh button, so both names share one view and one
		// listener field.
		setRefreshButton(title);
	}

	/**
	 * メニュービューのヘッダ部のタイトルをセットする
	 *
	 * @param centerTitle 中央タイトル
	 * @param leftTitle 左ボタンの文言
	 * @param rightTitle 右ボタンの文言
	 */
	public void setHeader(String centerTitle, String leftTitle, String rightTitle) {
		// Only stores the strings; showWithHeader writes them into the header views at show time,
		// whereas the single setters below update the views immediately.
		this.headerTitle = centerTitle;
		this.headerLeftTitle = leftTitle;
		this.headerRightTitle = rightTitle;
	}

	/**
	 * ヘッダ部の左ボタンの文言をセットする
	 * @param title
	 */
	public void setHeaderLeftTitle(String title) {
		headerLeftTitle = title;
		setSideButton(true, title);
	}

	/**
	 * ヘッダ部の右ボタンの文言をセットする
	 * @param title
	 */
	public void setHeaderRightTitle(String title) {
		headerRightTitle = title;
		setSideButton(false, title);
	}

	/**
	 * アクションリストの上のタイトルをセットする
	 * @param title
	 */
	public void setHeaderTitle(CharSequence title) {
		setHeaderTitle(title, (OnQuickActionClickListener)null);
	}

    /**
     * Sets whether touch events are intercepted.
     *
     * @param value
     */
    public void setInterceptTouchEnvent(boolean value) {
        // Only stores the flag in the inherited interceptTouchEvent field.
        interceptTouchEvent = value;
    }

	/**
	 * Set listener on window dismissed.
	 *
	 * @param listener OnQuickActionDismissListener
	 */
	public void setOnDismissListener(OnQuickActionDismissListener listener) {
		this.dismissListener = listener;
	}

	/**
	 * Set listener on left footer button click.
	 *
	 * @param listener OnQuickActionClickListener
	 */
	public void setOnFooterLeftClickListener(OnQuickActionClickListener listener) {
		this.footerLeftClickListener = listener;
	}

	/**
	 * Set listener on right footer button click.
	 *
	 * @param listener OnQuickActionClickListener
	 */
	public void setOnFooterRightClickListener(OnQuickActionClickListener listener) {
		this.footerRightClickListener = listener;
	}

	public void setOnRefreshClickListener(OnQuickActionClickListener listener) {
		// Shares its field with setOnFooterRightClickListener, so whichever is called last wins.
		this.footerRightClickListener = listener;
	}

	public void setOnTitleLeftClickListener(OnQuickActionClickListener listener) {
		this.titleLeftClickListener = listener;
	}

	public void setOnTitleRightClickListener(OnQuickActionClickListener listener) {
		this.titleRightClickListener = listener;
	}

	/**
	 * メニュービューのフッタ部リフレッシュボタンの文言をセットする
	 * @param refreshTitle
	 */
	public void setRefreshButton(String refreshTitle) {
		Button btn = (Button) rootView.findViewById(R.id.refresh_btn);
		btn.setText(refreshTitle);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ( getRefreshClickListener(QuickAction.this) != null ) {
					getRefreshClickListener(QuickAction.this).onClick(v);
				}
			}
		});
		// Setting the text also makes the refresh area visible.
		showRefreshButton(true);
	}

	public void setRefreshProgressVisible(boolean visible) {
		// The button and the progress view swap visibility through posted updates. While progress
		// shows, the header buttons and rows are made unclickable through setButtonsClickable.
		final View btn = rootView.findViewById(R.id.refresh_btn);
		final View progress = rootView.findViewById(R.id.refresh_progress);
		final int progressVisibility = visible ? View.VISIBLE : View.INVISIBLE;
		final int btnVisibility = visible ? View.INVISIBLE : View.VISIBLE;
		btn.post(new Runnable() {
			@Override
			public void run() {
				btn.setVisibility(btnVisibility);
			}
		});
		progress.post(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(progressVisibility);
			}
		});
		setButtonsClickable(!visible);
	}

	public void setShowDividers(boolean showDividers) {
		// Read by showWithHeader and updateActionItem, which then show middle and end dividers in
		// the item container.
		this.showDividers = showDividers;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void showFooterRightButton(boolean visible) {
		showRefreshButton(visible);
	}

	public void showRefreshButton(boolean visible) {
		// Keeps the left footer button's current state.
		updateFooterVisibility(footerLeftVisible, visible);
	}

	private void showWithHeader() {
		preShow();

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		addItemViews();
		// Wrap-content mode sets the scroller's default height to the items' measured height; this
		// requires a MaxHeightScrollView.
		if ( wrapContentHeight ) {
			itemsContainer.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			MaxHeightScrollView scroller = (MaxHeightScrollView)this.scroller;
			scroller.setDefaultHeight(itemsContainer.getMeasuredHeight());
		}

		//header title
		setHeaderTitle(headerTitle);
		//left button title
		setHeaderLeftTitle(headerLeftTitle);
		//right button title
		setHeaderRightTitle(headerRightTitle);

		rootView.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ));
		rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int rootHeight = rootView.getMeasuredHeight();
		int rootWidth = rootView.getMeasuredWidth();
		Point displaySize = new Point();
		windowManager.getDefaultDisplay().getSize(displaySize);
		int screenWidth = displaySize.x;
		int screenHeight = displaySize.y;
		int xPos;
		int margin;
		int yPos = anchorRect.bottom;

		boolean onTop = true;
		View divider = rootView.findViewById(R.id.popup_footer_divider);
		// The footer height is read after the measure call so updateFooterVisibility can use it to
		// resize the scroller.
		this.footerHeight = divider.getMeasuredHeight();
		this.footerHeight += rootView.findViewById(R.id.popup_footer).getMeasuredHeight();
		updateFooterVisibility(footerLeftVisible, refreshVisible);

		if ( showDividers ) {
			((LinearLayout) itemsContainer).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
		}

		// popup would run past the right edge of the screen
		if ( anchorRect.left + rootWidth > screenWidth) {

			margin = anchorRect.width() / 6;
			xPos = screenWidth - rootWidth - margin;
		} else {
			// align with the anchor

			if (anchor.getWidth() > rootWidth) {
				// A wider anchor centers the popup under it; otherwise the popup's left edge lines
				// up with the anchor.
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
			margin = 0;
		}

		// The popup goes below when the space above is no larger than the space below, so a tie
		// also goes below.
		if (anchorRect.top <= screenHeight - anchorRect.bottom) {
			onTop = false;
		}

		if (onTop) {
			// When the popup is too tall for the space above, it is pinned at y 15 and the
			// scroller height becomes the anchor's top minus the anchor's height.
			if (rootHeight > anchorRect.top) {
				yPos = 15;
				ViewGroup.LayoutParams params = scroller.getLayoutParams();
				if (params != null) {
					params.height = anchorRect.top - anchor.getHeight();
				}
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			// When the popup is too tall for the space below, yPos stays at the anchor's bottom
			// and the scroller height is limited to the space below.
			if (rootHeight > screenHeight - anchorRect.bottom) {
				ViewGroup.LayoutParams params = scroller.getLayoutParams();
				if (params != null) {
					params.height = screenHeight - anchorRect.bottom;
				}
			}
		}
		// The margin only shifts the arrow when the arrow's right edge would reach screenWidth -
		// margin. With margin 50, a 1080 px screen, center 850 and arrow width 40: 1030 > 870, so
		// margin becomes 0 and the arrow sits at 850 - 530 = 320.
		if ( margin > 0 ) {
			int width = arrowUp.getMeasuredWidth();
			if ( screenWidth - margin > (anchorRect.centerX()+ width/2)) {
				margin = 0;
			}
		}
		setArrowPosition(onTop ? R.id.arrow_down : R.id.arrow_up, anchorRect.centerX()-xPos-margin);

		applyAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

	}

	/**
	 * アクションアイテムを更新する
	 * @param itemList
	 */
	public void updateActionItem(List<ActionItem> itemList) {
		// Non-2 styles remove only the rows whose ids match the old items and keep any other
		// children; style 2 clears the container entirely.
		if ( layoutStyle != 2 ) {
			for ( ActionItem item : actionItems ) {
				View row = itemsContainer.findViewById(item.getId());
				if ( row != null ) {
					itemsContainer.removeView(row);
				}
			}
		} else {
			itemsContainer.removeAllViews();
		}
		actionItems.clear();
		// The list is copied, so later changes to itemList do not affect the menu.
		actionItems = new ArrayList<ActionItem>(itemList);
		addItemViews();
		// The divider mode is reset on every call, whereas showWithHeader only ever adds dividers.
		if ( showDividers ) {
			((LinearLayout) itemsContainer).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
		} else {
			((LinearLayout) itemsContainer).setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
		}
		itemsContainer.invalidate();

		if (scroller != null) {
			// Scrolls back to the top so the new list starts at its first row.
			scroller.scrollTo(0,0);
		}

	}

	public void setItemLayoutId(int itemLayoutId) {
		// Only affects rows built after this call.
		this.itemLayoutId = itemLayoutId;
	}
	/**
	 * 上部タイトルにタイトルをセットする。
	 * @param title
	 */
	public void setHeaderTitle(CharSequence title, OnQuickActionClickListener listener) {
		this.headerTitleClickListener = listener;
		// Keeps a String copy so that showWithHeader can write the title again on the next show.
		this.headerTitle = title == null ? null : title.toString();
		TextView titleView = (TextView) rootView.findViewById(R.id.popup_title_text);
		titleView.setText(title);
		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ( getHeaderTitleClickListener(QuickAction.this) != null ) {
					getHeaderTitleClickListener(QuickAction.this).onClick(v);
				}
			}
		});
	}

	/**
	 * メニュースタイルを更新する。
	 * @param layoutStyle
	 */
	public void setLayoutStyle(int layoutStyle) {
		// Re-inflates the popup, using quickaction for non-2 styles and popup for style 2. Header
		// text, footer buttons and row views set on the old root are not carried over, and
		// itemLayoutId keeps its value.
		if ( layoutStyle != 2 ) {
			initLayout(R.layout.quickaction, layoutStyle);
		} else {
			initLayout(R.layout.popup, layoutStyle);
		}

	}

	/**
	 * Returns every item whose non-null tag equals the argument, in list order. Items with a null
	 * tag never match, and the result is an empty list rather than null when nothing matches.
	 */
	public List<ActionItem> getItem(Object tag) {

		List<ActionItem> itemList = new ArrayList<ActionItem>();

		if (actionItems != null && !actionItems.isEmpty()) {
			for (ActionItem ai : actionItems) {
				if (ai.getTag() != null && ai.getTag().equals(tag)) {
					itemList.add(ai);
				}
			}
		}
		return itemList;
	}

	public void setMatchParentHeight(boolean set) {
		this.matchParentHeight = set;
		this.wrapContentHeight = !set;

		if (scroller != null && scroller instanceof MaxHeightScrollView) {
			MaxHeightScrollView scroller =(MaxHeightScrollView) this.scroller;
			Point displaySize = new Point();
			windowManager.getDefaultDisplay().getSize(displaySize);
			// The default height becomes 60% of the display height; this only applies when the
			// scroller is a MaxHeightScrollView.
			scroller.setDefaultHeight((int)(displaySize.y*0.6));
		}
	}

	public void setWrapContentHeight(boolean set) {
		this.wrapContentHeight = set;
		this.matchParentHeight = !set;
		if (scroller != null && scroller instanceof MaxHeightScrollView) {
			MaxHeightScrollView scroller =(MaxHeightScrollView) this.scroller;
			scroller.clearDefaultHeight();
		}
	}
	public void updateActionItem(ArrayList<ActionItem> itemList, boolean hideFooter) {
		updateActionItem(itemList);
		if ( hideFooter ) {
			// Hides both footer buttons and the divider, and also sets the stored footer flags to
			// false.
			updateFooterVisibility(false, false);
		}
	}

	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
	 *
	 */
    public void show() {
        // Style 2 goes through the header flow; every other style uses the screen-centered
        // anchored flow.
        if (layoutStyle != 2) {
            showAnchored();
        } else {
            showWithHeader();
        }
    }

	public interface OnQuickActionDismissListener {
		void onDismiss();
	}

	public interface OnQuickActionClickListener {
		void onClick(View v);
	}
	/**
	 * Static accessors that the click handlers call, so each click reads the current value of its
	 * field.
	 */
	public static OnQuickActionClickListener getHeaderTitleClickListener(QuickAction v) {
		return v.headerTitleClickListener;
	}
	public static OnQuickActionClickListener getTitleLeftClickListener(QuickAction v) {
		return v.titleLeftClickListener;
	}
	public static OnQuickActionClickListener getTitleRightClickListener(QuickAction v) {
		return v.titleRightClickListener;
	}
	public static OnQuickActionClickListener getFooterLeftClickListener(QuickAction v) {
		return v.footerLeftClickListener;
	}
	public static OnQuickActionClickListener getRefreshClickListener(QuickAction v) {
		return (v.footerRightClickListener);
	}
}
