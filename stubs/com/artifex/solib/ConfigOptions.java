/*
 * Plain stand-in for the commercial document SDK (com.artifex.solib / com.artifex.sonui.editor),
 * which no registry serves: only the members this project calls, no document rendering.
 */
package com.artifex.solib;

/**
 * Feature switches of the viewer. Every feature is enabled until its setter turns it off.
 */
public class ConfigOptions {
    private boolean mEditingEnabled = true;
    private boolean mSaveAsEnabled = true;
    private boolean mSaveAsPdfEnabled = true;
    private boolean mOpenInEnabled = true;
    private boolean mOpenPdfInEnabled = true;
    private boolean mShareEnabled = true;
    private boolean mExtClipboardInEnabled = true;
    private boolean mExtClipboardOutEnabled = true;
    private boolean mImageInsertEnabled = true;
    private boolean mPhotoInsertEnabled = true;
    private boolean mPrintingEnabled = true;
    private boolean mLaunchUrlEnabled = true;
    private boolean mDocAuthEntryEnabled = true;
    private boolean mTrackChangesFeatureEnabled = true;
    private boolean mUsePersistentFileState = true;

    public ConfigOptions() {
    }

    public void setEditingEnabled(boolean enabled) { mEditingEnabled = enabled; }

    public void setSaveAsEnabled(boolean enabled) { mSaveAsEnabled = enabled; }

    public void setSaveAsPdfEnabled(boolean enabled) { mSaveAsPdfEnabled = enabled; }

    public void setOpenInEnabled(boolean enabled) { mOpenInEnabled = enabled; }

    public void setOpenPdfInEnabled(boolean enabled) { mOpenPdfInEnabled = enabled; }

    public void setShareEnabled(boolean enabled) { mShareEnabled = enabled; }

    public void setExtClipboardInEnabled(boolean enabled) { mExtClipboardInEnabled = enabled; }

    public void setExtClipboardOutEnabled(boolean enabled) { mExtClipboardOutEnabled = enabled; }

    /** Whether text of the document may be copied out of the viewer. */
    public boolean isExtClipboardOutEnabled() { return mExtClipboardOutEnabled; }

    public void setImageInsertEnabled(boolean enabled) { mImageInsertEnabled = enabled; }

    public void setPhotoInsertEnabled(boolean enabled) { mPhotoInsertEnabled = enabled; }

    public void setPrintingEnabled(boolean enabled) { mPrintingEnabled = enabled; }

    public void setLaunchUrlEnabled(boolean enabled) { mLaunchUrlEnabled = enabled; }

    public void setDocAuthEntryEnabled(boolean enabled) { mDocAuthEntryEnabled = enabled; }

    public void setTrackChangesFeatureEnabled(boolean enabled) { mTrackChangesFeatureEnabled = enabled; }

    public void setUsePersistentFileState(boolean use) { mUsePersistentFileState = use; }
}
