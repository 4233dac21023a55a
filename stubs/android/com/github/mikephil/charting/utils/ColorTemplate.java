/*
 * Stand-in for MPAndroidChart's ColorTemplate: a ready-made list of chart colours.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public final class ColorTemplate {

    /** Five light, clearly distinct colours. */
    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(150, 215, 120), Color.rgb(255, 225, 120), Color.rgb(240, 140, 120),
            Color.rgb(130, 190, 230), Color.rgb(200, 160, 220)
    };

    private ColorTemplate() {
    }
}
