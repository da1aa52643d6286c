package jp.co.zensavia.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import jp.co.zensavia.securebrowserpro.R;

/**
 * FrameLayout of fixed content and variable title.<br/>
 * This layout requires the fixed content is right aligned and next scrolling content is left aligned.
 *  +-------------------------+
 *  |                  A  B C |
 *  |  <---------------->     |
 *  |         Scrolling       |
 *  +-------------------------+
 * A: Optional non fixed view
 * B: Margin
 * C: Fixed view
 *
 */
public class ExpandTitleFrameLayout extends FrameLayout {
    /** Gap between title end and left of fixed view. */
    private static final int GAP_BETWEEN_TITLE_AND_FIXED_VIEW = 20;
    /** Margin between verticle scroll and horizontal scroll */
    private static final int MARGIN_BETWEEN_SCROLLING = 20;
    /** Title TextView Resource id */
    public int titleId = 0;
    /** Delete button resource id: button is shrink to right */
    public int buttonId = 0;
    /** Target title view */
    public View titleView = null;
    /** Suitable total width for contents */
    public int contentWidth = 0;
    /** Suitable maximum width for title */
    public int titleMaxWidth = 0;

    public ExpandTitleFrameLayout(Context context) {
        super(context);
    }

    public ExpandTitleFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    public ExpandTitleFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context, attrs);
    }

    /**
     * Reads the title and button view ids from the XML attributes.
     * @param context context
     * @param attrs XML attributes
     */
    public final void parseAttributes(Context context, AttributeSet attrs) {
        // Without attributes, titleId and buttonId keep their default of 0.
        if (attrs == null) {
            return;
        }
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandTitleFrameLayout);
        if (typeArray == null) {
            return;
        }
        titleId = typeArray.getResourceId(6, 0);
        buttonId = typeArray.getResourceId(2, 0);
        // The TypedArray is recycled once both ids are read and is not used after this.
        typeArray.recycle();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // FrameLayout places every child first. The title and button are moved afterwards, so this
        // call must come before the adjustments below.
        super.onLayout(changed, l, t, r, b);

        // Move title when button showed
        int boundLeft = 0;
        int boundRight = getMeasuredWidth() - getPaddingRight();
        View delButton = null;
        // The last visible non-title child whose horizontal gravity is right or end is the
        // right-hand bound.
        for (int index = 0, childCount = getChildCount(); index < childCount; index++) {
            View child = getChildAt(index);
            if (child.getId() == titleId) {
                continue;
            }
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            FrameLayout.LayoutParams params = (LayoutParams)child.getLayoutParams();
            if ((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                delButton = child;
            }
        }
        View title = titleView;
        // The title is looked up once and cached in titleView for later passes.
        if (title == null) {
            title = titleView = findViewById(titleId);
        }
        if (title == null) {
            return;
        }
        if (delButton != null) {
            boundRight = delButton.getLeft();
        }
        // The title ends GAP_BETWEEN_TITLE_AND_FIXED_VIEW px left of the fixed view, or of the
        // right padding edge, and extends left by its measured width. E.g. button left 600 gives
        // right 580, so a 400 px title spans 180..580.
        boundRight -= GAP_BETWEEN_TITLE_AND_FIXED_VIEW;
        boundLeft = boundRight - title.getMeasuredWidth();
        // Only a title that onMeasure forced to exactly titleMaxWidth or contentWidth is moved. A
        // title at its natural width keeps FrameLayout's position.
        if (title.getMeasuredWidth() == titleMaxWidth || title.getMeasuredWidth() == contentWidth) {
            titleView.layout(boundLeft, titleView.getTop(), boundRight, titleView.getBottom());
            if (title.getMeasuredWidth() == titleMaxWidth) {
                // Shrink the button from the right by the extra width given to the title.
                View delBtn = findViewById(buttonId);
                // The right edge is pulled in by titleMaxWidth - contentWidth, which is the width
                // onMeasure let the title take from the button.
                if (delBtn != null) {
                    delBtn.layout(delBtn.getLeft(),
                            delBtn.getTop(),
                            delBtn.getRight() - (titleMaxWidth - contentWidth),
                            delBtn.getBottom());
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children must be measured before their widths are read below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Set max size and normalization size
        int totalWidth = contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // contentWidth starts as the inner width and loses each visible non-title child's width
        // plus right margin. fixedViewsMax keeps the widest of these.
        int fixedViewsMax = 0;
        View delButton = null;
        for (int index = 0, childCount = getChildCount(); index < childCount; index++) {
            View child = getChildAt(index);
            if (child.getId() == titleId) {
                continue;
            }
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) child.getLayoutParams();
            int fixedViewWidth = child.getMeasuredWidth() + margins.rightMargin;
            contentWidth -= fixedViewWidth;
            if (fixedViewWidth > fixedViewsMax) {
                fixedViewsMax = fixedViewWidth;
            }
            if (child.getId() == buttonId) {
                delButton = child;
            }
        }
        // E.g. an inner width of 1000 and a widest fixed view of 150 give 1000 - 300 - 40 = 660.
        int normalTitleWidth = totalWidth - fixedViewsMax * 2 - (MARGIN_BETWEEN_SCROLLING * 2);
        contentWidth -= MARGIN_BETWEEN_SCROLLING * 2;
        titleMaxWidth = contentWidth;
        // titleMaxWidth also gains the button's width minus its left compound drawable and left
        // padding. The title may then cover the button's text area but not its icon.
        if (delButton != null && delButton instanceof Button) {
            Button button = (Button) delButton;
            Drawable[] drawables = button.getCompoundDrawables();
            if (drawables[0] != null) {
                titleMaxWidth += delButton.getMeasuredWidth()
                        - drawables[0].getIntrinsicWidth()
                        - button.getPaddingLeft();
            }
        }

        View title = titleView;
        if (title == null) {
            title = titleView = findViewById(titleId);
        }
        if (title == null) {
            return;
        }
        // A title wider than contentWidth is measured at exactly titleMaxWidth. One between
        // normalTitleWidth and contentWidth is measured at exactly contentWidth. Otherwise the
        // natural width stays. onLayout recognises the first two cases by these exact widths.
        if (title.getMeasuredWidth() > contentWidth) {
            // Expand max
            int titleWidth = MeasureSpec.makeMeasureSpec(titleMaxWidth, MeasureSpec.EXACTLY);
            titleView.measure(titleWidth, titleView.getMeasuredHeight());
        } else if (title.getMeasuredWidth() > normalTitleWidth) {
            // Expand normalize
            int titleWidth = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
            titleView.measure(titleWidth, titleView.getMeasuredHeight());
        }
    }
}
