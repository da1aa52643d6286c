/*
 * Custom action bar view with a title, a left text button and a right slot that holds either a
 * text button or an image button. The constructors inflate the layout and read XML attributes into
 * resource-id and type fields. onFinishInflate then looks up the child views and applies those
 * fields. Every setter checks the looked-up child for null, so calls made before lookup, or on
 * layouts without that child, do nothing. The right-side type chooses which right control is
 * visible; hiding uses INVISIBLE, except for the left button when it has no text.
 */
package jp.co.zensavia.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import jp.co.zensavia.securebrowserpro.R;

/**
 * 独自の actionbar の実装
 */
public class ActionBarCustomView extends ExpandTitleFrameLayout {

  /**
   * 右ボタンの表示
   */
  public static enum RightButtonType {
    /**
     * The int values match what the XML attribute holds; fromValue maps back from them.
     */
    NONE(0), BUTTON(1), IMAGE_BUTTON(2);
    public int value;

    RightButtonType(int value) {
      this.value = value;
    }

    /**
     * Linear search over the three constants; any other value throws, which initAttributes
     * catches.
     */
    public static RightButtonType fromValue(int value) {
      for (RightButtonType type : RightButtonType.values()) {
        if (type.value == value) {
          return type;
        }
      }
      throw new IllegalArgumentException("not type");
    }

  }

  public int titleResId;
  public int leftButtonTextResId;
  public int rightButtonTextResId;
  public RightButtonType rightButtonType = RightButtonType.BUTTON;

  public TextView titleView2;
  public Button leftButton;
  public Button rightButton;
  public ImageButton rightImageButton;

  private void initAttributes(Context c, AttributeSet attrs) {
    // Attaches the layout to this view; the child fields are still null until onFinishInflate
    // looks them up.
    LayoutInflater.from(c).inflate(R.layout.custom_actionbar_view, this, true);
    setId(R.id.listViewHeader);
    if (attrs != null) {
      TypedArray ta = c.obtainStyledAttributes(attrs, R.styleable.ExpandTitleFrameLayout);
      // Resource ids default to 0, and onFinishInflate applies only ids greater than 0, so an
      // absent attribute leaves that text unset.
      titleResId = ta.getResourceId(5, 0);
      leftButtonTextResId = ta.getResourceId(1, 0);
      rightButtonTextResId = ta.getResourceId(3, 0);
      // Defaults to 1, which is BUTTON; an unknown value also falls back to BUTTON through the
      // catch below.
      int type = ta.getInt(4, 1);
      try {
        rightButtonType = RightButtonType.fromValue(type);
      } catch (Exception e) {
        rightButtonType = RightButtonType.BUTTON;
      }
      // The TypedArray is recycled once all values are read; none of it is used afterwards.
      ta.recycle();
    }
  }

