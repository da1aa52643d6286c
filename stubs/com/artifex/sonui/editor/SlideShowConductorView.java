/*
 * Plain stand-in for the commercial document SDK (com.artifex.solib / com.artifex.sonui.editor),
 * which no registry serves: only the members this project calls, no document rendering.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.widget.FrameLayout;

/**
 * A slide-show page view that the slide transitions (SlideShowConductorAnimations) clip and fade.
 */
public class SlideShowConductorView extends FrameLayout {
    private Path mClipPath = null;

    public SlideShowConductorView(Context context) {
        super(context);
    }

    public Point getSize() {
        return new Point(getWidth(), getHeight());
    }

    /**
     * Clips the drawing to path; null removes the clip.
     */
    public void setClipPath(Path path) {
        mClipPath = path;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mClipPath != null) {
            canvas.save();
            canvas.clipPath(mClipPath);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }
}
