// Stands in for iText 7's PdfDocumentEvent, doing the work through OpenPDF.
package com.itextpdf.kernel.events;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;

public class PdfDocumentEvent extends Event {
    private final PdfPage page;

    public PdfDocumentEvent(PdfPage page) {
        this.page = page;
    }

    public PdfDocument getDocument() {
        return page.getDocument();
    }

    public PdfPage getPage() {
        return page;
    }
}
