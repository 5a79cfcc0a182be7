// Stands in for iText 7's ColorConstants, doing the work through OpenPDF.
package com.itextpdf.kernel.colors;

public class ColorConstants {
    public static final Color BLACK = new DeviceRgb(0, 0, 0);
    public static final Color WHITE = new DeviceRgb(255, 255, 255);
}
