package de.elvavel.geoduell.utilities;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws and measures its range in the given typeface, with the text size scaled by the relative
 * font size (1 unless set).
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private Typeface typeface;
    private float relativeFontSize = 1f;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    public void setRelativeFontSize(float relativeFontSize) {
        this.relativeFontSize = relativeFontSize;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setTextSize(paint.getTextSize() * relativeFontSize);
    }
}
