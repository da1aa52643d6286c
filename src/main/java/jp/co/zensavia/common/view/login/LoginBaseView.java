/*
 * Hosts a set of login sub-screens inside one shared frame and shows only one of them at a time.
 * The shared frame has an icon, a description, an error text, a progress bar and the setting,
 * cancel and OK buttons. initView inflates the frame and, as XML children are added,
 * generateLayoutParams reads each child's extra attributes: OK text, button type, description and
 * whether it sits in the setting area. setVisibleAt copies those attributes onto the shared
 * buttons whenever the shown child changes. Button taps go through onClick to an outside
 * OnClickLoginBaseListener, and getAccessPoint collects the input from whichever child is shown.
 * currentViewType is null until a screen has been shown, and getAccessPoint, setFocus,
 * showSettingViews and hideSettingViews read it without a check.
 */
package jp.co.zensavia.common.view.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import java.util.List;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.view.ErrorStateAppCompatImageView;
import jp.co.zensavia.common.view.ErrorStateAppCompatTextView;
import jp.co.zensavia.securebrowserpro.R;

/* Loginにかかわる画面(フレームレイアウト)へのインターフェースを持ったクラス。
 * 状況に応じて必要な画面を出し分ける。
 *  */
public class LoginBaseView extends PercentRelativeLayout implements View.OnClickListener, LoginPercentRelativeLayout.OnSettingCompletionListener, SelectClientCertificateView.RequestCertificateListener {
    /**
     * Id of the frame view in the inflated layout, or 0 if it has none; onFinishInflate places
     * setting-area children BELOW it.
     */
    public int frameId = 0;/* 画面の選択状態の表示する場所 */

    /**
     * Anchor that setting-area children sit ABOVE: the OK button on tablets, the divider view on
     * phones. It stays 0 when no OK button was found.
     */
    public int dividerId = 0;/* ↑の下のView */

    /**
     * Index of the first sub-screen child. The base layout's own views come first, so with, say, 9
     * base views the first XML sub-screen is child 9, which getLoginChild(0) returns.
     */
    public int childOffset = 0;/* このViewのチルドレン0番目のインデックス */

    /**
     * Mirrors the last setVisibleCancelButton call, and also chooses which button the children's
     * edges align to on tablets.
     */
    public boolean cancelButtonVisible = true;
    /**
     * NORMAL shows cancel and OK side by side, while TOGGLE shows only one of them at a time.
     */
    public LoginPercentRelativeLayout.LoginButtonType loginButtonType = LoginPercentRelativeLayout.LoginButtonType.NORMAL;

    /**
     * Set by setVisibleAt, and stays null if the id passed there matches no LoginViewType.
     */
    public LoginViewType currentViewType;

    public OnClickLoginBaseListener clickListener;
    public Button settingButton, cancelButton, okButton;
    public ErrorStateAppCompatTextView descriptionView;
    public ProgressBar progressBar;
    public ErrorStateAppCompatImageView loginIcon;
    public ErrorStateAppCompatTextView errorMessageTextView;
    /**
     * Set by autoLogin and used up by the next getAccessPoint that finds the shown screen.
     */
    public AccessPoint pendingAccessPoint;

    /**
     * Read from XML in initView and used once in onFinishInflate to choose the first screen;
     * without attributes it stays null and no screen is shown at first.
     */
    public LoginMode initialMode;

    public boolean settingButtonVisible = true;

    /**
     * Last credentials read from the shown screen or passed to hideSettingViews. Cancel, clearAll
     * and a certificate login reset them to null.
     */
    public String userAccount = null;
    public String password = null;

    public LoginBaseView(Context context) {
        this(context, null);
    }

    public LoginBaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Counts only the sub-screens by leaving out the childOffset base views.
     */
    private int getLoginChildCount() {
        return getChildCount() - childOffset;
    }

    /**
     * Returns null for an index outside the sub-screen range instead of throwing.
     */
    public final View getLoginChild(int index) {
        if ((index < 0) || (index >= getLoginChildCount())) {
            return null;
        } else {
            return getChildAt(childOffset + index);
        }
    }

    /**
     * Returns the first VISIBLE sub-screen, or null; clearError uses it to restore that screen's
     * description.
     */
    private View getVisibleChild() {
        int count = getLoginChildCount();
        for (int i = 0; i < count; i++) {
            View v = getLoginChild(i);
            if ((v != null) && (v.getVisibility() == View.VISIBLE)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Runs from every constructor, before the XML children of this view are added.
     */
    public void initView(Context context, AttributeSet attrs) {
        SSBLog.d();
        // Attaches to this view, so the base layout's views become the first children; childOffset
        // below depends on this.
        LayoutInflater.from(context).inflate(R.layout.login_base_view, this, true);
        setId(R.id.loginBaseView);
        // API 23 and later take the color through the theme-aware getColor; earlier versions go
        // through ContextCompat.
        if (Build.VERSION.SDK_INT >= 23) {
            int c = getResources().getColor(android.R.color.white, null);
            setBackgroundColor(c);
        } else {
            int c = ContextCompat.getColor(context, android.R.color.white);
            setBackgroundColor(c);
        }

        settingButton = (Button) findViewById(R.id.settingButton);
        settingButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(this);
        loginIcon = (ErrorStateAppCompatImageView) findViewById(R.id.login_icon);
        descriptionView = (ErrorStateAppCompatTextView) findViewById(R.id.description);
        errorMessageTextView = (ErrorStateAppCompatTextView) findViewById(R.id.errorMessageTextView);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Tints the spinner drawable gray with SRC_IN, so only its shape keeps the new color.
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getContext(), android.R.color.darker_gray),
                PorterDuff.Mode.SRC_IN);

        if (findViewById(R.id.frame) != null) {
            frameId = R.id.frame;
        }
        if (okButton != null) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                dividerId = R.id.okButton;
            } else {
                dividerId = R.id.divider;
            }
        }

