/*
 * Clips viewToAnim to a wheel of equal pie wedges radiating from the centre. Each wedge opens
 * clockwise from its own spoke as time goes from 0 to 1. doStep builds an oversized circle, and
 * doSpokes adds one wedge for each spoke in the count that subType chooses. When transitionType is
 * 1, a full-view counter-clockwise rectangle is added first so the wedges become holes.
 */
package com.artifex.sonui.editor.SlideShowConductorAnimations;

import android.graphics.Path;
import android.graphics.RectF;

import com.artifex.sonui.editor.SlideShowConductorView;

public class WheelFadeAnimation extends ShapeFadeAnimation
{
    public static final int SUBTYPE_ONE_SPOKE               = 1;
    public static final int SUBTYPE_TWO_SPOKE               = 2;
    public static final int SUBTYPE_THREE_SPOKE             = 3;
    public static final int SUBTYPE_FOUR_SPOKE              = 4;
    public static final int SUBTYPE_EIGHT_SPOKE             = 8;

    public WheelFadeAnimation(int duration, boolean reverse, int transition_type, SlideShowConductorView sscv)
    {
        super(duration, reverse, transition_type, sscv);
    }

    /**
     * Wedges start 360/spokes degrees apart, beginning at -90 (straight up). The integer division
     * gives 120 for three spokes and 45 for eight. With four spokes at time 0.5, the wedges start
     * at -90, 0, 90 and 180, and each sweeps 44.95 degrees.
     */
    private void doSpokes(int spokes, Path path, RectF oval, float interpolatedTime)
    {
        // degrees
        float sweep_size = 0;

        // start point, along y-axis at north pole
        final float start_Y = -90;

        // how much of the circle to draw
        final int divisor = 360/spokes;

        for (int i=0; i<spokes; i++)
        {
            sweep_size = (divisor * interpolatedTime);

            // Each wedge is its own contour, running from the centre along the arc and back.
            // Subtracting 0.05 leaves each wedge just short of the next spoke at time 1.
            path.moveTo(oval.centerX(), oval.centerY());
            path.arcTo(oval, (i*divisor)+(start_Y), sweep_size-0.05f);
            path.lineTo(oval.centerX(), oval.centerY());
        }
    }

    @Override
    public void doStep(float interpolatedTime)
    {
        Path path = new Path();

        if (transitionType == 1)
        {
            path.addRect(0, 0, mWidth, mHeight, Path.Direction.CCW);
        }

        // we need a big circle, make it big enough
        int diam = (int)Math.sqrt((mHeight*mHeight)+(mWidth*mWidth));

        RectF oval = new RectF(
            (mWidth/2)-diam,
            (mHeight/2)-diam,
            (mWidth/2)+diam,
            (mHeight/2)+diam
        );

        // A subType that is not one of the five constants adds no wedges.
        switch (subType)
        {
        case SUBTYPE_EIGHT_SPOKE:
            doSpokes(8, path, oval, interpolatedTime);
            break;
        case SUBTYPE_FOUR_SPOKE:
            doSpokes(4, path, oval, interpolatedTime);
            break;
        case SUBTYPE_THREE_SPOKE:
            doSpokes(3, path, oval, interpolatedTime);
            break;
        case SUBTYPE_TWO_SPOKE:
            doSpokes(2, path, oval, interpolatedTime);
            break;
        case SUBTYPE_ONE_SPOKE:
            doSpokes(1, path, oval, interpolatedTime);
            break;
        }

        if (viewToAnim != null)
        {
            viewToAnim.setClipPath(path);
            viewToAnim.invalidate();
        }
    }
}
