// Stands in for iText 7's PdfPage, doing the work through OpenPDF.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.Rectangle;

/** A page of the document being written (OpenPDF writes the current page). */
public class PdfPage {
    private final PdfDocument document;
    private final int number;

    public PdfPage(PdfDocument document, int number) {
        this.document = document;
        this.number = number;
    }

    int getNumber() {
        return number;
    }

    public PdfDocument getDocument() {
        return document;
    }

    /**
     * Gives the document's current size, not a size kept per page as iText does.
     */
    public Rectangle getPageSize() {
        com.lowagie.text.Rectangle r = document.getOpenPdfDocument().getPageSize();
        return new Rectangle(r.getLeft(), r.getBottom(), r.getWidth(), r.getHeight());
    }

    /** A content stream drawn under the page content. */
    public PdfStream newContentStreamBefore() {
        return new PdfStream(document.getOpenPdfWriter().getDirectContentUnder());
    }

    public PdfResources getResources() {
        return new PdfResources();
    }
}