        // Taken right after inflation and before the XML children are added, so it counts the base
        // views only.
        childOffset = getChildCount();

        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.LoginBaseView);
            if (array != null) {
                // Index 0 is the mode with a default of 0; a value that LoginMode does not know
                // throws IllegalArgumentException.
                initialMode = LoginMode.fromValue(array.getInt(0, 0));
                // Index 1 controls the setting button and defaults to visible.
                settingButtonVisible = array.getBoolean(1, true);
                array.recycle();
            }
        }

        // GONE rather than INVISIBLE, so the button leaves no space.
        if (settingButtonVisible == false) {
            settingButton.setVisibility(GONE);
        }
    }

    /**
     * Makes XML children get this class's LayoutParams with the extra attributes; every cast to
     * LayoutParams in this class relies on it.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Children added without params fill this view in both directions.
     */
    @Override
    public LayoutParams generateDefaultLayoutParams() {
         return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Called after all XML children exist. It hides every sub-screen, anchors each one to the
     * shared frame, and then shows the starting screen.
     */
    @Override
    public void onFinishInflate() {
        final int SDK_INT = Build.VERSION.SDK_INT;
        SSBLog.d();

        super.onFinishInflate();

        int count = getLoginChildCount();
        for (int i = 0; i < count; i++) {
            View v = getLoginChild(i);
            if (v != null) {
                LayoutParams params = (LayoutParams) v.getLayoutParams();
                // Hiding everything here lets setVisibleAt start with no screen shown.
                if (v.getVisibility() == View.VISIBLE) {
                    v.setVisibility(View.GONE);
                }
                // Setting-area children are placed between the frame view and the divider or OK
                // button.
                if (params.settingEnabled) {
                    params.addRule(RelativeLayout.BELOW, frameId);
                    params.addRule(RelativeLayout.ABOVE, dividerId);

                    Configuration config = getResources().getConfiguration();
                    // On a tablet in landscape the child sits right of the icon; otherwise an
                    // anchor of 0 removes that rule. END_OF is added only on API 17 and later.
                    if ((getResources().getBoolean(R.bool.isTablet) == true) && (config.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                        params.addRule(RelativeLayout.RIGHT_OF, R.id.login_icon);
                        if (SDK_INT >= 17) {
                            params.addRule(RelativeLayout.END_OF, R.id.login_icon);
                        }
                    } else {
                        params.addRule(RelativeLayout.RIGHT_OF, 0);
                        if (SDK_INT >= 17) {
                            params.addRule(RelativeLayout.END_OF, 0);
                        }
                    }
                    // If an anchor view is GONE, the child aligns to this view's edge instead.
                    params.alignWithParent = true;
                }

                // On tablets the child's edges follow the buttons. The right edge follows cancel
                // only in toggle mode with cancel shown, and OK otherwise; the left edge follows
                // cancel whenever it is shown.
                if (getResources().getBoolean(R.bool.isTablet) == true) {
                    params.addRule(RelativeLayout.ALIGN_RIGHT, isToggleButtonType() && cancelButtonVisible ? R.id.cancelButton : R.id.okButton);
                    params.addRule(RelativeLayout.ALIGN_LEFT, cancelButtonVisible ? R.id.cancelButton : R.id.okButton);
                }

                // Lets the certificate screen's request for a certificate reach
                // onRequestCertificate.
                if (v instanceof SelectClientCertificateView) {
                    ((SelectClientCertificateView) v).setOnRequestCertificate(this);
                }
            }
        }

        // In LOGIN mode a saved access point count of 2 shows the list screen, while 0 shows the
        // manual input screen.
        if ( initialMode == LoginMode.LOGIN) {
            AccessPointSharedPreferences pref = new AccessPointSharedPreferences(getContext());
            int count_selectList = pref.getCount();
            if (count_selectList > 0) {
                setVisibleAt(R.id.selectConnectionView);
            } else {
                setVisibleAt(R.id.connectionView);
            }
        } else if (initialMode == LoginMode.USE_FINGERPRINT) {
            setVisibleAt(R.id.useFingerprintView);
        }
    }

    /**
     * Launches the first app package if it is installed, then the second, and otherwise opens a
     * store details page through an ACTION_VIEW intent.
     */
    @Override
    public void onRequestCertificate() {
        PackageManager pm = getContext().getPackageManager();
        if (pm == null) { return; }

        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // activity, which moves on to the next choice.
        Intent intentIns = pm.getLaunchIntentForPackage("jp.co.zensavia.keymanager");
        if (intentIns == null) {
            intentIns = pm.getLaunchIntentForPackage("epsap4.zensavia.co.jp");
            if (intentIns == null) {
                final Uri uri = Uri.parse("market://details?id=jp.co.zensavia.keymanager");
                intentIns = new Intent(Intent.ACTION_VIEW, uri);
            }
        }
        if (getContext() != null) {
            getContext().startActivity(intentIns);
        }
    }

    /**
     * 指定したタイプの画面だけを表示する。
     * 他の画面の表示は削除される。
     * @param resId
     */
    private void setVisibleAt(int resId) {

        // Ids of 0 or below are ignored. Showing the screen that is already shown also returns
        // early, so its button state is left alone.
        if (resId <= 0) {
            return;
        }
        if ((currentViewType != null) && ((currentViewType.getResId() == resId))) {
            return;
        }

        LoginViewType findType = LoginViewType.resIdOf(resId);
        SSBLog.d(findType == null ? "null" : findType.toString());
        // The old screen is hidden and loses its completion listener, so only the shown screen can
        // toggle OK.
        if (currentViewType != null) {
            View v_old = findViewById(currentViewType.getResId());
            if (v_old != null) {
                v_old.setVisibility(GONE);
                ((LoginPercentRelativeLayout) v_old).setOnSettingCompletionListener(null);
            }
        }

        View v = findViewById(resId);
        if (v != null) {
            v.setVisibility(VISIBLE);
            LayoutParams params = (LayoutParams) (v.getLayoutParams());
            // The OK text, button type and description all come from the new child's LayoutParams.
            okButton.setText(params.textResId);

            setLoginButtonType(params.buttonType);

            setDescription(params);

            // The list screen enables OK by its own completion state, the lock screen always
            // enables it, and every other screen starts with OK disabled until
            // settingCompletion(true) arrives.
            if (v instanceof SelectConnectionView) {
                okButton.setEnabled(((SelectConnectionView) v).hasSettingCompletion());
            } else {
                okButton.setEnabled(resId == R.id.selectLockView);
            }

            ((LoginPercentRelativeLayout) v).setOnSettingCompletionListener(this);
        }

        // An id not in the enum leaves this null even though a view may now be shown.
        currentViewType = LoginViewType.resIdOf(resId);

        // The setting button shows only on the two connection screens. Elsewhere it is INVISIBLE,
        // so the layout keeps its space.
        if ((currentViewType == LoginViewType.INPUT_CONNECT) || (currentViewType == LoginViewType.SELECT_CONNECT)) {
            if (settingButton.getVisibility() != View.VISIBLE) {
                settingButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (settingButton.getVisibility() != View.INVISIBLE) {
                settingButton.setVisibility(View.INVISIBLE);
            }
        }


        // The fingerprint screen overrides both branches above: OK is enabled and the setting
        // button is GONE.
        if (currentViewType == LoginViewType.USE_FINGERPRINT) {
            okButton.setEnabled(true);
            settingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while an error is shown, so the error title stays. The icon is enabled on
     * tablets, or on phones only when the description is empty.
     */
    private void setDescription(LayoutParams params) {
        if (descriptionView.isError()) {
            return;
        }
        descriptionView.setText(params.getDescription());
        boolean enabled = getResources().getBoolean(R.bool.isTablet) || (descriptionView.length() <= 0);
        loginIcon.setEnabled(enabled);
    }

    /**
     * Sets the text even in error state; hideSettingViews uses it for the connecting message.
     */
    private void setDescription(CharSequence text) {
        descriptionView.setText(text);
        boolean enabled = getResources().getBoolean(R.bool.isTablet) || (descriptionView.length() <= 0);
        loginIcon.setEnabled(enabled);
    }

    /**
     * In NORMAL mode cancel follows the flag while OK stays visible. In TOGGLE mode exactly one of
     * the two shows: cancel when the flag is true, OK when it is false.
     */
    private void setVisibleCancelButton(boolean b) {
        cancelButtonVisible = b;
        cancelButton.setVisibility(b ? View.VISIBLE : View.GONE);
        if (isToggleButtonType()) {
            okButton.setVisibility(b ? View.GONE : View.VISIBLE);
        } else {
            okButton.setVisibility(View.VISIBLE);
        }
        if (getResources().getBoolean(R.bool.isTablet) == false) {
            // On phones divider2 shows only in NORMAL mode with cancel shown. In TOGGLE mode the
            // divider is anchored above whichever button is showing.
            findViewById(R.id.divider2).setVisibility(b && (isToggleButtonType() == false) ? View.VISIBLE : View.GONE);
            if( isToggleButtonType() == true ){
                RelativeLayout.LayoutParams params = (LayoutParams)findViewById(R.id.divider).getLayoutParams();
                if( b == true ){
                    params.addRule(RelativeLayout.ABOVE, R.id.cancelButton);
                }else{
                    params.addRule(RelativeLayout.ABOVE, R.id.okButton);
                }
            }
        } else {

            // Tablet widths are fractions of this view. In landscape one button takes 0.5, or two
            // take 0.249 each; in portrait one takes 0.8, or two take 0.395 each, which together
            // come to 0.79.
            PercentLayoutHelper.PercentLayoutInfo okButtonInfo = ((LayoutParams) okButton.getLayoutParams()).getPercentLayoutInfo();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (b) {
                    if (isToggleButtonType()) {
                        ((LayoutParams) cancelButton.getLayoutParams()).getPercentLayoutInfo().widthPercent = 0.5f;
                    } else {
                        ((LayoutParams) cancelButton.getLayoutParams()).getPercentLayoutInfo().widthPercent = 0.249f;
                        okButtonInfo.widthPercent = 0.249f;
                    }
                } else {
                    okButtonInfo.widthPercent = 0.5f;
                }
            } else {
                if (b) {
                    if (isToggleButtonType()) {
                        ((LayoutParams) cancelButton.getLayoutParams()).getPercentLayoutInfo().widthPercent = 0.8f;
                    } else {
                        ((LayoutParams) cancelButton.getLayoutParams()).getPercentLayoutInfo().widthPercent = 0.395f;
                        okButtonInfo.widthPercent = 0.395f;
                    }
                } else {
                    okButtonInfo.widthPercent = 0.8f;
                }
            }
            // Changing the percent info alone does not relayout, so both buttons request it.
            okButton.requestLayout();
            cancelButton.requestLayout();

            // Re-anchors every sub-screen that is not GONE to the buttons now visible. For
            // setting-area children the ABOVE anchor becomes the visible button in place of
            // dividerId.
            final int count = getLoginChildCount();
            for (int i = 0; i < count; i++) {
                View v = getLoginChild(i);
                if ((v != null) && (v.getVisibility() != View.GONE)) {
                    LayoutParams params = (LayoutParams) v.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_RIGHT, isToggleButtonType() && cancelButtonVisible ? R.id.cancelButton : R.id.okButton);
                    params.addRule(RelativeLayout.ALIGN_LEFT, cancelButtonVisible ? R.id.cancelButton : R.id.okButton);
                    if (params.settingEnabled) {
                        params.addRule(RelativeLayout.ABOVE, isToggleButtonType() && cancelButtonVisible ? R.id.cancelButton : R.id.okButton);
                    }
                }
            }
        }
        invalidate();
    }

    /**
     * Loginで使うコネクションデータ作成。
     * nullが渡されたら、空のAccessPointクラスを新しく作成する。
     * 表示中の画面が見つからない場合、nullが返る。
     * @return
     */
    public AccessPoint getAccessPoint(AccessPoint ap) {
        SSBLog.d();

        View v = findViewById(currentViewType.getResId());
        if (v == null) {
            return null;
        }

        if (pendingAccessPoint != null) {
            ap = pendingAccessPoint;
        }
        // Cleared whether or not it was used, so it applies to one call only.
        pendingAccessPoint = null;

        if (ap == null) {
            ap = new AccessPoint(getContext());
        }

        switch (currentViewType) {
            case INPUT_CONNECT:
                if (v instanceof InputConnectionView) {
                    InputConnectionView connectionView = (InputConnectionView) v;
                    ap.setName(connectionView.getName());
                    // Without setting data, setSettingData creates it; otherwise server and port
                    // are updated in place and the other data fields are kept.
                    if( ap.getData() == null ){
                        ap.setSettingData(connectionView.getServer(),connectionView.getPort());
                    }else {
                        ap.getData().setServer(connectionView.getServer());
                        ap.getData().setPort(connectionView.getPort());
                    }
                }
                break;

            case INPUT_ACCOUNT:
                if (v instanceof InputAccountView) {
                    InputAccountView inputAccountView = (InputAccountView) v;
                    userAccount = inputAccountView.getUserName();
                    password = inputAccountView.getPassword();
                    // Credentials are always kept in the fields, but the user ID is stored in the
                    // access point only when the screen asks to save it.
                    if (inputAccountView.saveUserName() == true) {
                        ap.getData().setUserId(userAccount);
                    } else {
                        ap.getData().setUserId(null);
                    }
                }
                break;

            case SELECT_CONNECT:
                if (v instanceof SelectConnectionView) {
                    SelectConnectionView selectConnectionView = (SelectConnectionView) v;
                    // The list screen's selected access point replaces the argument or pending
                    // value entirely.
                    ap = selectConnectionView.getSelectedAccessPoint();
                    userAccount = selectConnectionView.getUserName();
                    password = selectConnectionView.getPassword();
                    if (selectConnectionView.saveUserName() == true) {
                        ap.getData().setUserId(userAccount);
                    } else {
                        ap.getData().setUserId(null);
                    }
                }
                break;

            case SELECT_CERTIFICATE:
                if (v instanceof SelectClientCertificateView) {
                    ap.getData().setCertificate(((SelectClientCertificateView)v).getAlias());
                    ap.getData().setCertCN(((SelectClientCertificateView)v).getCN());
                    ap.getData().setCertNotAfter(((SelectClientCertificateView)v).getNotAfter());
                    ap.getData().setCertSerial(((SelectClientCertificateView)v).getSerialNumber());
                    // A certificate login carries no credentials, so both fields are reset.
                    userAccount = null;
                    password = null;
                }
                break;
            default:
                break;
        }

        return ap;
    }

    /**
     * パスコードのタイプを返す。
     * @return パスコード種別。
     */
    public SelectLockView.LockType getLockTYpe() {
        // Returns null unless the lock screen is the one shown.
        if (currentViewType != LoginViewType.SELECT_LOCK) {
            return null;
        }
        final View v = findViewById(LoginViewType.SELECT_LOCK.getResId());
        if (v instanceof SelectLockView) {
            return ((SelectLockView) v).getLockType();
        }

        return null;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getPassword() {
        return password;
    }

    /**
     * 選択状態にある画面タイプを返す。
     * @return 画面タイプを列挙型で返す。
     */
    public LoginViewType getLoginViewType() {
        return currentViewType;
    }

    public void setLoginButtonType(LoginPercentRelativeLayout.LoginButtonType type) {
        loginButtonType = type;
        // Types other than NORMAL and TOGGLE keep the current button state but are still stored.
        switch (type) {
            case NORMAL:
                setVisibleCancelButton(true);
                break;
            case TOGGLE:
                setVisibleCancelButton(false);
                break;
            default:
                break;
        }
    }

    public boolean isVisibleProgress() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * INVISIBLE keeps the spinner's space. While busy, the setting button is disabled, TOGGLE mode
     * swaps OK for cancel, NORMAL mode disables OK, and all sub-screens are locked; hiding the
     * spinner reverses each of these.
     */
    public void setVisibleProgress(boolean visible) {
        SSBLog.d("" + visible);
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        settingButton.setEnabled(visible == false);
        if (visible) {
            if (isToggleButtonType()) {
                setVisibleCancelButton(true);
            } else {
                okButton.setEnabled(false);
            }
            lockAllViews();
        } else {
            if (isToggleButtonType()) {
                setVisibleCancelButton(false);
            } else {
                okButton.setEnabled(true);
            }
            unlockAllViews();
        }
    }

    public void setFocus(boolean focus) {
        SSBLog.d(Boolean.toString(focus));

        // False does nothing, and only the two connection screens and the account screen take
        // focus.
        if (!focus) {
            return;
        }
        if (currentViewType == LoginViewType.SELECT_CONNECT) {
            SelectConnectionView selectView = (SelectConnectionView) findViewById(currentViewType.getResId());
            selectView.setFocus();
        } else if (currentViewType == LoginViewType.INPUT_ACCOUNT) {
            InputAccountView inputView = (InputAccountView) findViewById(currentViewType.getResId());
            inputView.setFocus();
        } else if (currentViewType == LoginViewType.INPUT_CONNECT) {
            InputConnectionView inputView = (InputConnectionView) findViewById(currentViewType.getResId());
            inputView.setFocus();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SSBLog.d();
        // Saves button mode, cancel visibility, OK enabled state, progress visibility and the enum
        // name of the shown screen.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.cancelButtonVisible = cancelButtonVisible;
        ss.loginButtonType = loginButtonType;
        ss.okButtonEnabled = okButton.isEnabled();
        ss.progressVisible = progressBar.getVisibility() == View.VISIBLE;
        ss.viewTypeName = currentViewType.toString();
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SSBLog.d();
        // The cancel state is restored before setVisibleCancelButton, so widths and anchors are
        // rebuilt from it.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        cancelButtonVisible = ss.cancelButtonVisible;
        loginButtonType = ss.loginButtonType;
        okButton.setEnabled(ss.okButtonEnabled);
        setVisibleCancelButton(cancelButtonVisible);
        // Only turns the spinner on; the sub-screens are not locked again here.
        if (ss.progressVisible) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // If onFinishInflate already chose this same type, setVisibleAt returns early and the
        // restored values stand. Otherwise the child's params reset the OK text, button type and
        // enabled state.
        setVisible(ss.getViewType());
    }

    /**
     * 画面タイプを列挙型で管理する。
     */
    public enum LoginViewType {
        /**
         * Each screen type maps to the view id of its child in this layout.
         */
        INPUT_CONNECT(R.id.connectionView),
        SELECT_CONNECT(R.id.selectConnectionView),
        INPUT_ACCOUNT(R.id.inputAccountView),
        SELECT_CERTIFICATE(R.id.certificateView),
        SELECT_LOCK(R.id.selectLockView),
        USE_FINGERPRINT(R.id.useFingerprintView);

        public int resId;

        private LoginViewType(int resId) {
            this.resId = resId;
        }

        /**
         * Linear search over all values, returning null for an id that belongs to no screen.
         */
        public static LoginViewType resIdOf(int resId) {
            for (LoginViewType type : values()) {
                if (type.getResId() == resId) {
                    return type;
                }
            }
            return null;
        }

        public int getResId() {
            return resId;
        }

    }

    /**
     * Integer values match the XML attribute; fromValue throws for any other number.
     */
    public enum LoginMode{
        LOGIN(0),
        USE_FINGERPRINT(1);

        public int value;

        LoginMode(int value) {
            this.value = value;
        }

        public static LoginMode fromValue(int value) {
            for (LoginMode mode : LoginMode.values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("not type");
        }
    }

    public final boolean isToggleButtonType() {
        return loginButtonType == LoginPercentRelativeLayout.LoginButtonType.TOGGLE;
    }

    /**
     * Mainからうつるボタンが押された時の振る舞いを定義する。
     */
    @Override
    public void onClick(View view) {
        // Each tap starts by clearing any shown error.
        clearError();
        switch (view.getId()) {
            case R.id.okButton:
                // In TOGGLE mode OK turns into cancel before the listener starts the login.
                if (isToggleButtonType()) {
                    setVisibleCancelButton(true);
                }
                if (clickListener != null) {
                    clickListener.onClickLogin(view);
                }
                break;
            case R.id.cancelButton:
                if (isToggleButtonType()) {
                    setVisibleCancelButton(false);
                }
                // Cancel drops the held credentials before telling the listener.
                userAccount = null;
                password = null;
                if (clickListener != null) {
                    clickListener.onCLickCancel(view);
                }
                break;
            case R.id.settingButton:
                if (clickListener != null) {
                    clickListener.onClickSetting(view);
                }
                break;
        }
    }

    /**
     * MainからLoginBaseViewがどのようにして、Activity(Main)に振る舞いを知らせるために定義したリスナー。
     */
    public interface OnClickLoginBaseListener {
        /**
         * Receives the three shared button taps from onClick.
         */
        void onCLickCancel(View view);
        void onClickLogin(View view);
        void onClickSetting(View view);
    }

    /**
     * ボタンのリスナーを定義する。
     * @param listener
     */
    public void setOnClickLoginBaseListener(OnClickLoginBaseListener listener) {
        clickListener = listener;
    }

    /**
     * Only the shown screen holds this view as its completion listener, so only that screen
     * enables or disables OK.
     */
    @Override
    public void settingCompletion(boolean complete) {
        okButton.setEnabled(complete);
    }

    /**
     * 渡されたAccessPointリストをリスト表示させる。
     * @param accessPoints
     * @param currentId
     */
    public void setupAdapter(List<AccessPoint> accessPoints, String currentId) {
        // Builds the list first and then selects the entry whose id equals currentId.
        View v = findViewById(R.id.selectConnectionView);
        if ((v != null) && (v instanceof SelectConnectionView)) {
            SelectConnectionView selectConnectionView = (SelectConnectionView) v;
            selectConnectionView.createAdapter(accessPoints);
            selectConnectionView.selectConnect(currentId);
        }
    }

    public void setVisibleSaveUserAtInputAccount(boolean visible) {
        // Does nothing unless the account screen is the one shown.
        if (currentViewType == LoginViewType.INPUT_ACCOUNT) {
            View v = findViewById(currentViewType.getResId());
            if ((v != null) && (v instanceof InputAccountView)) {
                InputAccountView inputAccountView = (InputAccountView) v;
                inputAccountView.setVisibleSaveUserSW(visible);
            }
        }
    }

    public void setUserAccountAtInputAccount(String userName) {
        // Does nothing unless the account screen is the one shown.
        if (currentViewType == LoginViewType.INPUT_ACCOUNT) {
            View v = findViewById(currentViewType.getResId());
            if ((v != null) && (v instanceof InputAccountView)) {
                InputAccountView inputAccountView = (InputAccountView) v;
                inputAccountView.setUserName(userName);
            }
        }
    }

    public void setUserAccountEnabled(boolean enabled) {
        // Does nothing unless the account screen is the one shown.
        if (currentViewType == LoginViewType.INPUT_ACCOUNT) {
            View v = findViewById(currentViewType.getResId());
            if ((v != null) && (v instanceof InputAccountView)) {
                InputAccountView inputAccountView = (InputAccountView) v;
                inputAccountView.setUserNameEnabled(enabled);
            }
        }
    }

    /**
     * 画面を表示する。
     * @param type 画面の種類を指定
     */
    public void setVisible(LoginViewType type) {
        // Throws on a null type because getResId is called on it.
        setVisibleAt(type.getResId());
    }

    /**
     * 引数に渡されたConnect情報のエントリに自動接続させる。
     * @param ap
     */
    public void autoLogin(AccessPoint ap) {
        // Stores the access point as pending, fills the input screen with its name, server and
        // port, shows that screen and taps OK. The listener's next getAccessPoint then returns
        // this same object with the input values applied.
        if (ap != null) {
            View v = findViewById(LoginViewType.INPUT_CONNECT.getResId());
            if ((v != null) && (v instanceof InputConnectionView)) {
                pendingAccessPoint = ap;
                InputConnectionView inputView = (InputConnectionView) v;
                // Assumes ap has setting data, since getData() is dereferenced.
                inputView.setAutoLoginValues(ap.getName(), ap.getData().getServer(), ap.getData().getPort());
                setVisible(LoginViewType.INPUT_CONNECT);
                okButton.performClick();
            }
        }
    }

    public void updateAccessPointList(List<AccessPoint> list) {
        SSBLog.d();
        // Updates the list screen whether or not it is shown.
        View v = findViewById(LoginViewType.SELECT_CONNECT.getResId());
        if ((v != null) && (v instanceof SelectConnectionView)) {
            SelectConnectionView selectConnectionView = (SelectConnectionView) v;
            selectConnectionView.updateConnections(list);
        }
    }

    /**
     * Resets both input screens, resets the list only when asked, returns the lock screen to
     * passcode, and drops held credentials.
     */
    public void clearAll(boolean clearConnectList) {
        SSBLog.d();
        View v = findViewById(LoginViewType.INPUT_CONNECT.getResId());
        if ((v != null) && (v instanceof InputConnectionView)) {
            InputConnectionView inputConnectionView = (InputConnectionView) v;
            inputConnectionView.clearAll();
        }
        v = findViewById(LoginViewType.INPUT_ACCOUNT.getResId());
        if ((v != null) && (v instanceof InputAccountView)) {
            InputAccountView inputAccountView = (InputAccountView) v;
            inputAccountView.clearAll();
        }
        v = findViewById(LoginViewType.SELECT_CONNECT.getResId());
        if ((v != null) && (v instanceof SelectConnectionView)) {
            if (clearConnectList == true) {
                SelectConnectionView selectConnectionView = (SelectConnectionView) v;
                selectConnectionView.clearAll();
            }
        }
        v = findViewById(LoginViewType.SELECT_LOCK.getResId());
        if ((v != null) && (v instanceof SelectLockView)) {
            SelectLockView view = (SelectLockView) v;
            view.selectPassCode();
        }

        userAccount = null;
        password = null;
    }

    /**
     * Drops the held password and clears the password field of the shown list or account screen.
     */
    public void clearPassword() {
        SSBLog.d();
        password = null;
        if (currentViewType == LoginViewType.SELECT_CONNECT) {
            SelectConnectionView selectView = (SelectConnectionView) findViewById(currentViewType.getResId());
            if (selectView != null) {
                selectView.clearPassword();
            }
        } else if (currentViewType == LoginViewType.INPUT_ACCOUNT) {
            InputAccountView inputView = (InputAccountView) findViewById(currentViewType.getResId());
           if (inputView != null) {
                inputView.clearPassword();
            }
        }
    }

    /**
     * Moves the focus to the password field of the shown screen, if that screen has one.
     */
    public void requestFocus_password() {
        // A missing view fails both instanceof checks, so nothing gets focus.
        View v = findViewById(currentViewType.getResId());
        if (v instanceof InputAccountView) {
            ((InputAccountView) v).passwordEdit.requestFocus();
        } else if (v instanceof SelectConnectionView) {
            ((SelectConnectionView) v).passwordField.requestFocus();
        }
    }

    /**
     * Drops the access point left by autoLogin, so the next getAccessPoint does not use it.
     */
    public void clearAutoLoginAccessPoint() {
        pendingAccessPoint = null;
    }

    /**
     * A null title keeps the description text but still marks it as an error.
     */
    public void showErrorMessage(String text) {
        showError(null, text);
    }

    public void showErrorMessage(int resId) {
        showErrorMessage(getResources().getString(resId));
    }

    /**
     * Reverses hideSettingViews: it unlocks the screens, restores the screen's description and
     * shows the screen again.
     */
    public void showSettingViews() {
        setVisibleProgress(false);
        View view = findViewById(currentViewType.getResId());
        if (view != null) {
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            setDescription(params);
            view.setVisibility(VISIBLE);
        }
    }

    /**
     * Stores the credentials, locks the screens through setVisibleProgress, replaces the
     * description with the connecting message and hides the screen while keeping its space.
     */
    public void hideSettingViews(String name, String password) {
        userAccount = name;
        this.password = password;
        setVisibleProgress(true);
        setDescription(getResources().getString(R.string.msg_connecting));
        View view = findViewById(currentViewType.getResId());
        if (view != null) {
            view.setVisibility(INVISIBLE);
        }
    }

    /**
     * Only sub-screens that are LoginPercentRelativeLayout instances are locked; the base views
     * are skipped.
     */
    public final void lockAllViews() {
        int count = getLoginChildCount();
        for (int i = 0; i < count; i++) {
            View v = getLoginChild(i);
            if ((v != null) && (v instanceof LoginPercentRelativeLayout)) {
                ((LoginPercentRelativeLayout) v).lockView();
            }
        }
    }

    /**
     * The reverse of lockAllViews over the same set of children.
     */
    public final void unlockAllViews() {
        int count = getLoginChildCount();
        for (int i = 0; i < count; i++) {
            View v = getLoginChild(i);
            if ((v != null) && (v instanceof LoginPercentRelativeLayout)) {
                ((LoginPercentRelativeLayout) v).unlockView();
            }
        }
    }

    /**
     * The error flags must be cleared before setDescription, which skips while descriptionView is
     * in error state.
     */
    public void clearError() {
        loginIcon.setError(false);
        errorMessageTextView.setVisibility(INVISIBLE);
        errorMessageTextView.setError(false);
        errorMessageTextView.setText("");
        descriptionView.setError(false);
        View view = getVisibleChild();
        if (view != null) {
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            setDescription(params);
        }
        // The error text changed from VISIBLE to INVISIBLE, so the layout is requested again.
        requestLayout();
    }

    public void showError(int errorTitleId, int errorMsgId) {
        showError(getResources().getString(errorTitleId), getResources().getString(errorMsgId));
    }

    public void showError(String errorTitle, String errorMsg) {
        // The progress state is ended first, which also unlocks the screens and restores the
        // buttons.
        if (progressBar.getVisibility() == View.VISIBLE) {
            setVisibleProgress(false);
        }
        loginIcon.setError(true);
        descriptionView.setError(true);
        // A null title keeps the current description text but shows it in error state; a null
        // message leaves the message view hidden.
        if (errorTitle != null) {
            descriptionView.setText(errorTitle);
        }

        if (errorMsg != null) {
            errorMessageTextView.setError(true);
            errorMessageTextView.setText(errorMsg);
            errorMessageTextView.setVisibility(VISIBLE);
        }
    }

    public void defaultClientCertificate(String alias) {
        // A null alias does nothing, and otherwise the certificate screen preselects that alias.
        if(alias != null) {
            View v = findViewById(LoginViewType.SELECT_CERTIFICATE.getResId());
            if ((v != null) && (v instanceof SelectClientCertificateView)) {
                ((SelectClientCertificateView) v).defaultChoose(alias);
            }
        }
    }

    /**
     * Carries the view state across recreation. writeToParcel and the Parcel constructor must keep
     * the same order: cancel flag, button type name, OK flag, progress flag, screen name, access
     * point.
     */
    public static class SavedState extends BaseSavedState {
        public boolean cancelButtonVisible;
        public LoginPercentRelativeLayout.LoginButtonType loginButtonType;
        public boolean okButtonEnabled;
        public boolean progressVisible;
        public String viewTypeName;
        public AccessPoint accessPoint;

        public SavedState(Parcel in) {
            super(in);
            // Booleans go through writeValue, so they are read back as Boolean objects.
            cancelButtonVisible = (Boolean) in.readValue(getClass().getClassLoader());
            // The type is written with toString and read back with valueOf, so both rely on the
            // enum name.
            loginButtonType = LoginPercentRelativeLayout.LoginButtonType.valueOf(in.readString());
            okButtonEnabled = (Boolean) in.readValue(getClass().getClassLoader());
            progressVisible = (Boolean) in.readValue(getClass().getClassLoader());
            viewTypeName = in.readString();
            accessPoint = in.readParcelable(getClass().getClassLoader());
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public final LoginViewType getViewType() {
            // valueOf throws if the stored name matches no LoginViewType.
            return LoginViewType.valueOf(viewTypeName);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeValue(cancelButtonVisible);
            dest.writeString(loginButtonType.toString());
            dest.writeValue(okButtonEnabled);
            dest.writeValue(progressVisible);
            dest.writeString(viewTypeName);
            dest.writeParcelable(accessPoint, flags);
        }

        /**
         * Needed by Parcelable to rebuild SavedState through the Parcel constructor.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public LoginBaseView.SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public LoginBaseView.SavedState[] newArray(int size) {
                return new LoginBaseView.SavedState[size];
            }
        };
    }

    /**
     * Per-child attributes read from XML that setVisibleAt and onFinishInflate apply to the shared
     * frame.
     */
    public static class LayoutParams extends PercentRelativeLayout.LayoutParams {
        public boolean settingEnabled;
        public int textResId;
        public LoginPercentRelativeLayout.LoginButtonType buttonType;
        public String description;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // Attribute indexes: 0 is the description, 1 the setting-area flag (default false), 2
            // the OK text resource (default R.string.login) and 3 the button type (default 0).
            TypedArray array = c.obtainStyledAttributes(attrs, R.styleable.LoginPercentRelativeLayout);
            settingEnabled = array.getBoolean(1, false);
            textResId = array.getResourceId(2, R.string.login);
            buttonType = LoginPercentRelativeLayout.LoginButtonType.fromValue(array.getInt(3, 0));
            description = array.getString(0);
            array.recycle();
        }

        /**
         * The extra fields keep Java defaults here: false, 0 and null.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public String getDescription() {
            // Never returns null; a missing description gives "", which enables the icon on
            // phones.
            return description == null ? "" : description;
        }

    }
}
