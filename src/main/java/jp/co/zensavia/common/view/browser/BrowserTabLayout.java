/*
 * Extends the material TabLayout so each new tab gets a TabIndicatorView whose close click is
 * passed, together with that tab, to one shared listener. setClickable also blocks or allows
 * touches on the existing tab views and shows or hides their close buttons.
 */
package jp.co.zensavia.common.view.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;

import jp.co.zensavia.securebrowserpro.R;

public class BrowserTabLayout extends TabLayout {

    public BrowserTabLayout(Context context) {
        super(context);
    }

    public void setTitle(int index, int resId) {
        setTitle(index, getResources().getString(resId));
    }

    /**
     * An out-of-range index gives no tab and is ignored.
     */
    public void setTitle(int index, String title) {
        Tab tab = getTabAt(index);
        if(tab != null) {
            tab.setText(title);
        }
    }

    /**
     * 指定したTabを選択する
     * @param index Tab番号
     */
    public void selectAt(int index) {
        Tab tab = getTabAt(index);
        if(tab != null) {
            tab.select();
        }
    }

    public interface OnTabCloseClickListener {
        /**
         * コールバックに使用する「ｘ」ボタンがクリックされたことを通知する
         * @param tab The tab containing the close button clicked
         */
        void onTabCloseClick(Tab tab);
    }

    /**
     * コールバックに使用するインスタンスフィールド
     */
    public OnTabCloseClickListener onTabCloseClickListener = null;

    /**
     * onTabCloseClickListenerフィールドのセットインスタンスメソッド
     * @param onTabCloseClickListener コールバックに使用するタブクローズボタンリスナー
     */
    public void setOnTabCloseClickListener(OnTabCloseClickListener onTabCloseClickListener) {
        this.onTabCloseClickListener = onTabCloseClickListener;
    }

    @NonNull
    @Override
    public Tab newTab() {
        // The anonymous listener captures this tab, so each close button reports its own tab.
        final Tab tab = super.newTab();
        TabIndicatorView tabBadge = new TabIndicatorView(getContext());
        tabBadge.setOnCloseClickListener(new TabIndicatorView.OnCloseClickListener() {
            @Override
            public void onCloseClick(View v) {
                if(getCloseClickListener(BrowserTabLayout.this) != null) {
                    getCloseClickListener(BrowserTabLayout.this).onTabCloseClick(tab);
                }
            }
        });
        tab.setCustomView(tabBadge);
        return tab;
    }

    public static OnTabCloseClickListener getCloseClickListener(BrowserTabLayout layout) {
        return layout.onTabCloseClickListener;
    }

    @Override
    public void setClickable(final boolean clickable) {
        // Treats child 0 as the strip holding the tab views; returning true from the touch
        // listener consumes touches while not clickable.
        LinearLayout tabStrip = (LinearLayout) getChildAt(0);
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            View tabGroup = tabStrip.getChildAt(i);
            tabGroup.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    return !clickable;
                }
            });
            View closeButton = tabGroup.findViewById(R.id.tab_close);
            if(closeButton != null) {
                closeButton.setVisibility(clickable ? VISIBLE : GONE);
            }
        }
        super.setClickable(clickable);
    }

    public BrowserTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowserTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
