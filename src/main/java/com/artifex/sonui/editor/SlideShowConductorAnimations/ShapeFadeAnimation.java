/*
 * Base class for fades that reveal viewToAnim through a changing clip path. applyTransformation
 * runs the inherited step and then passes the same time to doStep, where each subclass builds and
 * sets its clip. onAnimationEnd removes the clip and drops viewToAnim.
 */
package com.artifex.sonui.editor.SlideShowConductorAnimations;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.artifex.sonui.editor.SlideShowConductorView;

public abstract class ShapeFadeAnimation extends FadeAnimation
{
    /**
     * Size in pixels, read from viewToAnim once at construction. Both stay 0 if viewToAnim was
     * null at that point, and later size changes are not picked up.
     */
    public int mHeight = 0;
    public int mWidth = 0;

    public ShapeFadeAnimation(int duration, boolean reverse, int transition_type, SlideShowConductorView sscv)
    {
        super(duration, reverse, transition_type, sscv);

        if (viewToAnim != null)
        {
            mHeight = viewToAnim.getSize().y;
            mWidth = viewToAnim.getSize().x;
        }
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        super.applyTransformation(interpolatedTime, transformation);

        doStep(interpolatedTime);
    }

    public void doStep(float interpolatedTime)
    {
        // self over-ride
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        super.onAnimationEnd(animation);

        // remove our clip to keep the view 'normal'
        if (viewToAnim != null)
        {
            viewToAnim.setClipPath(null);
        }
        // After this, the null checks in the subclasses make any further doStep leave the clip
        // untouched.
        viewToAnim = null;
    }
}
