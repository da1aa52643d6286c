/*
 * Clips viewToAnim to a pie wedge centred on the view. The wedge opens equally both ways from
 * straight up and reaches nearly a full circle at time 1. transitionType 1 runs time backwards so
 * the wedge closes.
 */
package com.artifex.sonui.editor.SlideShowConductorAnimations;

import android.graphics.Path;
import android.graphics.RectF;

import com.artifex.sonui.editor.SlideShowConductorView;

public class WedgeFadeAnimation extends ShapeFadeAnimation
{

    public WedgeFadeAnimation(int duration, boolean reverse, int transition_type, SlideShowConductorView sscv)
    {
        super(duration, reverse, transition_type, sscv);
    }

    @Override
    public void doStep(float interpolatedTime)
    {
        if (transitionType == 1)
            interpolatedTime = 1-interpolatedTime;

        float start_Y = -90;
        float sweep = 180 * interpolatedTime;

        // we need a big circle, make it big enough
        int diam = (int)Math.sqrt((mHeight*mHeight)+(mWidth*mWidth));

        // diam is the view's diagonal but is used as the radius, so the circle reaches well past
        // every corner; a 300 by 400 view gives 500.
        RectF oval = new RectF(
            (mWidth/2)-diam,
            (mHeight/2)-diam,
            (mWidth/2)+diam,
            (mHeight/2)+diam
        );

        Path path = new Path();
        path.moveTo(oval.centerX(), oval.centerY());
        // The arc starts sweep degrees before -90 and covers 2*sweep degrees. The small offsets
        // keep the arc just under a full turn at time 1.
        path.arcTo(oval, (start_Y-sweep)+0.01f, (2*sweep)-0.1f);
        path.lineTo(oval.centerX(), oval.centerY());
        path.close();

        if (viewToAnim != null)
        {
            viewToAnim.setClipPath(path);
            viewToAnim.invalidate();
        }
    }
}
