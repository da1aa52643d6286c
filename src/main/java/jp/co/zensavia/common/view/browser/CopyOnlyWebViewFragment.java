/*
 * Hosts a CopyOnlyWebView inside a FrameLayout and, unless the system reports gesture navigation,
 * adds edge-swipe back/forward navigation shown by two arrow images. onCreateView builds the view
 * tree and the arrows, then configureWebView applies the WebSettings; the lifecycle callbacks pass
 * pause, resume, save and restore on to the WebView and finally destroy it. Touches on the WebView
 * go first to a GestureDetector, whose scroll listener slides in an arrow from the edge where the
 * drag began and records swipeState. onTouch acts on that state when the finger lifts. The
 * webViewActive flag makes getCopyOnlyWebView return null once the view is torn down, and a saved
 * QA-page flag makes restore reload the quick access page instead of the saved history.
 */
package jp.co.zensavia.common.view.browser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;

public class CopyOnlyWebViewFragment extends Fragment implements View.OnTouchListener {

    public CopyOnlyWebView webView;
    public GestureDetector gestureDetector;
    /**
     * Intrinsic width of the left arrow drawable, or 0 if it failed to load; both arrows are
     * parked this far outside their edge (left at -arrowWidth, right at +arrowWidth) and are fully
     * shown at 0.
     */
    public float arrowWidth;

    public ImageView leftArrowView;
    public ImageView rightArrowView;

    /**
     * True from onCreateView until onDestroyView; the webView field can outlive the view until
     * onDestroy, so callers use getCopyOnlyWebView to avoid a WebView whose view tree is gone.
     */
    public boolean webViewActive;

    /**
     * SSLエラー状態
     */
    public AddressBarView.SSLState mSSLErrorState = AddressBarView.SSLState.NONE;

    /**
     * 直前読み込み時にエラーが発生したURL
     */
    public String mFailingUrl = null;

    /**
     * タブ切替時の読み直し中なら、真。そうでないなら、偽。<br>
     */
    public boolean mReloadForTabChanged = false;

    /**
     * BACK and FORWARD mean an arrow has been dragged fully into view, MIN_DISTANCE means partly
     * in view, and NONE means not in view or no edge swipe.
     */
    public enum SwipeState {
        BACK, FORWARD, MIN_DISTANCE, NONE
    }

    /**
     * Written by gestureListener.onScroll during a drag, and read and reset to NONE by onTouch
     * when the finger lifts or the touch is cancelled.
     */
    public SwipeState swipeState = SwipeState.NONE;

