// Stands in for iText 7's PdfDocument, doing the work through OpenPDF.
package com.itextpdf.kernel.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;

/** Holds the OpenPDF document and writer; the layout Document opens it and adds the content. */
public class PdfDocument implements AutoCloseable {
    private final Document document = new Document();
    private final com.lowagie.text.pdf.PdfWriter writer;

    public PdfDocument(PdfWriter writer) {
        try {
            this.writer = com.lowagie.text.pdf.PdfWriter.getInstance(document, writer.getOutputStream());
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
    }

    public int getPageNumber(PdfPage page) {
        return page.getNumber();
    }

    public Document getOpenPdfDocument() {
        return document;
    }

    public com.lowagie.text.pdf.PdfWriter getOpenPdfWriter() {
        return writer;
    }

    /** Finishes the PDF; closing twice does nothing. */
    @Override
    public void close() {
        // A document with nothing added was never opened, so nothing is written; iText throws
        // instead.
        if (document.isOpen()) {
            document.close();
        }
    }
}
