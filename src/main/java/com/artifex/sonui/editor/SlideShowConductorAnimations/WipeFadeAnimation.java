/*
 * Clips viewToAnim to a rectangle that grows in from the edge chosen by subType until it covers
 * the view at time 1. When transitionType is 1, a full-view counter-clockwise rectangle is added
 * first, so the rectangle becomes a growing hole instead.
 */
package com.artifex.sonui.editor.SlideShowConductorAnimations;

import android.graphics.Path;

import com.artifex.sonui.editor.SlideShowConductorView;

public class WipeFadeAnimation extends ShapeFadeAnimation
{
    public static final int SUBTYPE_FROM_BOTTOM     = 4;
    public static final int SUBTYPE_FROM_RIGHT      = 2;
    public static final int SUBTYPE_FROM_TOP        = 1;
    public static final int SUBTYPE_FROM_LEFT       = 8;

    public WipeFadeAnimation(int duration, boolean reverse, int transition_type, SlideShowConductorView sscv)
    {
        super(duration, reverse, transition_type, sscv);

        subType = SUBTYPE_FROM_TOP;
    }

    @Override
    public void doStep(float interpolatedTime)
    {
        // Both values are truncated to whole pixels. With mHeight 600 at time 0.3, changeHeight is
        // 180, and SUBTYPE_FROM_BOTTOM covers 420 to 600.
        int changeHeight = (int)(mHeight * interpolatedTime);
        int changeWidth = (int)(mWidth * interpolatedTime);

        Path path = new Path();

        if (transitionType == 1)
        {
            path.addRect(0, 0, mWidth, mHeight, Path.Direction.CCW);
        }

        switch (subType)
        {
        case SUBTYPE_FROM_TOP:
            path.addRect(0, 0, mWidth, changeHeight, Path.Direction.CW);
            break;
        case SUBTYPE_FROM_BOTTOM:
            path.addRect(0, mHeight-changeHeight, mWidth, mHeight, Path.Direction.CW);
            break;
        case SUBTYPE_FROM_LEFT:
            path.addRect(0, 0, changeWidth, mHeight, Path.Direction.CW);
            break;
        case SUBTYPE_FROM_RIGHT:
            path.addRect(mWidth-changeWidth, 0, mWidth, mHeight, Path.Direction.CW);
            break;
        }

        if (viewToAnim != null)
        {
            viewToAnim.setClipPath(path);
            viewToAnim.postInvalidate();
        }
    }
}
