/*
 * Clips viewToAnim to a plus shape whose two bands grow out from the centre. A new path is built
 * on every doStep call, which ShapeFadeAnimation makes once per animation frame.
 */
package com.artifex.sonui.editor.SlideShowConductorAnimations;

import android.graphics.Path;

import com.artifex.sonui.editor.SlideShowConductorView;

public class PlusFadeAnimation extends ShapeFadeAnimation
{
    public static final int SUBTYPE_IN  = 16;
    public static final int SUBTYPE_OUT = 32;

    public PlusFadeAnimation(int duration, boolean reverse, int transition_type, SlideShowConductorView sscv)
    {
        super(duration, reverse, transition_type, sscv);

        subType = SUBTYPE_IN;
    }

    @Override
    public void doStep(float interpolatedTime)
    {
        // SUBTYPE_IN runs time backwards so the bands shrink. For example, 0.25 becomes 0.75, and
        // with mHeight 600 the horizontal band then spans 75 to 525.
        if (subType == SUBTYPE_IN)
            interpolatedTime = 1-interpolatedTime;

        Path path = new Path();
        // The counter-clockwise full rectangle cancels the winding of the clockwise bands, which
        // turns the bands into holes. The counter-clockwise centre square added after them keeps
        // the spot where the two bands overlap a hole as well.
        if ((transitionType == 1 && subType == SUBTYPE_OUT) ||
            (transitionType == 0 && subType == SUBTYPE_IN))
        {
            path.addRect(0, 0, mWidth, mHeight, Path.Direction.CCW);
        }

        // horizontal band
        path.addRect(0, mHeight/2 - mHeight/2*interpolatedTime, mWidth, mHeight/2 + mHeight/2*interpolatedTime, Path.Direction.CW);

        // vertical band
        path.addRect(mWidth/2 - mWidth/2*interpolatedTime, 0, mWidth/2 + mWidth/2*interpolatedTime, mHeight, Path.Direction.CW);

        // center
        path.addRect(mWidth/2 - mWidth/2*interpolatedTime,  mHeight/2 - mHeight/2*interpolatedTime, mWidth/2 + mWidth/2*interpolatedTime, mHeight/2 + mHeight/2*interpolatedTime, Path.Direction.CCW);

        if (viewToAnim != null)
        {
            viewToAnim.setClipPath(path);
            viewToAnim.invalidate();
        }
    }
}
