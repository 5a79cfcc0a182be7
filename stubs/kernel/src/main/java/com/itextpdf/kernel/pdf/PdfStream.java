// Stands in for iText 7's PdfStream, doing the work through OpenPDF.
package com.itextpdf.kernel.pdf;

import com.lowagie.text.pdf.PdfContentByte;

/** A page content stream, as OpenPDF's content byte. */
public class PdfStream {
    private final PdfContentByte contentByte;

    PdfStream(PdfContentByte contentByte) {
        this.contentByte = contentByte;
    }

    public PdfContentByte getContentByte() {
        return contentByte;
    }
}
