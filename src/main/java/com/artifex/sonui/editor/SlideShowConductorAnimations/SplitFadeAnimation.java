/*
 * Clips viewToAnim to one central band, or to two outer bands, whose width or height changes
 * linearly with time; subType picks which. When transitionType is 0, a full-view counter-clockwise
 * rectangle is added first so the clockwise bands become holes.
 */
package com.artifex.sonui.editor.SlideShowConductorAnimations;

import android.graphics.Path;

import com.artifex.sonui.editor.SlideShowConductorView;

public class SplitFadeAnimation extends ShapeFadeAnimation
{
    public static final int SUBTYPE_VERTICAL_IN    = 21;
    public static final int SUBTYPE_VERTICAL_OUT   = 37;
    public static final int SUBTYPE_HORIZONTAL_IN  = 26;
    public static final int SUBTYPE_HORIZONTAL_OUT = 42;

    public SplitFadeAnimation(int duration, boolean reverse, int transition_type, SlideShowConductorView sscv)
    {
        super(duration, reverse, transition_type, sscv);

        subType = SUBTYPE_VERTICAL_IN;
    }

    @Override
    public void doStep(float interpolatedTime)
    {
        Path path = new Path();

        if (transitionType == 0)
        {
            path.addRect(0, 0, mWidth, mHeight, Path.Direction.CCW);
        }

        // The change is the full dimension scaled by time and then halved for each side. With
        // mWidth 800 at 0.5, nChangeX is 400, so the VERTICAL_IN band spans 200 to 600 and the
        // VERTICAL_OUT bands span 0 to 200 and 600 to 800.
        int nMiddleY = mHeight/2;
        int nChangeY = (int)(mHeight * interpolatedTime);
        int nMiddleX = mWidth/2;
        int nChangeX = (int)(mWidth * interpolatedTime);

        // A subType outside the four constants adds no band, which leaves only the optional full
        // rectangle.
        switch (subType)
        {
        case SUBTYPE_VERTICAL_IN:
            path.addRect(nChangeX/2, 0, mWidth-(nChangeX/2), mHeight, Path.Direction.CW);
            break;
        case SUBTYPE_VERTICAL_OUT:
            path.addRect(0, 0, nMiddleX - (nChangeX/2), mHeight, Path.Direction.CW);
            path.addRect(nMiddleX + (nChangeX/2), 0, mWidth, mHeight, Path.Direction.CW);
            break;
        case SUBTYPE_HORIZONTAL_IN:
            path.addRect(0, nChangeY/2, mWidth, mHeight-(nChangeY/2), Path.Direction.CW);
            break;
        case SUBTYPE_HORIZONTAL_OUT:
            path.addRect(0, 0, mWidth, nMiddleY - (nChangeY/2), Path.Direction.CW);
            path.addRect(0, nMiddleY + (nChangeY/2), mWidth, mHeight, Path.Direction.CW);
            break;
        }

        if (viewToAnim != null)
        {
            viewToAnim.setClipPath(path);
            viewToAnim.postInvalidate();
        }
    }
}
