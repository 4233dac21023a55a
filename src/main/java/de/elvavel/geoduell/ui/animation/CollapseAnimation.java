/*
 * Shrinks a view's layout width and/or height from its current size toward a target size. It does
 * this by rewriting the view's LayoutParams on every frame and requesting a new layout. Both
 * constructors end in init, which records the target and the per-axis difference from the current
 * size. An axis whose target is 0 keeps a difference of 0, so it is never touched. The boolean
 * constructor takes its targets from the parent's natural measured size, and on the final frame it
 * hands a flagged axis back to WRAP_CONTENT.
 */
package de.elvavel.geoduell.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CollapseAnimation extends Animation {
    private View view;
    private int endWidthDiff;
    private int endHeightDiff;
    private ViewGroup.LayoutParams layoutParams;
    private int endWidth;
    private int endHeight;
    private boolean wrapContentWidth;
    private boolean wrapContentHeight;

    // true if the view should wrap its content
    public CollapseAnimation(View view, long duration, boolean wrapContentWidth, boolean wrapContentHeight) {
        this.wrapContentWidth = wrapContentWidth;
        this.wrapContentHeight = wrapContentHeight;

        ViewGroup parentView = (ViewGroup) view.getParent();
        // Both measure specs of 0 mean UNSPECIFIED mode with size 0, so the parent reports the
        // size its content wants rather than its laid-out size.
        parentView.measure(0,0);

        // A false flag passes 0, which leaves that axis out of the animation.
        init(view, duration, wrapContentWidth ? parentView.getMeasuredWidth() : 0, wrapContentHeight ? parentView.getMeasuredHeight() : 0);
    }

    public CollapseAnimation(View view, int duration, int endWidth, int endHeight) {
        init(view, duration, endWidth, endHeight);
    }

    private void init(View view, long duration, int endWidth, int endHeight) {
        setDuration(duration);
        this.view = view;
        this.endWidth = endWidth;
        this.endHeight = endHeight;
        // The params object is kept and mutated in place, so the view itself sees each change.
        this.layoutParams = view.getLayoutParams();

        if (endWidth != 0) {
            // getWidth is 0 before the first layout, so the view must already be laid out.
            // Example: width 300 and target 100 give a difference of 200.
            endWidthDiff = view.getWidth() - endWidth;
        }

        if (endHeight != 0) {
            endHeightDiff = view.getHeight() - endHeight;
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // With a difference of 200 and target 100, t = 0.25 gives 100 + (int)(200 × 0.75) = 250
        // pixels.
        if (interpolatedTime < 1.0f) {
            if (endWidthDiff != 0) {
                layoutParams.width = endWidth + (int)(endWidthDiff * (1 - interpolatedTime));
            }

            if (endHeightDiff != 0) {
                layoutParams.height = endHeight + (int)(endHeightDiff * (1 - interpolatedTime));
            }

            view.requestLayout();
        } else {
            // At t = 1 the formula reduces to the target itself, unless the flag swaps in
            // WRAP_CONTENT.
            if (endWidthDiff != 0) {
                layoutParams.width = wrapContentWidth ? ViewGroup.LayoutParams.WRAP_CONTENT : endWidth + (int)(endWidthDiff * (1 - interpolatedTime));
            }

            if (endHeightDiff != 0) {
                layoutParams.height = !wrapContentHeight ? endHeight + (int)(endHeightDiff * (1 - interpolatedTime)) : ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            view.requestLayout();
        }

    }
}
