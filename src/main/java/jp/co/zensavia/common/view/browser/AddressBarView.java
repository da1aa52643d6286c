/*
 * Builds a browser address bar from an inflated layout with an icon, a URL field, a reload/stop
 * toggle and a clear button, and listens to its own children for clicks, text edits, focus and
 * editor actions. Text edits pass through the TextWatcher callbacks, which drop the SSL state once
 * the text differs from the last styled URL, choose a search or URL icon and strip line breaks.
 * Pressing GO on search-like text replaces it with the saved search engine prefix plus the encoded
 * words. SSL errors are stored per host, and setSslState uses them to colour or strike out the
 * "https" prefix. Read-only mode is kept across state restore through SavedState.
 */
package jp.co.zensavia.common.view.browser;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.http.SslError;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.view.CheckableImageButton;
import jp.co.zensavia.securebrowserpro.R;

public class AddressBarView extends RelativeLayout implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {
    /**
     * Fired when the icon is tapped; the error comes from sslErrors for the field's current host,
     * so it is null when none was stored.
     */
    public interface OnHttpsTouchListener {
        void onHttpsTouch(SSLState sslState, SslError sslError);
    }

    /**
     * isLoad is the button's checked state after the toggle; showLoadStop sets it checked and
     * showReload clears it.
     */
    public interface OnReloadClickListener {
        void onReloadClick(boolean isLoad);
    }

    public Map<String, SslError> sslErrors = new HashMap<>();

    public OnHttpsTouchListener httpsTouchListener;
    public OnReloadClickListener reloadClickListener;

    public ImageView iconView;
    public EditText urlField;
    public CheckableImageButton reloadButton;
    public ImageButton clearButton;

    public int sslValidColor;
    public int sslInvalidColor;

    /**
     * sslUrl holds the field text last styled as VALID or INVALID; onTextChanged compares the
     * field against it to decide whether the state still applies.
     */
    public SSLState sslState = SSLState.NONE;
    public String sslUrl = null;
    // "https"の文字数
    public static final int HTTPS_SCHEME_LENGTH = "https".length();
    public boolean readOnly = false;

    /**
     * Every constructor calls init after the superclass, so the child views exist before any
     * public method runs.
     */
    public AddressBarView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public AddressBarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AddressBarView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AddressBarView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        SSBLog.d();

        // Inflation must come before the findViewById calls, which would otherwise return null.
        inflate(context, R.layout.addressbar, this);
        iconView = findViewById(R.id.addressBar_icon);
        iconView.setOnClickListener(this);
        urlField = findViewById(R.id.addressBar_url);
        urlField.addTextChangedListener(this);
        urlField.setOnFocusChangeListener(this);
        urlField.setOnEditorActionListener(this);
        urlField.setOnClickListener(this);
        reloadButton = findViewById(R.id.addressBar_reload);
        reloadButton.setOnClickListener(this);
        clearButton = findViewById(R.id.addressBar_clear);
        clearButton.setOnClickListener(this);

