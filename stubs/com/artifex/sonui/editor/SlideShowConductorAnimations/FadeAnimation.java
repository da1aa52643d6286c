/*
 * Plain stand-in for the commercial document SDK (com.artifex.solib / com.artifex.sonui.editor),
 * which no registry serves: only the members this project calls, no document rendering.
 */
package com.artifex.sonui.editor.SlideShowConductorAnimations;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.artifex.sonui.editor.SlideShowConductorView;

/**
 * Base of the slide transitions: fades the view in over duration ms (out when reverse is set)
 * and is its own listener.
 */
public class FadeAnimation extends Animation implements Animation.AnimationListener {
    public SlideShowConductorView viewToAnim;
    public int subType = 0;
    public int transitionType;
    private final boolean mReverse;

    public FadeAnimation(int duration, boolean reverse, int transitionType, SlideShowConductorView sscv) {
        this.viewToAnim = sscv;
        this.transitionType = transitionType;
        this.mReverse = reverse;
        setDuration(duration);
        setAnimationListener(this);
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation transformation) {
        transformation.setAlpha(mReverse ? 1 - interpolatedTime : interpolatedTime);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
