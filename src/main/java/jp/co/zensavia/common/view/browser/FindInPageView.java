/*
 * Find-in-page bar that inflates its own layout and passes search input and button clicks to an
 * OnFindListener; the close button also notifies an OnViewClickListener. The owner reports results
 * back through setFindResult, setNotFind and setOrdinal, which update the
 * FractionAppCompatTextView counter. The previous and next buttons start disabled and are enabled
 * only by setFindResult with a total above zero. requestFocus_toFindWord moves focus and shows or
 * hides the soft keyboard.
 */
package jp.co.zensavia.common.view.browser;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.securebrowserpro.R;

public class FindInPageView extends RelativeLayout
                                implements TextWatcher, View.OnClickListener {

    /**
     * Implemented by the owner that runs the search; each callback receives the view or text that
     * triggered it.
     */
    public interface OnFindListener {
        void onFindWordChange(Editable s);
        void onPreviousClick(View v);
        void onNextClick(View v);
        void onClearMatches(View v);
    }
    public interface OnViewClickListener {
        void onClickClose(View v);
    }

    public EditText findWordInput;
    public ImageButton prevButton;
    public ImageButton nextButton;
    public FractionAppCompatTextView findResultView;

    public OnFindListener findListener;
    public OnViewClickListener viewClickListener;

    public FindInPageView(Context context) {
        super(context);
        initViews(context);
    }

    public FindInPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FindInPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @TargetApi(21)
    public FindInPageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Every constructor ends here; the layout must contain all four ids, because each found view
     * is dereferenced at once.
     */
    public final void initViews(Context context) {
        SSBLog.d();

        LayoutInflater.from(context).inflate(R.layout.find_in_page_view, this, true);

        findWordInput = findViewById(R.id.browser_findWord);
        findWordInput.addTextChangedListener(this);

        findResultView = findViewById(R.id.browser_findResult);

        prevButton = findViewById(R.id.browser_findPrev);
        prevButton.setOnClickListener(this);
        // Navigation stays off until setFindResult reports at least one match.
        prevButton.setEnabled(false);
        nextButton = findViewById(R.id.browser_findNext);
        nextButton.setOnClickListener(this);
        nextButton.setEnabled(false);

        ImageButton closeButton = findViewById(R.id.browser_findClose);
        closeButton.setOnClickListener(this);
    }

    //<editor-fold desc="TextWatcher インターフェイス処理">
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Edits are ignored while no find listener is set, so the buttons and counter keep their
        // current state.
        if (findListener != null) {
            // Emptying the field resets the counter to 0/0, asks the listener to clear its
            // highlights and disables navigation; clearFindWord reaches this branch too through
            // setText("").
            if (s.length() == 0) {
                findResultView.setFractionFormatReset();   //件数表示のクリア

                findListener.onClearMatches(this.findWordInput);

                prevButton.setEnabled(false);
                nextButton.setEnabled(false);

            } else {
                // A non-empty word only starts the search here; the buttons change when the owner
                // later calls setFindResult or setNotFind.
                findListener.onFindWordChange(s);
            }
        }
    }
    //</editor-fold>

    @Override
    public void onClick(View v) {
        // Buttons are told apart by resource id; any other id is ignored.
        switch (v.getId()) {
            case R.id.browser_findPrev:
                if (findListener != null) {
                    findListener.onPreviousClick(v);
                }
                break;

            case R.id.browser_findNext:
                if (findListener != null) {
                    findListener.onNextClick(v);
                }
                break;

            case R.id.browser_findClose:
                // Close first clears the matches, then lets the view listener close the bar; each
                // step runs only if its listener is set.
                if (findListener != null) {
                    findListener.onClearMatches(v);
                }

                if (viewClickListener != null) {
                    viewClickListener.onClickClose(v);
                }

                break;
        }
    }


    //////////////////////// インターフェイス ////////////////////////////
    public void clearFindWord() {
        // Setting empty text also fires afterTextChanged, which runs the clear path when a find
        // listener is set; the button lines below repeat the disable for the case without a
        // listener.
        findWordInput.setText("");
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
    }

    /**
     * 検索語入力欄へのフォーカスを要求/解除
     *
     * @param requestFocus true:フォーカスを設定してキーボードを表示
     *          false：フォーカスをクリアしてキーボードを非表示
     */
    public void requestFocus_toFindWord(boolean requestFocus) {
        if (requestFocus) {
            //表示領域へタッチフォーカスを設定
            findWordInput.requestFocus();
            // Two nested posts put showSoftInput behind work already queued on the UI thread, so
            // the focus request has taken effect before the keyboard is asked for.
            findWordInput.post(new Runnable() {
                @Override
                public void run() {
                    //UIスレッドでキーボードを表示（post指定）
                    getFindWordInput(FindInPageView.this).post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager inputMethodManager =
                                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                inputMethodManager.showSoftInput(getFindWordInput(FindInPageView.this), 0);
                            }
                        }
                    });
                }
            });
        } else {
            //表示領域のタッチ・フォーカスをクリア
            findWordInput.clearFocus();
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
                inputMethodManager.hideSoftInputFromWindow(findWordInput.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * 表示コントロール用インスタンスを受け取る（使用フラグメントから設定）
     *
     * @param listener 表示コントロール用インスタンス
     */
    public void setOnFindListener(OnFindListener listener) {
        findListener = listener;
    }

    /**
     * 表示コントロール用インスタンスを受け取る（使用フラグメントから設定）
     *
     * @param listener 表示コントロール用インスタンス
     */
    public void setOnViewClickListener(OnViewClickListener listener) {
        viewClickListener = listener;
    }

    /**
     * Total and conformed go to the counter as total and index: (5, 2) shows "2/5" with navigation
     * on, while (0, 3) shows "0/0" in the empty colour with navigation off.
     */
    public void setFindResult(int Total, int conformed) {
        findResultView.setFractionFormatText(Total, conformed);
        prevButton.setEnabled(Total > 0);
        nextButton.setEnabled(Total > 0);

    }

    /**
     * Same result as setFindResult(0, 0): "0/0" in the empty colour and both buttons disabled.
     */
    public void setNotFind() {
        findResultView.setFractionFormatText(0,0);
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);

    }

    /**
     * Only the index changes; the counter keeps the total from the last result.
     */
    public void setOrdinal(int ordinal) {
        findResultView.setIndex(ordinal);
    }

    //////////////////////// getter

    public static EditText getFindWordInput(FindInPageView f) {
        return f.findWordInput;
    }
}
