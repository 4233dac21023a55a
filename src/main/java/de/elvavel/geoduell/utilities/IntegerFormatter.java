/*
 * Formats chart values as whole numbers using the default locale's integer format, dropping any
 * fraction by rounding down.
 */
package de.elvavel.geoduell.utilities;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class IntegerFormatter implements ValueFormatter
{

    private NumberFormat format;

    public IntegerFormatter() {
        format = DecimalFormat.getIntegerInstance();
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        // FLOOR rounds toward negative infinity, so 3.7 gives 3 and -1.2 gives -2.
        format.setRoundingMode(RoundingMode.FLOOR);
    }

    @Override
    public String getFormattedValue(float value) {
        return format.format(value);
    }

}
