// Stands in for iText 7's layout Canvas, doing the work through OpenPDF.
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.properties.TextAlignment;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;

/** Draws elements at given positions on one page's content stream. */
public class Canvas implements AutoCloseable {
    private final PdfContentByte cb;
    private final Rectangle area;

    public Canvas(PdfCanvas pdfCanvas, Rectangle area) {
        this.cb = pdfCanvas.getContentByte();
        this.area = area;
    }

    /** At its fixed position, else at the top left of the area. */
    public Canvas add(Image image) {
        com.lowagie.text.Image img = image.toOpenPdf();
        if (!img.hasAbsoluteX()) {
            img.setAbsolutePosition(area.getX(), area.getTop() - img.getScaledHeight());
        }
        try {
            cb.addImage(img);
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
        return this;
    }

    /** One line of text with its baseline at y, aligned on x. */
    public Canvas showTextAligned(Paragraph paragraph, float x, float y, TextAlignment alignment) {
        // Without background or padding a Paragraph builds a plain OpenPDF paragraph (a Phrase).
        Phrase phrase = (Phrase) paragraph.toOpenPdf(null, null, false, null);
        ColumnText.showTextAligned(cb, alignment.getOpenPdfAlignment(), phrase, x, y, 0);
        return this;
    }

    /**
     * Elements are drawn as they are added, so unlike iText there is nothing to flush.
     */
    @Override
    public void close() {
    }
}
