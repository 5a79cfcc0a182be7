// Stands in for iText 7's layout Document, doing the work through OpenPDF.
package com.itextpdf.layout;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.properties.TextAlignment;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;

/** Lays elements out top to bottom over as many pages as needed; close() writes the file. */
public class Document implements AutoCloseable {
    private final PdfDocument pdfDocument;
    private final com.lowagie.text.Document document;
    private PdfFont font;
    private TextAlignment textAlignment;

    public Document(PdfDocument pdfDocument, PageSize pageSize) {
        this(pdfDocument, pageSize, true);
    }

    /**
     * immediateFlush is ignored here; in iText, false keeps laid-out content open for relayout.
     */
    public Document(PdfDocument pdfDocument, PageSize pageSize, boolean immediateFlush) {
        this.pdfDocument = pdfDocument;
        document = pdfDocument.getOpenPdfDocument();
        document.setPageSize(new com.lowagie.text.Rectangle(pageSize.getWidth(), pageSize.getHeight()));
        document.setMargins(36, 36, 36, 36);
    }

    public void setMargins(float top, float right, float bottom, float left) {
        document.setMargins(left, right, top, bottom);
    }

    public Document setFont(PdfFont font) {
        this.font = font;
        return this;
    }

    public Document setTextAlignment(TextAlignment textAlignment) {
        this.textAlignment = textAlignment;
        return this;
    }

    public Document add(IBlockElement element) {
        return addElement(element.toOpenPdf(font, null, false, textAlignment));
    }

    public Document add(Image image) {
        return addElement(image.toOpenPdf());
    }

    private Document addElement(Element element) {
        // The OpenPDF document is opened on the first element, so margins set before it apply.
        if (!document.isOpen()) {
            document.open();
        }
        try {
            document.add(element);
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
        return this;
    }

    @Override
    public void close() {
        pdfDocument.close();
    }
}