    public CopyOnlyWebView getCopyOnlyWebView() {
        if (webViewActive) {
            return this.webView;
        } else {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The detector feeds gestureListener, which is only reached through onTouch, so it stays
        // idle when onCreateView skips the touch listener.
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment can rebuild its view after onDestroyView without passing through onDestroy,
        // so any WebView left from the previous view is destroyed before a new one replaces it.
        if (webView != null) {
            webView.destroy();
        }

        webView = new CopyOnlyWebView(getActivity());
        webView.setId(R.id.webView_browser);
        webViewActive = true;

        FrameLayout frameLayout = new FrameLayout(getContext());
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // ScrollingViewBehavior lets a CoordinatorLayout parent place this frame below an
        // AppBarLayout and scroll it along with the bar.
        params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        frameLayout.setLayoutParams(params);
        webView.setLayoutParams(params);
        frameLayout.addView(webView);
        // Long presses on the WebView then open the activity's context menu.
        getActivity().registerForContextMenu(webView);

        // The value comes from getNavigationBarMode and is 0 below API 28 or when the system
        // resource is missing, so those devices always get the swipe arrows.
        int navMode = getNavigationBarMode();
        SSBLog.d("navMode = %d", navMode);
        // ジェスチャーナビゲーション(2)以外の場合のみ、スワイプによる戻る/進むを有効にする
        if (navMode != 2) {
            SSBLog.d("set swipe imageView");
            // The touch listener is attached only here, so onTouch and the gesture listener run
            // only when both arrow views have been created.
            webView.setOnTouchListener(this);
            Drawable leftArrow = loadDrawable(R.mipmap.page_arrow);
            arrowWidth = leftArrow != null ? leftArrow.getIntrinsicWidth() : 0f;

            leftArrowView = new ImageView(getContext());
            leftArrowView.setImageDrawable(leftArrow);
            leftArrowView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Parks the left arrow just off the left edge; onScroll pulls it toward 0 as the user
            // drags right.
            leftArrowView.setTranslationX(-arrowWidth);
            frameLayout.addView(leftArrowView);

            Drawable rightArrow = loadDrawable(R.mipmap.page_arrow_right);
            rightArrowView = new ImageView(getContext());
            rightArrowView.setImageDrawable(rightArrow);
            FrameLayout.LayoutParams rightArrowSize =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            // Gravity END plus a positive translation parks the right arrow just past the right
            // edge; the left arrow's width is used for both offsets.
            rightArrowSize.gravity = Gravity.END;
            rightArrowView.setLayoutParams(rightArrowSize);
            rightArrowView.setTranslationX(arrowWidth);
            frameLayout.addView(rightArrowView);
        }

        configureWebView();

        return frameLayout;
    }

    /**
     * From API 21 the two-argument getDrawable is used with no theme; older versions go through
     * ContextCompat.
     */
    public final Drawable loadDrawable(int resId) {
        if (Build.VERSION.SDK_INT >= 21) {
            return getResources().getDrawable(resId, null);
        } else {
            return ContextCompat.getDrawable(getContext(), resId);
        }
    }

    /**
     * Reads the platform integer config_navBarInteractionMode; onCreateView treats 2 as gesture
     * navigation. Returns 0 below API 28 or when the identifier is not found.
     */
    public final int getNavigationBarMode() {
        int mode = 0;
        if (Build.VERSION.SDK_INT >= 28) {
            Context context = requireContext();
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
            if (resourceId > 0) {
                mode = resources.getInteger(resourceId);
            }
        }
        return mode;
    }

    /**
     * Does nothing when no WebView exists yet; onCreateView calls it right after creating the
     * view.
     */
    public final void configureWebView() {
        if (webView == null) {
            return;
        }

        WebSettings settings = webView.getSettings();
        if (settings != null) {
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);

            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setSaveFormData(false);

            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);

            settings.setJavaScriptEnabled(true);
            settings.setDefaultTextEncodingName("utf-8");

            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setSupportMultipleWindows(true);

            if (Build.VERSION.SDK_INT <= 18) {
                // WebView APIバージョン18以下の場合のみ、必要なWebViewに対するAPI設定変更群。

                // パスワードの保存を無効にする。
                settings.setSavePassword(false);

                // データベースのパスをアプリ専用ディレクトリに設定する。
                if (Build.VERSION.SDK_INT < 19) {

                    String databasePath = getContext().getDir("database", Context.MODE_PRIVATE).getPath();
                    settings.setDatabasePath(databasePath);
                }
            }

            // ユーザーエージェントを元のユーザーエージェント文字列に変更
            String userAgentStr = webView.getOrgUserAgent();
            // The user agent is replaced only when getOrgUserAgent returns a non-empty string;
            // otherwise the WebView default stays.
            if (userAgentStr != null && !userAgentStr.isEmpty()) {
                settings.setUserAgentString(userAgentStr);
            }

            // 混在コンテンツを互換モードで許可する
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        // スクロールバー関連
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // セキュリティ
        webView.removeJavascriptInterface("searchBoxJavaBridge_"); // 脆弱性対策として既定のJavaScriptインターフェイスを削除する

        // タッチUIだけど、キー入力を受け付けるように構えておく。
        webView.requestFocus(View.FOCUS_DOWN);
    }

    @Override
    public void onDestroy() {
        // Clearing the field after destroy keeps a later onCreateView from destroying the same
        // WebView a second time.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only the flag changes here; the WebView object is kept until onDestroy or the next
        // onCreateView.
        webViewActive = false;
        super.onDestroyView();
    }

    // WebViewの活動状態管理上の気遣い

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView's own processing together with the fragment; onResume resumes it
        // before the fragment finishes resuming.
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        SSBLog.d();
        // Stores the WebView's back/forward history in the bundle that onViewStateRestored later
        // reads.
        webView.saveState(outState);

