/*
 * Clips viewToAnim to a right triangle anchored at one corner, with its two legs running along the
 * edges. Each leg grows to twice the matching view dimension as time goes from 0 to 1. subType
 * picks the corner, and transitionType 1 runs time backwards so the triangle shrinks.
 */
package com.artifex.sonui.editor.SlideShowConductorAnimations;

import android.graphics.Path;

import com.artifex.sonui.editor.SlideShowConductorView;

public class StripsFadeAnimation extends ShapeFadeAnimation
{
    public static final int SUBTYPE_FROM_TOP_LEFT   = 9;
    public static final int SUBTYPE_FROM_BOTTOM_RIGHT       = 6;
    public static final int SUBTYPE_FROM_TOP_RIGHT          = 3;
    public static final int SUBTYPE_FROM_BOTTOM_LEFT      = 12;

    public StripsFadeAnimation(int duration, boolean reverse, int transition_type, SlideShowConductorView sscv)
    {
        super(duration, reverse, transition_type, sscv);

        subType = SUBTYPE_FROM_TOP_RIGHT;
    }

    @Override
    public void doStep(float interpolatedTime)
    {
        Path path = new Path();

        if (transitionType == 1)
            interpolatedTime = 1-interpolatedTime;

        // Legs of 2 times the dimension times the time put the hypotenuse through the opposite
        // corner at time 1, so the whole view is covered only at the very end. At 0.5 on an 800 by
        // 600 view, the legs are 800 and 600 and the triangle covers half the view.
        switch (subType)
        {
        // This case anchors the triangle at (0,0). The following cases anchor it at the
        // bottom-left, bottom-right and top-right corners, in that order.
        case SUBTYPE_FROM_BOTTOM_RIGHT:
            path.moveTo(0, 0);
            path.lineTo(0, mHeight*2*interpolatedTime);
            path.lineTo(mWidth*2*interpolatedTime, 0);
            path.lineTo(0, 0);
            path.close();
            break;
        case SUBTYPE_FROM_TOP_RIGHT:
            path.moveTo(0, mHeight);
            path.lineTo(0, mHeight - mHeight*2*interpolatedTime);
            path.lineTo(mWidth*2*interpolatedTime, mHeight);
            path.lineTo(0, mHeight);
            path.close();
            break;
        case SUBTYPE_FROM_TOP_LEFT:
            path.moveTo(mWidth, mHeight);
            path.lineTo(mWidth, mHeight - mHeight*2*interpolatedTime);
            path.lineTo(mWidth - mWidth*2*interpolatedTime, mHeight);
            path.lineTo(mWidth, mHeight);
            path.close();
            break;
        case SUBTYPE_FROM_BOTTOM_LEFT:
            path.moveTo(mWidth, 0);
            path.lineTo(mWidth, mHeight*2*interpolatedTime);
            path.lineTo(mWidth - mWidth*2*interpolatedTime, 0);
            path.lineTo(mWidth, 0);
            path.close();
            break;
        }

        if (viewToAnim != null)
        {
            viewToAnim.setClipPath(path);
            viewToAnim.postInvalidate();
        }
    }
}
