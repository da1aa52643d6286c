/*
 * Plain-text clipboard access: initialise the handler with an Activity, then read or write text
 * and register a change listener.
 */
package com.artifex.solib;

import android.app.Activity;

public interface SOClipboardHandler
{
    boolean clipboardHasPlaintext();
    String getPlainTextFromClipoard();
    void initClipboardHandler(Activity activity);
    void putPlainTextToClipboard(String plainText);
    void registerListener(OnClipboardChanged callBack);

    public static interface OnClipboardChanged
    {
        public void clipboardChanged();
    }
}
