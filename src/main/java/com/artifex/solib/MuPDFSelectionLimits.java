/*
 * Represents a selection as one integer rectangle, with the start at its top-left corner and the
 * end at its bottom-right. The selection reports a start and end only while active and holding a
 * box, and it never reports itself as a caret.
 */
package com.artifex.solib;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class MuPDFSelectionLimits extends SOSelectionLimits
{
    private Rect mBox = null;
    private boolean mActive;

    public void combineWith(com.artifex.solib.SOSelectionLimits limits)
    {
    }

    public void finalize() throws Throwable
    {
    }

    public RectF getBox()
    {
        return new RectF(mBox.left, mBox.top, mBox.right, mBox.bottom);
    }

    public PointF getEnd()
    {
        return new PointF(mBox.right, mBox.bottom);
    }

    public boolean getHasSelectionEnd()
    {
        return mActive && mBox != null;
    }

    public boolean getHasSelectionStart()
    {
        return mActive && mBox != null;
    }

    public boolean getIsActive()
    {
        return mActive;
    }

    public boolean getIsCaret()
    {
        return false;
    }

    public PointF getStart()
    {
        return new PointF(mBox.left, mBox.top);
    }

    public MuPDFSelectionLimits(Rect box, boolean active)
    {
        // Copies the caller's rectangle, so later changes to it leave this selection unchanged.
        mBox = new Rect(box);
        mActive = active;
    }

    public MuPDFSelectionLimits(PointF start, PointF end, boolean active)
    {
        // The casts truncate toward zero, so a start at (10.7, 3.2) is stored as (10, 3).
        mBox = new Rect((int)start.x, (int)start.y, (int)end.x, (int)end.y);
        mActive = active;
    }
}