        // From API 23 the theme-aware Resources.getColor is used with a null theme; older versions
        // go through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sslValidColor = getResources().getColor(jp.co.zensavia.quickaction.lib.R.color.lightBlue, null);
            sslInvalidColor = getResources().getColor(jp.co.zensavia.quickaction.lib.R.color.gray_bb, null);
        } else {
            sslValidColor = ContextCompat.getColor(context, jp.co.zensavia.quickaction.lib.R.color.lightBlue);
            sslInvalidColor = ContextCompat.getColor(context, jp.co.zensavia.quickaction.lib.R.color.gray_bb);
        }

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AddressBarView);
            if (null != ta) {
                // Reads the first attribute of the styleable as a pixel size; the default 0 fails
                // the positive check, so the layout's own text size stays.
                int textsize = ta.getDimensionPixelSize(0, 0);
                if (0 < textsize) {
                    urlField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
                }
                ta.recycle();
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Applied once the view has been inflated from XML, after the children added in init.
        setBackgroundResource(R.drawable.addressbar_bg);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State not written by this class goes to the superclass unchanged.
        if (!(state instanceof AddressBarView.SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        AddressBarView.SavedState savedState = (AddressBarView.SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Only readOnly is restored; setReadOnly returns early when the value is already the same.
        setReadOnly(savedState.readOnly);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.readOnly = readOnly;

        return ss;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())  {
            case R.id.addressBar_icon:
                if (httpsTouchListener != null) {
                    // The host is read from the field at tap time, so the error shown belongs to
                    // whatever URL the field now holds.
                    httpsTouchListener.onHttpsTouch(sslState, sslErrors.get(getHostOnly()));
                }
                break;
            case R.id.addressBar_clear:
                // The check skips clearing when the button is hidden because the field lacks focus
                // or text.
                if (clearButton.getVisibility() == View.VISIBLE) {
                    urlField.setText("");
                }
                break;
            case R.id.addressBar_reload:
                // Toggling first means the listener receives the new checked state, not the old
                // one.
                reloadButton.toggle();
                if (reloadClickListener != null) {
                    reloadClickListener.onReloadClick(reloadButton.isChecked());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // 何もしない
    }

    /**
     * Runs for programmatic setText too, including the one in setSslState; since that method sets
     * sslUrl before setText, the text then matches and the state is not reset.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String tempUrl = "";
        if (urlField.getText() != null) {
            tempUrl = urlField.getText().toString();
        }
        if (sslState != SSLState.NONE && !tempUrl.equals(sslUrl)) {
            setSslState(SSLState.NONE);
        }

        // Refreshes the clear and reload buttons because their visibility depends on whether the
        // field is empty.
        setReloadButtonVisible(urlField.isFocused());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The search icon always wins; the URL icon is set only while no SSL icon is shown.
        if (looksLikeSearch(s.toString())) {
            setIcon(R.mipmap.search);
        } else if (sslState == SSLState.NONE) {
            setIcon(R.mipmap.url);
        }
        if (s.length() > 0) {
            Pattern pattern = Pattern.compile("\r\n|\r|\n");
            Matcher matcher = pattern.matcher(s.toString());
            // setText re-enters this watcher, but the second pass finds no break and stops; for
            // example "abc\ndef" becomes "abcdef".
            if (matcher.find()) {
                String replace = s.toString().replaceAll("\r\n|\r|\n", "");
                urlField.setText(replace);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.addressBar_url) {
            setReloadButtonVisible(hasFocus);
            // Losing focus also hides the soft keyboard for the field's window.
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != imm) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Acts only on IME_ACTION_GO with non-blank, search-like text, and returns false so the event
     * is not consumed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            String text = v.getText().toString();
            if (text.trim().length() > 0) {
                if (isSearchString()) {
                    // Full-width spaces become ASCII spaces so the split below separates those
                    // words too.
                    text = text.replace("　", " ");
                    if (text.startsWith("?")) {
                        text = text.substring(1);
                    }
                    // Consecutive spaces give empty pieces, which are skipped; "+" is written only
                    // between non-empty words.
                    String[] words = text.split(" ");
                    CommonSharedPreferences pref = new CommonSharedPreferences(getContext());
                    StringBuilder builder = new StringBuilder(pref.getSearchEngine());

                    boolean addedSpace = false;

                    for (String word : words) {
                        if (!word.isEmpty()) {
                            if (addedSpace) {
                                builder.append("+");
                            }
                            addedSpace = true;
                            try {
                                // URLEncoder leaves "*" and "-" as they are and turns spaces into
                                // "+", so those are rewritten; a literal "+" is already "%2B".
                                // Example: "?foo bar" becomes the engine prefix followed by
                                // "foo+bar".
                                word = URLEncoder.encode(word, "UTF-8");
                                word = word.replace("*", "%2a");
                                word = word.replace("-", "%2d");
                                word = word.replace("+", "%20");
                            } catch (UnsupportedEncodingException e) {
                                SSBLog.d(e);
                            }
                            builder.append(word);
                        }
                    }

                    v.setText(builder);
                }
            }
        }
        return false;
    }

    /**
     * Goes through the TextWatcher, so a new URL clears any SSL styling.
     */
    public void setText(String text) {
        urlField.setText(text);
    }

    public String getText() {
        if (urlField.getText() == null) {
            return "";
        }
        return urlField.getText().toString();
    }

    public String getHostOnly() {
        return extractHost(urlField.getText() == null ? null : urlField.getText().toString());
    }

    /**
     * Reports the URL field's focus, not the layout's own, and counts it only while the field is
     * visible.
     */
    @Override
    public boolean isFocused() {
        return (urlField.getVisibility() == VISIBLE && urlField.isFocused());
    }

    public void setOnReloadClickListener(OnReloadClickListener listener) {
        this.reloadClickListener = listener;
    }

    public void setOnHttpTouchListener(OnHttpsTouchListener listener) {
        this.httpsTouchListener = listener;
    }

    public void setCursorVisible(boolean visible) {
        urlField.setCursorVisible(visible);
    }

    /**
     * Returns early when nothing changes, so the hint and input type are rewritten only on a real
     * change.
     */
    public void setReadOnly(boolean isReadOnly) {
        if (readOnly == isReadOnly) {
             return; // 変化なし
        }
        urlField.setFocusable(!isReadOnly);
        urlField.setFocusableInTouchMode(!isReadOnly);
        // TYPE_NULL stops the soft keyboard; editable mode uses the URI text variation.
        urlField.setInputType(isReadOnly ? InputType.TYPE_NULL : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI));
        if (isReadOnly) {
            urlField.setHint("");
        } else {
            urlField.setHint(R.string.inputSearchOrAddress);
        }

        readOnly = isReadOnly;
    }

    /**
     * Uses the host of the current field text.
     */
    public boolean setSSLError(SslError error) {
        return setSSLError(error, null);
    }

    /**
     * Returns true only when the host had no error yet; a later error for the same host is
     * dropped. A null url falls back to the field's host.
     */
    public boolean setSSLError(SslError error, String url) {
        String hostOnly;

        if (url != null) {
            hostOnly = extractHost(url);
        } else {
            hostOnly = getHostOnly();
        }

        if (!sslErrors.containsKey(hostOnly)) {
            sslErrors.put(hostOnly, error);
            return true;
        }

        return false;
    }

    public SSLState getSslState() {
        return sslState;
    }

    public boolean isContainsSslErrorUrl(String url) {
        return sslErrors.containsKey(extractHost(url));
    }

    public boolean isContainsSslError() {
        return sslErrors.containsKey(getHostOnly());
    }

    /**
     * Returns NONE unless the field starts with "https" and differs from finishedUrl; otherwise it
     * is INVALID if an error is stored for the chosen host and VALID if not. The result is applied
     * before it is returned.
     */
    public SSLState setSslState(String finishedUrl) {
        SSLState state = SSLState.NONE;

        String tempUrl = null;
        if (urlField.getText() != null) {
            tempUrl = urlField.getText().toString();
        }

        if (tempUrl != null && tempUrl.startsWith("https") && !tempUrl.equals(finishedUrl)) {
            // finishedUrl == null のときは現在表示中のURLに対してエラー有無を状態として設定する
            if (finishedUrl == null) {
                if (isContainsSslError()) {
                    state = SSLState.INVALID;
                } else {
                    state = SSLState.VALID;
                }
            } else {
                // 引数のfinishedUrlに対してのみエラー有無を状態として設定する
                if (isContainsSslErrorUrl(finishedUrl)) {
                    state = SSLState.INVALID;
                } else {
                    state = SSLState.VALID;
                }
            }
        }

        setSslState(state);
        return state;
    }

    /**
     * Each state picks an icon and restyles the first five characters; redraw stays true only
     * where the view changed.
     */
    public void setSslState(SSLState state) {
        SSBLog.d(state.toString());

        sslState = state;
        String text = "";
        if (urlField.getText() != null) {
            text = urlField.getText().toString();
        }
        SpannableString ss = new SpannableString(text);
        boolean redraw = true;
        switch (state) {
            case NONE:
                if (isSearchString()) {
                    setIcon(R.mipmap.search);
                } else {
                    setIcon(R.mipmap.url);
                }
                // Removes only the foreground colour spans over the scheme, leaving the plain text
                // in place.
                for (ForegroundColorSpan span : urlField.getText().getSpans(0, HTTPS_SCHEME_LENGTH, ForegroundColorSpan.class)) {
                    urlField.getText().removeSpan(span);
                }
                break;
            case INVALID:
                // Text without the "https" prefix keeps its current icon and styling.
                if (!text.startsWith("https")) {
                    redraw = false;
                    break;
                }
                setIcon(R.mipmap.https_gray_cross);
                if (text.length() < HTTPS_SCHEME_LENGTH) {
                    redraw = false;
                    break;
                }
                // The SpannableString is built from plain text, so any earlier spans are replaced
                // by the grey colour and strikethrough.
                ss.setSpan(new ForegroundColorSpan(sslInvalidColor), 0, HTTPS_SCHEME_LENGTH, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StrikethroughSpan(), 0, HTTPS_SCHEME_LENGTH, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Set before setText so the onTextChanged it triggers sees matching text and keeps
                // this state.
                sslUrl = text;

                urlField.setText(ss, TextView.BufferType.SPANNABLE);
                break;
            case VALID:
                if (!text.startsWith("https")) {
                    redraw = false;
                    break;
                }
                setIcon(R.mipmap.https_psdlock);

                if (text.length() < HTTPS_SCHEME_LENGTH) {
                    redraw = false;
                    break;
                }
                // Same flow as INVALID but with the lock icon, the valid colour and no
                // strikethrough.
                ss.setSpan(new ForegroundColorSpan(sslValidColor), 0, HTTPS_SCHEME_LENGTH, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sslUrl = text;

                urlField.setText(ss, TextView.BufferType.SPANNABLE);
                break;
            default:
                redraw = false;
                break;
        }
        if (redraw) {
            invalidate();
        }
    }

    /**
     * An empty field counts as a search.
     */
    public boolean isSearchString() {
        return (urlField.getText() == null
                || urlField.getText().length() == 0
                || looksLikeSearch(urlField.getText().toString()));
    }

    /**
     * Expects a non-null string. A leading "?" forces a search; text matching http or https with
     * an IPv4 or domain host, optional port and path is a URL.
     */
    public final boolean looksLikeSearch(String url) {

        if (url.startsWith("?")) {
            return true;
        }

        // http/httpsのURL形式であれば検索文字列ではない
        String regStr = "^(https?://)(((([1-9]?[0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5]).){3}([1-9]?[0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])(:[0-9]{1,5})?(/([^\\s]?|\\?.*)+)?)|([^\\.:/\\s]+(\\.[^\\.:/\\s\\?]+)*(:\\d{1,5})?(/([^\\s]?|\\?.*)+)?))$";
        if (!Pattern.matches(regStr, url)) {
            // '://'を指定、文字列に'.'を含まないときは検索文字列判定
            if (url.contains("://") || !url.contains(".")) {
                return true;
            }
            // IPアドレス形式またはドメイン形式であれば検索文字列ではない
            String ip = "((([1-9]?[0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5]).){3}([1-9]?[0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])(:[0-9]{1,5})?(/([^\\s]?|\\?.*)+)?)";
            String domain = "([^\\.:/\\s]+(\\.[^\\.:/\\s\\?]+)*(:\\d{1,5})?(/([^\\s]?|\\?.*)+)?)";
            regStr = ip + "|" + domain;
            // A bare IP or domain like "example.com/a" is a URL; "hello world." fails because the
            // domain part allows no whitespace.
            if (Pattern.matches(regStr, url)) {
                return false;
            }
            return true;
        }

        return false;
    }

    private void setIcon(int imageId) {
        // In read-only mode the search icon is hidden instead of shown.
        if (readOnly && imageId == R.mipmap.search) {
            iconView.setVisibility(GONE);
        } else {
            if (iconView.getVisibility() != VISIBLE) {
                iconView.setVisibility(VISIBLE);
            }
            iconView.setImageResource(imageId);
        }
    }

    private void setReloadButtonVisible(boolean focused) {
        boolean hasText = (urlField.getText() != null && urlField.getText().toString().length() > 0);
        // While focused the clear button appears only with text, and reload turns INVISIBLE so it
        // keeps its space; unfocused shows reload and removes clear.
        clearButton.setVisibility(focused && hasText ? VISIBLE : GONE);
        reloadButton.setVisibility(focused ? INVISIBLE : VISIBLE);
    }

    /**
     * Unchecks the toggle only when needed, so the reload listener is not involved.
     */
    public void showReload() {
        if (reloadButton.isChecked()) {
            reloadButton.toggle();
        }
    }

    public void showLoadStop() {
        if (!reloadButton.isChecked()) {
            reloadButton.toggle();
        }
    }

    public final String extractHost(String url) {
        if (url == null) {
            return "";
        }

        String result = url;
        int pos = -1;
        if (result.startsWith("http://")) {
            pos = 7;
        } else if (result.startsWith("https://")) {
            pos = 8;
        }

        if (pos > -1) {
            int slash = result.indexOf('/', pos);
            if (slash > -1) {
                result = result.substring(pos, slash);
            } else {
                result = result.substring(pos);
            }
        }
        return result;
    }

    /**
     * Carries readOnly; writeToParcel and the Parcel constructor must write and read it in the
     * same order after the superclass state.
     */
    public static class SavedState extends BaseSavedState {
        public boolean readOnly;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            this.readOnly = (boolean) in.readValue(Boolean.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(readOnly);
        }


        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public enum SSLState {
        NONE, VALID, INVALID
    }
}
