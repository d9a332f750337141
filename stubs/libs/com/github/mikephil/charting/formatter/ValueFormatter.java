// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.formatter;

/**
 * Turns an axis or data value into the text drawn for it. Subclasses override getFormattedValue.
 */
public abstract class ValueFormatter {

    /**
     * Whole values print without decimals (20.0 gives "20"), others as Float.toString prints them.
     */
    public String getFormattedValue(float value) {
        // MPAndroidChart's base method always returns String.valueOf(value), so 20.0 keeps its
        // decimal there.
        if (value == (long) value)
            return String.valueOf((long) value);
        return String.valueOf(value);
    }
}
