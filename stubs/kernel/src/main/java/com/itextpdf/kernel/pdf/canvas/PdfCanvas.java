// Stands in for iText 7's PdfCanvas, doing the work through OpenPDF.
package com.itextpdf.kernel.pdf.canvas;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.PdfStream;
import com.lowagie.text.pdf.PdfContentByte;

public class PdfCanvas {
    private final PdfContentByte cb;

    /**
     * Ignores the resources and document arguments, which iText's PdfCanvas uses; drawing goes
     * straight to OpenPDF's content byte.
     */
    public PdfCanvas(PdfStream contentStream, PdfResources resources, PdfDocument document) {
        cb = contentStream.getContentByte();
    }

    public PdfContentByte getContentByte() {
        return cb;
    }

    public PdfCanvas saveState() {
        cb.saveState();
        return this;
    }

    public PdfCanvas restoreState() {
        cb.restoreState();
        return this;
    }

    public PdfCanvas setStrokeColor(Color color) {
        cb.setColorStroke(color.getAwtColor());
        return this;
    }

    public PdfCanvas setLineWidth(float width) {
        cb.setLineWidth(width);
        return this;
    }

    public PdfCanvas moveTo(double x, double y) {
        cb.moveTo((float) x, (float) y);
        return this;
    }

    public PdfCanvas lineTo(double x, double y) {
        cb.lineTo((float) x, (float) y);
        return this;
    }

    public PdfCanvas stroke() {
        cb.stroke();
        return this;
    }
}
