// Stands in for iText 7's LineSeparator, doing the work through OpenPDF.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.pdf.canvas.draw.SolidLine;
import com.itextpdf.layout.properties.TextAlignment;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;

/** A full-width horizontal rule. */
public class LineSeparator implements IBlockElement {
    private final SolidLine line;
    private Color strokeColor;

    public LineSeparator(SolidLine line) {
        this.line = line;
    }

    public LineSeparator setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    @Override
    public Element toOpenPdf(PdfFont font, Color fontColor, boolean bold, TextAlignment textAlignment) {
        float w = line.getLineWidth();
        com.lowagie.text.pdf.draw.LineSeparator separator = new com.lowagie.text.pdf.draw.LineSeparator(
                w, 100, strokeColor != null ? strokeColor.getAwtColor() : java.awt.Color.BLACK,
                Element.ALIGN_CENTER, 0);
        // A paragraph only as high as the line, so the rule takes its own thin row.
        com.lowagie.text.Paragraph p = new com.lowagie.text.Paragraph(new Chunk(separator));
        p.setLeading(w, 0);
        return p;
    }
}
