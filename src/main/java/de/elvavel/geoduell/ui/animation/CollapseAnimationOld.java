package de.elvavel.geoduell.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Shrinks a view's layout height from its height at construction to 0 and sets it GONE on the
 * last frame, before the animation listener hears of the end.
 */
public class CollapseAnimationOld extends Animation {
    private View view;
    private ViewGroup.LayoutParams layoutParams;
    private int startHeight;

    public CollapseAnimationOld(View view, int duration) {
        setDuration(duration);
        this.view = view;
        this.layoutParams = view.getLayoutParams();
        this.startHeight = view.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            layoutParams.height = startHeight - (int)(startHeight * interpolatedTime);
        } else {
            layoutParams.height = 0;
            view.setVisibility(View.GONE);
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
