// Stands in for iText 7's DeviceRgb, doing the work through OpenPDF.
package com.itextpdf.kernel.colors;

public class DeviceRgb extends Color {
    /** Red, green and blue from 0 to 255. */
    public DeviceRgb(int r, int g, int b) {
        super(new java.awt.Color(r, g, b));
    }
}
