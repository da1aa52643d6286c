/*
 * Lets the user pick a client certificate from the Android KeyChain and shows its alias, serial
 * number and expiry. Tapping the select button opens the system alias chooser, and the chosen
 * alias arrives in alias(). alias() starts a CertificateLoadTask on the thread pool so the
 * certificate chain is read off the UI thread. Its onPostExecute copies the subject CN, serial
 * number and notAfter into this view's fields, or clears the alias when nothing loaded, and
 * updateViews then redraws and reports completion. The alias and certificate fields survive
 * recreation through SavedState and are wiped whenever the view is hidden.
 */
package jp.co.zensavia.common.view.login;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.securebrowserpro.R;

public class SelectClientCertificateView extends LoginPercentRelativeLayout implements 
    View.OnClickListener, KeyChainAliasCallback {

    /**
     * Callback for the request button, set with setOnRequestCertificate; while it is null, taps on
     * that button do nothing.
     */
    public interface RequestCertificateListener {
        void onRequestCertificate();
    }

    public Button selectButton;
    public TextView serialView;
    public TextView expireDateView;
    public Button requestButton;

    // Data
    public String alias;
    /**
     * These fields hold the last loaded certificate; updateViews shows serial and expiry only
     * while alias is non-null, so values left over after a failed load stay hidden.
     */
    public String cn;
    public BigInteger serialNumber;
    public Date notAfter;

    public RequestCertificateListener requestListener = null;
 
    public SelectClientCertificateView(Context context) {
        super(context);
        initViews(context);
    }

    public SelectClientCertificateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SelectClientCertificateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflates the layout into this view and wires both buttons to onClick; the label text3 is
     * optional and gets the expiry caption plus " :" only when the layout has it.
     */
    public final void initViews(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.certificate_view, this, true);
        setId(R.id.certificateView);

        selectButton = findViewById(R.id.selectCertificateButton);
        selectButton.setOnClickListener(this);
        selectButton.setFocusable(true);

        serialView = findViewById(R.id.serial);

        TextView previousText = findViewById(R.id.text3);
        if(null != previousText) {
            previousText.setText(R.string.expireDate);
            previousText.append(" :");
        }
        expireDateView = findViewById(R.id.expireDate);

        requestButton = findViewById(R.id.requestCertificateButton);
        requestButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.selectCertificateButton:
                // The view's Context must be an Activity or this cast throws ClassCastException;
                // the choice comes back later through alias().
                KeyChain.choosePrivateKeyAlias((Activity)getContext(), this, 
                    // List of acceptable key types.  null for any
                    new String[]{}, 
                    // issuers: List of acceptable CA issuer subject names, or null if it does not matter
                    null,
                    // host name of server requesting the certificate, or null if unknown.
                    null,
                    // port number of server requesting the certificate, or -1 if unknown.
                    -1,
                    // alias to preselect, if available;  null otherwise.
                    null);
                    
                break;
            case R.id.requestCertificateButton:
                if(null != requestListener) {
                    requestListener.onRequestCertificate();
                }
                break;
        }
    }

    @Override
    public void alias(String aliased) {
        // Receives the alias picked in the KeyChain dialog, or null when the user denies access.
        SSBLog.t(aliased);
        
        alias = aliased;

        // call via AsyncTask, because GUI Thread will be blocked 
        CertificateLoadTask task = new CertificateLoadTask(this.getContext(), alias);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Its alias, cn, serialNumber and notAfter shadow the outer view's fields, so doInBackground
     * writes only to the task and the view's fields change only in onPostExecute on the UI thread.
     */
    public class CertificateLoadTask extends AsyncTask<Void, Void, Boolean> {

        public final Context context;
        public final String alias;

        public String cn = null;
        public BigInteger serialNumber = null;
        public Date notAfter = null;

        public CertificateLoadTask(Context context, String alias) {
            this.context = context;
            this.alias = alias;
        }

        @Override
        public Boolean doInBackground(final Void... empty) {
            // Returns true only when a chain was obtained; a null or empty alias, a
            // KeyChainException or an interruption all give false.
            Boolean result = false;

            if (alias != null && !alias.isEmpty()) {

                X509Certificate[] certificateChain = null;
                try {
                    certificateChain = KeyChain.getCertificateChain(context, alias);
                } catch (KeyChainException | InterruptedException e) {
                    e.printStackTrace();
                }

                if (certificateChain != null) {
                    X509Certificate cert = certificateChain[0];
                    // Example: the name "CN=user01,O=Org" splits into "CN=user01" and "O=Org", and
                    // the first part splits into "CN" and "user01", so cn becomes "user01". With
                    // no CN part, cn stays null but the load still counts as successful.
                    String[] splitedCN = cert.getSubjectX500Principal().getName().split(",");
                    
                    for (String cnPart : splitedCN) {
                        String[] nameValue = cnPart.split("=");
                        if (nameValue.length >= 2) {
                            if (nameValue[0].equalsIgnoreCase("CN")) {
                                cn = nameValue[1];
                                break;
                            }
                        }
                    }
                    serialNumber = cert.getSerialNumber();
                    notAfter = cert.getNotAfter();
                    result = true;
                }
            }
            return result;
        }

        @Override
        public void onPostExecute(Boolean loaded) {
            if (loaded) {
                // These unqualified names are the task's own fields, handed to the view's setters.
                setCN(cn);
                setSerialNumber(serialNumber);
                setNotAfter(notAfter);
            } else {
                // Only the alias is cleared; old cn, serial and date stay in the fields, and
                // updateViews blanks them because alias is null.
                setAlias(null);
            }
            refreshViews();
        }
    }

    private void setCN(String commonName) {
        cn = commonName;
    }
    
    private void setSerialNumber(BigInteger serialNum) {
        serialNumber = serialNum;
    }

    private void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    private void setAlias(String alias) {
        this.alias = alias;
    }

    private void refreshViews() {
        updateViews();
    }

    /**
     * With a null alias all three texts are empty. The expiry uses the pattern yyyy/MM/dd HH:mm:ss
     * in the default locale, and the completion listener hears true only when an alias is set and
     * isLocked() is false.
     */
    public final void updateViews() {
        selectButton.setText((alias != null) ? alias : "");
        serialView.setText(
            ((alias != null) && (serialNumber != null)) ? SSBUtils.getCertSerialString(serialNumber) : "");
        expireDateView.setText(((alias != null) && (notAfter != null)) ?
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(notAfter) : "");

        if (mSettingCompletionListener != null) {
            mSettingCompletionListener.settingCompletion((alias != null) && !isLocked());
        }
    }

    public String getAlias() {
        return alias;
    }

    public String getCN() {
        return cn;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The state must be the SavedState built by onSaveInstanceState or the cast fails; the
        // views are redrawn from the saved fields without reading the KeyChain again.
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());

        alias = savedState.alias;
        cn = savedState.cn;
        serialNumber = savedState.serialNumber;
        notAfter = savedState.notAfter;
        updateViews();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState saveState = new SavedState(superState);

        saveState.alias = alias;
        saveState.cn = cn;
        saveState.serialNumber = serialNumber;
        saveState.notAfter = notAfter;
        return saveState;
    }

    @Override
    public void setEnabled_allViews(boolean enabled) {
        selectButton.setEnabled(enabled);
        requestButton.setEnabled(enabled);
    }

    public void setOnRequestCertificate(RequestCertificateListener requestListener) {
        this.requestListener = requestListener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding, whether INVISIBLE or GONE, discards the choice and its certificate data, so
        // showing the view again starts empty; the completion listener is not told here.
        if (visibility != VISIBLE) {
            selectButton.setText("");
            serialView.setText("");
            expireDateView.setText("");
            alias = null;
            cn = null;
            serialNumber = null;
            notAfter = null;
        }
    }

    /**
     * Puts keyAlias on the button and simulates a tap so the chooser opens; the fields change only
     * once alias() runs.
     */
    public void defaultChoose(String keyAlias) {
        selectButton.setText(keyAlias);
        selectButton.performClick();
    }

    /**
     * writeToParcel and the Parcel constructor must keep the same order: alias, cn, serial,
     * expiry. writeValue and readValue carry the BigInteger and Date, null included.
     */
    public static class SavedState extends BaseSavedState {

        public String alias;
        public String cn;
        public BigInteger serialNumber;
        public Date notAfter;

        public SavedState(Parcel source) {
            super(source);

            alias = source.readString();
            cn = source.readString();
            serialNumber = (BigInteger)source.readValue(BigInteger.class.getClassLoader());
            notAfter = (Date)source.readValue(Date.class.getClassLoader());
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(alias);
            dest.writeString(cn);
            dest.writeValue(serialNumber);
            dest.writeValue(notAfter);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
