/*
 * Clips viewToAnim to randomly sized bars that tile the view from the top (or left) edge, each
 * growing from its own leading edge as time advances. The layout is generated once, on the first
 * doStep, from mHeight or mWidth, and is reused for every later frame, so every frame shows the
 * same bars.
 */
package com.artifex.sonui.editor.SlideShowConductorAnimations;

import android.graphics.Path;

import com.artifex.sonui.editor.SlideShowConductorView;

import java.util.ArrayList;
import java.util.Random;

public class RandomBarsFadeAnimation extends ShapeFadeAnimation
{
    public static final int SUBTYPE_VERTICAL    = 5;
    public static final int SUBTYPE_HORIZONTAL  = 10;

    /**
     * Start offset of each bar, with the matching thickness at the same index in sizes. Both lists
     * stay null until the first doStep.
     */
    private ArrayList<Integer> positions = null;
    private ArrayList<Integer> sizes = null;

    private static final int NUM_BARS = 25;

    public RandomBarsFadeAnimation(int duration, boolean reverse, int transition_type, SlideShowConductorView sscv)
    {
        super(duration, reverse, transition_type, sscv);

        subType = SUBTYPE_HORIZONTAL;
    }

    private void initValues()
    {
        Random generator = new Random();
        positions = new ArrayList<>();
        sizes = new ArrayList<>();
        int value = 0;

        // calculate the width/height of each bar (randomly)
        // and then move the next 'start' value up by that amount
        // so the next bar position follows on
        while(true)
        {
            int size;
            // Each thickness is drawn from 0 up to one less than a twenty-fifth of the dimension.
            // With mHeight 1000 that is 0..39, so about fifty bars are needed, and a bar of zero
            // thickness is possible.
            if (subType == SUBTYPE_HORIZONTAL)
                size = generator.nextInt(mHeight/NUM_BARS);
            else
                size = generator.nextInt(mWidth/NUM_BARS);

            positions.add(new Integer(value));
            sizes.add(new Integer(size));
            value += size;

            // The loop stops once the bars reach the far edge, so the last bar may extend past it.
            if (subType == SUBTYPE_HORIZONTAL)
            {
                if (value >= mHeight)
                    break;
            }
            else
            {
                if (value >= mWidth)
                    break;
            }
        }
    }

    @Override
    public void doStep(float interpolatedTime)
    {
        if (positions == null)
            initValues();

        Path path = new Path();

        // transitionType 1 reverses the growth so the bars shrink away to nothing.
        if (transitionType == 1)
            interpolatedTime = 1-interpolatedTime;

        for(int i=0; i<positions.size(); i++)
        {
            int pos = positions.get(i);
            float siz = sizes.get(i) * interpolatedTime;

            if (subType == SUBTYPE_HORIZONTAL)
                path.addRect(0, pos, mWidth, pos+siz, Path.Direction.CW);
            else if (subType == SUBTYPE_VERTICAL)
                path.addRect(pos, 0, pos+siz, mHeight, Path.Direction.CW);
        }

        if (viewToAnim != null)
        {
            viewToAnim.setClipPath(path);
            viewToAnim.invalidate();
        }
    }
}
