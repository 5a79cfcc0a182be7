// Stands in for iText 7's Color, doing the work through OpenPDF (which draws with java.awt.Color).
package com.itextpdf.kernel.colors;

public class Color {
    private final java.awt.Color awtColor;

    protected Color(java.awt.Color awtColor) {
        this.awtColor = awtColor;
    }

    /** The colour as OpenPDF takes it. */
    public java.awt.Color getAwtColor() {
        return awtColor;
    }
}
