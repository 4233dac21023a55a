/*
 * Stand-in for MPAndroidChart's Easing: the easing curves the chart animations run along. Each
 * option is a TimeInterpolator (time 0..1 to progress 0..1).
 */
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public final class Easing {

    private Easing() {
    }

    public enum EasingOption implements TimeInterpolator {
        EaseInOutQuad {
            @Override
            public float getInterpolation(float t) {
                return t < 0.5f ? 2f * t * t : 1f - (float) Math.pow(2f - 2f * t, 2) / 2f;
            }
        },
        EaseInOutQuart {
            @Override
            public float getInterpolation(float t) {
                return t < 0.5f ? 8f * t * t * t * t : 1f - (float) Math.pow(2f - 2f * t, 4) / 2f;
            }
        }
    }
}
