package jp.co.zensavia.common.ssg;

/**
 * Single sign-on settings for one target page: which input fields take the account and the
 * password, and how the form is sent (a button to click, or the form's submit). Elements are
 * written as "attribute@value", e.g. "id@username".
 */
public class SSOParams {
    /** Target URL compared exactly. */
    public static final int URL_COMP_EXACT = 0;
    /** Target URL compared as a prefix of the page URL. */
    public static final int URL_COMP_FORWARD = 1;

    private boolean enable = false;
    private String targetURL;
    private int urlCompType = URL_COMP_EXACT;
    private String accElements;
    private String pwdElements;
    private String btnTag;
    private String btnElements;
    private boolean formSubmit = false;
    /** milliseconds to wait after the page has loaded */
    private int waitTime = 1000;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getTargetURL() {
        return targetURL;
    }

    public void setTargetURL(String targetURL) {
        this.targetURL = targetURL;
    }

    public void setUrlCompType(int urlCompType) {
        this.urlCompType = urlCompType;
    }

    /**
     * @return true when SSO is enabled and the page URL is the target (or, with
     * URL_COMP_FORWARD, starts with it)
     */
    public boolean CompareTargetURL(String url) {
        if (!enable || url == null || targetURL == null || targetURL.isEmpty()) {
            return false;
        }
        if (urlCompType == URL_COMP_FORWARD) {
            return url.startsWith(targetURL);
        }
        return url.equals(targetURL);
    }

    /** @return {attribute, value} of the account field, null when not set */
    public String[] getAccElements() {
        return split(accElements);
    }

    public void setAccElements(String accElements) {
        this.accElements = accElements;
    }

    /** @return {attribute, value} of the password field, null when not set */
    public String[] getPwdElements() {
        return split(pwdElements);
    }

    public void setPwdElements(String pwdElements) {
        this.pwdElements = pwdElements;
    }

    public String getBtnTag() {
        return btnTag;
    }

    public void setBtnTag(String btnTag) {
        this.btnTag = btnTag;
    }

    /** @return {attribute, value} of the button to click, null when not set */
    public String[] getBtnElements() {
        return split(btnElements);
    }

    public void setBtnElements(String btnElements) {
        this.btnElements = btnElements;
    }

    /** true: the password field's form is submitted instead of clicking a button */
    public boolean getFormSubmit() {
        return formSubmit;
    }

    public void setFormSubmit(boolean formSubmit) {
        this.formSubmit = formSubmit;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    private static String[] split(String element) {
        if (element == null) {
            return null;
        }
        int at = element.indexOf('@');
        if (at < 0) {
            return null;
        }
        return new String[]{element.substring(0, at), element.substring(at + 1)};
    }
}
