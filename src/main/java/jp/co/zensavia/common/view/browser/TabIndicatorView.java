/*
 * A tab list indicator that inflates its row from a layout resource into itself. It exposes the
 * title text view and a close-button callback. Clicks on the close button go to this view's
 * onClick, which forwards them to the registered listener, if any.
 */
package jp.co.zensavia.common.view.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import jp.co.zensavia.securebrowserpro.R;

/**
 * タブ一覧の各タブインジケータ。
 */
public class TabIndicatorView extends LinearLayoutCompat implements View.OnClickListener {

    /**
     * タブを閉じるボタンのクリック通知
     */
    public interface OnCloseClickListener {
        /**
         * @param view クリックされたView
         */
        void onCloseClick(View view);
    }

    /**
     * Bound in initView to the android.R.id.text1 view of the inflated layout; it is null until
     * then.
     */
    public TextView titleView;
    public OnCloseClickListener closeClickListener = null;

    public TabIndicatorView(Context context) {
        super(context);
        initView(context);
    }

    public TabIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TabIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * タブを閉じるボタンのクリック通知
     * @param listener listener
     */
    public void setOnCloseClickListener(OnCloseClickListener listener) {
        // Replaces any earlier listener; passing null makes close clicks be ignored.
        closeClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the close button registers this view as its click listener, so other ids fall
        // through untouched.
        switch (v.getId()) {
            case R.id.tab_close:
                if (closeClickListener != null) {
                    closeClickListener.onCloseClick(v);
                }
                break;
        }
    }

    public final void initView(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Attaches the inflated children directly to this layout, so the findViewById lookups
        // below search them.
        layoutInflater.inflate(R.layout.tab_indicator, this, true);

        titleView = (TextView) findViewById(android.R.id.text1);

        ImageButton closeButton = (ImageButton) findViewById(R.id.tab_close);
        closeButton.setOnClickListener(this);
    }
}
