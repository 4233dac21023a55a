/*
 * Grows a view's layout width and/or height from its current size toward a target size. It
 * rewrites the view's LayoutParams each frame and requests a layout. Both constructors feed init,
 * which records the starting size and the distance to the target. An axis with target 0, or with
 * no distance to cover, is left alone. The boolean constructor targets the parent's natural
 * measured size, and on the last frame it sets a flagged axis to MATCH_PARENT.
 */
package de.elvavel.geoduell.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandAnimation extends Animation {
    private View view;
    private int endWidthDiff;
    private int endHeightDiff;
    private ViewGroup.LayoutParams layoutParams;
    private int startWidth;
    private int startHeight;
    private boolean matchParentWidth;
    private boolean matchParentHeight;

    // true if view should adjust to parent size
    public ExpandAnimation(View view, long duration, boolean matchParentWidth, boolean matchParentHeight) {
        this.matchParentWidth = matchParentWidth;
        this.matchParentHeight = matchParentHeight;

        ViewGroup parentView = (ViewGroup) view.getParent();
        // Zero specs are UNSPECIFIED, so this yields the parent's content-driven size, not its
        // current bounds.
        parentView.measure(0, 0);

        init(view, duration, matchParentWidth ? parentView.getMeasuredWidth() : 0, matchParentHeight ? parentView.getMeasuredHeight() : 0);
    }

    public ExpandAnimation(View view, int duration, int endWidth, int endHeight) {
        init(view, duration, endWidth, endHeight);
    }

    private void init(View view, long duration, int endWidth, int endHeight) {
        setDuration(duration);
        this.view = view;
        // The start size is read at construction time, so the view must already have been laid out
        // or the start is 0.
        this.startWidth = view.getWidth();
        this.startHeight = view.getHeight();
        this.layoutParams = view.getLayoutParams();

        if (endWidth != 0) {
            // Example: start 100 and target 400 give a difference of 300, and t = 0.5 then yields
            // 100 + 150 = 250.
            endWidthDiff = endWidth - startWidth;
        }

        if (endHeight != 0) {
            endHeightDiff = endHeight - startHeight;
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            if (endWidthDiff != 0) {
                layoutParams.width = startWidth + (int)(endWidthDiff * interpolatedTime);
            }

            if (endHeightDiff != 0) {
                layoutParams.height = startHeight + (int)(endHeightDiff * interpolatedTime);
            }

            view.requestLayout();
        } else {
            if (endWidthDiff != 0) {
                // On the final frame a flagged axis switches to MATCH_PARENT instead of keeping
                // the measured pixel size.
                layoutParams.width = matchParentWidth ? ViewGroup.LayoutParams.MATCH_PARENT : startWidth + (int)(endWidthDiff * interpolatedTime);
            }

            if (endHeightDiff != 0) {
                layoutParams.height = !matchParentHeight ? startHeight + (int)(endHeightDiff * interpolatedTime) : ViewGroup.LayoutParams.MATCH_PARENT;
            }

            view.requestLayout();
        }
    }
}