  public ActionBarCustomView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs);
  }

  public ActionBarCustomView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs);
  }

  public ActionBarCustomView(Context context) {
    super(context);
    initAttributes(context, null);
  }

  /**
   * NONE hides both right controls with INVISIBLE, so they keep their layout space.
   */
  private void setRightButtonType(RightButtonType type) {
    switch (type) {
    case NONE:
      setRightButtonVisible(false);
      setRightImageButtonVisible(false);
      break;
    case BUTTON:
      setRightButtonVisible(true);
      setRightImageButtonVisible(false);
      break;
    case IMAGE_BUTTON:
      setRightButtonVisible(false);
      setRightImageButtonVisible(true);
      break;
    }
  }

  // 全パートを列挙
  public enum ActionBarPart {
    TITLE, LEFT_BUTTON, RIGHT_BUTTON, RIGHT_IMAGE
  }

  // 各パートの実体を返す（null = 未登録）
  public final View viewOf(ActionBarPart part) {
    switch (part) {
    case TITLE:
      return titleView2;
    case LEFT_BUTTON:
      return leftButton;
    case RIGHT_BUTTON:
      return rightButton;
    case RIGHT_IMAGE:
      return rightImageButton;
    default: // 未登録ケース
      return null;
    }
  }

  // 活性／非活性を設定。登録されてなけりゃ何もしない
  public final void setPartEnabled(ActionBarPart part, boolean enabled) {
    final View v = viewOf(part);
    if (v != null)
      v.setEnabled(enabled);
  }

  // 表示／非表示を設定。登録されてなけりゃ何もしない
  public final void setPartVisibility(ActionBarPart part, int visibility) {
    final View view = viewOf(part);
    if (view != null)
      view.setVisibility(visibility);
  }

  public Button getLeftButton() {
    return leftButton;
  }

  public Button getRightButton() {
    return rightButton;
  }

  public ImageButton getRightImageButton() {
    return rightImageButton;
  }

  public String getTitle() {
    if (titleView2 != null) {
      if (titleView2.getText() != null) {
        return titleView2.getText().toString();
      }
    }
    return null;
  }

  public TextView getTitleView() {
    return titleView2;
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    // These fields are assigned only here; before this runs, every setter below finds null and
    // does nothing.
    titleView2 = (TextView) findViewById(R.id.actionbar_title);
    leftButton = (Button) findViewById(R.id.actionbar_leftButton);
    rightButton = (Button) findViewById(R.id.actionbar_rightButton);
    rightImageButton = (ImageButton) findViewById(R.id.actionbar_rightImageButton);

    if (titleResId > 0) {
      setTitle(titleResId);
    }

    if (leftButtonTextResId > 0) {
      setLeftButtonText(leftButtonTextResId);
    } else {
      if (leftButton != null) {
        leftButton.setVisibility(View.GONE);
      }
    }

    if (rightButtonTextResId > 0) {
      setRightButtonText(rightButtonTextResId);
    }

    // Applied last, after the right button text, so the chosen type decides the final visibility
    // of both right controls.
    setRightButtonType(rightButtonType);

  }

  public void setLeftButtonCompoundDrawables(@DrawableRes int left, @DrawableRes int top, @DrawableRes int right, @DrawableRes int bottom) {
    if (leftButton != null) {
      leftButton.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }
  }

  public void setLeftButtonText(@StringRes int textResId) {
    if (leftButton != null) {
      leftButton.setText(textResId);
      // Only GONE is reversed; a button hidden with INVISIBLE through setLeftButtonVisible stays
      // hidden.
      if (leftButton.getVisibility() == View.GONE) {
        leftButton.setVisibility(View.VISIBLE);
      }
    }
  }

  public void setLeftButtonVisible(boolean visible) {
    // Uses INVISIBLE, not GONE, so the hidden button still takes its space.
    setPartVisibility(ActionBarPart.LEFT_BUTTON, visible ? View.VISIBLE : View.INVISIBLE);
  }

  public void setOnLeftButtonClickListener(OnClickListener listener) {
    if (leftButton != null) {
      leftButton.setOnClickListener(listener);
    }
  }

  public void setOnRightButtonClickListener(OnClickListener listener) {
    if (rightButton != null) {
      rightButton.setOnClickListener(listener);
    }
  }

  public void setOnRightImageButtonClickListener(OnClickListener listener) {
    if (rightImageButton != null) {
      rightImageButton.setOnClickListener(listener);
    }
  }

  public void setOnTitleClickListener(OnClickListener listener) {
    if (titleView2 != null) {
      titleView2.setOnClickListener(listener);
    }
  }

  public void setRightButtonCompoundDrawables(@DrawableRes int left, @DrawableRes int top, @DrawableRes int right, @DrawableRes int bottom) {
    if (rightButton != null) {
      rightButton.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }
  }

  /**
   * for Enable/Disable actionbar button
   * 
   * @param enable
   */
  public void setRightButtonEnabled(boolean enable) {
    setPartEnabled(ActionBarPart.RIGHT_BUTTON, enable);
  }

  public void setRightButtonText(@StringRes int textResId) {
    if (rightButton != null) {
      rightButton.setText(textResId);
    }
  }

  public void setRightButtonVisible(boolean visible) {
    setPartVisibility(ActionBarPart.RIGHT_BUTTON, visible ? View.VISIBLE : View.INVISIBLE);
  }

  public void setRightImageButtonEnabled(boolean enable) {
    setPartEnabled(ActionBarPart.RIGHT_IMAGE, enable);
  }

  public void setRightImageButtonVisible(boolean visible) {
    setPartVisibility(ActionBarPart.RIGHT_IMAGE, visible ? View.VISIBLE : View.INVISIBLE);
    // Showing the image button also hides the text button, so the two never appear together
    // through this call.
    if (visible && rightButton != null && rightButton.getVisibility() == View.VISIBLE) {
      setRightButtonVisible(false);
    }
  }

  public void setRightImageResource(int resId) {
    if (rightImageButton != null) {
      rightImageButton.setImageResource(resId);
    }
  }

  public void setTag_atTitle(Object tag) {
    if (titleView2 != null) {
      titleView2.setTag(tag);
    }
  }

  public void setTitle(@StringRes int textResId) {
    if (titleView2 != null) {
      titleView2.setText(textResId);
    }
  }

  public void setTitle(String title) {
    if (titleView2 != null) {
      titleView2.setText(title);
    }
  }

}// END class
