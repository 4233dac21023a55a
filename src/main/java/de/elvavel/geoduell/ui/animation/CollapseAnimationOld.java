package de.elvavel.geoduell.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Shrinks a view's layout width from its width at construction to its height, so that it stays on
 * screen, square and tappable, with room beside or below it.
 */
public class CollapseAnimationOld extends Animation {
    private View view;
    private ViewGroup.LayoutParams layoutParams;
    private int startWidth;
    private int endWidth;

    public CollapseAnimationOld(View view, int duration) {
        setDuration(duration);
        this.view = view;
        this.layoutParams = view.getLayoutParams();
        this.startWidth = view.getWidth();
        this.endWidth = view.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        layoutParams.width = startWidth - (int) ((startWidth - endWidth) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
