// Stands in for iText 7's SolidLine, doing the work through OpenPDF.
package com.itextpdf.kernel.pdf.canvas.draw;

public class SolidLine {
    private final float lineWidth;

    public SolidLine(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
