// Stands in for iText 7's Paragraph, doing the work through OpenPDF.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.properties.TextAlignment;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

/**
 * One run of text in one font. The text is drawn exactly as given, left to right: callers pass
 * Arabic already shaped and reordered, so no run direction is set here.
 */
public class Paragraph implements IBlockElement {
    private final String text;
    private PdfFont font;
    private float fontSize = 12;
    private Color fontColor;
    private Color backgroundColor;
    private boolean bold;
    private TextAlignment textAlignment;
    private float marginTop = 4;
    private float marginBottom = 4;
    private Float padding;

    public Paragraph(String text) {
        this.text = text;
    }

    public Paragraph setFont(PdfFont font) {
        this.font = font;
        return this;
    }

    public Paragraph setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public Paragraph setFontColor(Color fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public Paragraph setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /** Simulated bold: the glyphs are filled and stroked. */
    public Paragraph setBold() {
        this.bold = true;
        return this;
    }

    public Paragraph setTextAlignment(TextAlignment textAlignment) {
        this.textAlignment = textAlignment;
        return this;
    }

    public Paragraph setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    public Paragraph setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
        return this;
    }

    public Paragraph setPadding(float padding) {
        this.padding = padding;
        return this;
    }

    @Override
    public Element toOpenPdf(PdfFont parentFont, Color parentColor, boolean parentBold, TextAlignment parentAlignment) {
        PdfFont f = font != null ? font : parentFont;
        Color c = fontColor != null ? fontColor : parentColor;
        java.awt.Color awt = c != null ? c.getAwtColor() : java.awt.Color.BLACK;
        // Font size is never inherited. The paragraph's own size, 12 unless set, is used even
        // where iText would take the parent's size.
        Font openPdfFont = f != null ? new Font(f.getBaseFont(), fontSize, Font.NORMAL, awt)
                : new Font(Font.HELVETICA, fontSize, Font.NORMAL, awt);
        Chunk chunk = new Chunk(text, openPdfFont);
        if (bold || parentBold) {
            chunk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE, fontSize / 30f, awt);
        }
        com.lowagie.text.Paragraph p = new com.lowagie.text.Paragraph(chunk);
        p.setLeading(0, 1.35f);
        TextAlignment a = textAlignment != null ? textAlignment : parentAlignment;
        p.setAlignment(a != null ? a.getOpenPdfAlignment() : Element.ALIGN_LEFT);
        if (backgroundColor == null && padding == null) {
            p.setSpacingBefore(marginTop);
            p.setSpacingAfter(marginBottom);
            return p;
        }
        // A background or padding needs a box: a one-cell, full-width table.
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(padding != null ? padding : 0);
        if (backgroundColor != null) {
            cell.setBackgroundColor(backgroundColor.getAwtColor());
        }
        cell.addElement(p);
        PdfPTable box = new PdfPTable(1);
        box.setWidthPercentage(100);
        box.setSpacingBefore(marginTop);
        box.setSpacingAfter(marginBottom);
        box.addCell(cell);
        return box;
    }
}