        // The extra flag marks that the current page matched the QA base URL, so restore rebuilds
        // that page instead of replaying the saved history.
        if (getCopyOnlyWebView() != null && webView.equalQABaseURL()) {
            outState.putBoolean("isQaPage", true);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        SSBLog.d();

        super.onViewStateRestored(savedInstanceState);

        // The quick access path is taken only when the bundle exists, the view is active, the flag
        // was saved and the application is Application_SSB; in any other case the saved history is
        // restored.
        if (savedInstanceState != null && getCopyOnlyWebView() != null
                && savedInstanceState.getBoolean("isQaPage", false)
                && getActivity().getApplication() instanceof Application_SSB) {
            Application_SSB app = (Application_SSB) getActivity().getApplication();
            this.mReloadForTabChanged = true;

            // mReloadForTabChanged is set before the reload, and the value returned by
            // loadQuickAccessPage is stored back into the application as its new quick access HTML
            // info.
            app.setQuickAccessHtmlInfo(webView.loadQuickAccessPage(app.getQuickAccessHtmlInfo(), app.getConnectedAccessPointUID()));
            return;
        }

        webView.restoreState(savedInstanceState);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector always sees the event first, so swipeState already reflects this move
        // before the checks below run.
        boolean touched = gestureDetector.onTouchEvent(event);

        // Lifting the finger commits the swipe. A fully shown arrow navigates, and any shown arrow
        // fades out and is then put back off-screen. A cancelled touch only fades the arrows.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

            // One 500 ms fade is shared by both arrows; its end handler moves any arrow that is
            // not parked back to its off-screen offset, ready for the next swipe.
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(500);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (leftArrowView.getTranslationX() != -arrowWidth) {
                        leftArrowView.setTranslationX(-arrowWidth);
                        leftArrowView.invalidate();
                    }
                    if (rightArrowView.getTranslationX() != arrowWidth) {
                        rightArrowView.setTranslationX(arrowWidth);
                        rightArrowView.invalidate();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // A cancelled touch is forced to NONE so it never navigates. Only a fully shown arrow
            // navigates, and only if the WebView still has history in that direction.
            switch (event.getAction() == MotionEvent.ACTION_CANCEL ? SwipeState.NONE : swipeState) {
                case BACK:
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    }
                    break;
                case FORWARD:
                    if (webView != null && webView.canGoForward()) {
                        webView.goForward();
                    }
                    break;
                default:
                    break;
            }
            // The fade runs for BACK, FORWARD and MIN_DISTANCE, so a partly dragged arrow is also
            // hidden and parked again.
            if (swipeState != SwipeState.NONE) {
                leftArrowView.startAnimation(fadeOutAnimation);
                rightArrowView.startAnimation(fadeOutAnimation);
            }

            swipeState = SwipeState.NONE;

        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch stops any fade still running, so a new drag does not start with an arrow
            // that is being faded and reset.
            leftArrowView.clearAnimation();
            rightArrowView.clearAnimation();
        }

        return touched;
    }

    /**
     * Turns horizontal drags that start near an edge into arrow movement; a drag anywhere else is
     * left to the default handling, so the WebView scrolls as usual.
     */
    public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            if (webView == null) {
                return false;
            }

            // Integer division happens before the multiply; for a 1080 px wide view this is
            // 1080/100 = 10, so the left zone is 70 px and the right zone is 50 px.
            int leftSwipeAreaWidth = webView.getWidth() / 100 * 7;
            int rightSwipeAreaWidth = webView.getWidth() / 100 * 5;

            // e1 is the down event of the gesture, so the side is chosen by where the finger first
            // touched, not by where it is now.
            if (e1.getX() < leftSwipeAreaWidth && webView.canGoBack()) {
                float translationX;
                // distanceX is the previous x minus the current x, so dragging right gives a
                // negative value and moves the arrow toward 0. With arrowWidth 48 and a 20 px
                // drag: -48 - (-20) = -28, which is clamped into [-48, 0] and gives MIN_DISTANCE.
                translationX = leftArrowView.getTranslationX() - distanceX;
                if (translationX > 0) {
                    translationX = 0;
                } else if (translationX < arrowWidth * -1f) {
                    translationX = arrowWidth * -1f;
                }

                leftArrowView.setTranslationX(translationX);
                leftArrowView.invalidate();

                // Exactly 0 means fully shown (BACK); anything above -arrowWidth is partial; back
                // at -arrowWidth the swipe is dropped to NONE.
                if (translationX == 0) {
                    swipeState = SwipeState.BACK;
                } else if (-arrowWidth < translationX) {
                    swipeState = SwipeState.MIN_DISTANCE;
                } else {
                    swipeState = SwipeState.NONE;
                }
                return true;
            } else if (e1.getX() > webView.getWidth() - rightSwipeAreaWidth && webView.canGoForward()) {
                float translationX;
                // Mirrors the left side: dragging left gives a positive distanceX, which moves the
                // arrow from +arrowWidth toward 0, clamped into [0, arrowWidth].
                translationX = rightArrowView.getTranslationX() - distanceX;
                if (translationX < 0) {
                    translationX = 0;
                } else if (translationX > arrowWidth) {
                    translationX = arrowWidth;
                }

                rightArrowView.setTranslationX(translationX);
                rightArrowView.invalidate();

                // Reaching 0 arms FORWARD; values between 0 and arrowWidth give MIN_DISTANCE; the
                // parked value gives NONE.
                if (translationX == 0) {
                    swipeState = SwipeState.FORWARD;
                } else if (translationX < arrowWidth) {
                    swipeState = SwipeState.MIN_DISTANCE;
                } else {
                    swipeState = SwipeState.NONE;
                }
                return true;
            } else {
                // Returning the default result here leaves swipeState as it was, so a drag that
                // began outside the edge zones does not change it.
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        }
    };
}
