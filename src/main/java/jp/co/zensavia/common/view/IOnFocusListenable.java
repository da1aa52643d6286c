package jp.co.zensavia.common.view;

/**
 * Listener that monitors if this window is focused or not.
 */
public interface IOnFocusListenable {
    /**
     * Callback for the activity window focus.
     * @param hasFocus true if this window has focus, false otherwise.
     */
    void onWindowFocusChanged(boolean hasFocus);
}
