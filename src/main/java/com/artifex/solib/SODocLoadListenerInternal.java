/*
 * Callbacks through which document loading reports the document, selection changes, layout
 * completion, errors and progress.
 */
package com.artifex.solib;

public interface SODocLoadListenerInternal
{
    void setDoc(SODoc doc);
    
    void onSelectionChanged(int startPage, int endPage);

    void onLayoutCompleted();

    void error(int code, int detail);

    void progress(int pagesLoaded, boolean completed);
}
