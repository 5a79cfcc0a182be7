// Stands in for iText 7's UnitValue, doing the work through OpenPDF.
package com.itextpdf.layout.properties;

/** A width in percent (the only unit the callers use). */
public class UnitValue {
    /**
     * This stub keeps no unit type, unlike iText, where a UnitValue is either points or a percent.
     */
    private final float value;

    private UnitValue(float value) {
        this.value = value;
    }

    public static UnitValue createPercentValue(float percent) {
        return new UnitValue(percent);
    }

    /** Relative weights, turned into percentages that add up to 100. */
    public static UnitValue[] createPercentArray(float[] weights) {
        float sum = 0;
        for (float w : weights) {
            sum += w;
        }
        UnitValue[] values = new UnitValue[weights.length];
        for (int i = 0; i < weights.length; i++) {
            values[i] = new UnitValue(weights[i] * 100 / sum);
        }
        return values;
    }

    public float getValue() {
        return value;
    }
}
