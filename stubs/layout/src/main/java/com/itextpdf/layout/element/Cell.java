// Stands in for iText 7's Cell, doing the work through OpenPDF.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.VerticalAlignment;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;

import java.util.ArrayList;
import java.util.List;

/** A table cell; its font colour, bold and text alignment pass down to its content. */
public class Cell {
    private static final Border DEFAULT_BORDER = new SolidBorder(ColorConstants.BLACK, 0.5f);

    private final int rowspan;
    private final int colspan;
    private final List<Object> content = new ArrayList<>();
    /** Top, right, bottom, left; null means no border on that side. */
    private final Border[] borders = {DEFAULT_BORDER, DEFAULT_BORDER, DEFAULT_BORDER, DEFAULT_BORDER};
    /** Top, right, bottom, left. */
    private final float[] padding = {2, 2, 2, 2};
    private Color backgroundColor;
    private Color fontColor;
    private boolean bold;
    private TextAlignment textAlignment;
    private VerticalAlignment verticalAlignment;
    private Float height;

    public Cell() {
        this(1, 1);
    }

    public Cell(int rowspan, int colspan) {
        this.rowspan = rowspan;
        this.colspan = colspan;
    }

    int getColspan() {
        return colspan;
    }

    public Cell add(IBlockElement element) {
        content.add(element);
        return this;
    }

    public Cell add(Image image) {
        content.add(image);
        return this;
    }

    /** Sets all four sides; null (Border.NO_BORDER) removes them. */
    public Cell setBorder(Border border) {
        java.util.Arrays.fill(borders, border);
        return this;
    }

    public Cell setBorderTop(Border border) {
        borders[0] = border;
        return this;
    }

    public Cell setBorderBottom(Border border) {
        borders[2] = border;
        return this;
    }

    public Cell setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public Cell setPadding(float p) {
        java.util.Arrays.fill(padding, p);
        return this;
    }

    public Cell setPaddingRight(float p) {
        padding[1] = p;
        return this;
    }

    public Cell setHeight(float height) {
        this.height = height;
        return this;
    }

    /** Like iText's collapsed-border tables, cell margins take no space. */
    public Cell setMarginBottom(float marginBottom) {
        return this;
    }

    public Cell setFontColor(Color fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public Cell setBold() {
        this.bold = true;
        return this;
    }

    public Cell setTextAlignment(TextAlignment textAlignment) {
        this.textAlignment = textAlignment;
        return this;
    }

    public Cell setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        return this;
    }

    /** As in iText, a cell's own horizontal alignment does not move it or its content. */
    public Cell setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        return this;
    }

    /** Builds the OpenPDF cell; the arguments are the properties inherited from the table. */
    public PdfPCell toOpenPdf(PdfFont font, Color parentColor, boolean parentBold, TextAlignment parentAlignment) {
        PdfPCell cell = new PdfPCell();
        cell.setColspan(colspan);
        cell.setRowspan(rowspan);
        Color color = fontColor != null ? fontColor : parentColor;
        TextAlignment alignment = textAlignment != null ? textAlignment : parentAlignment;
        for (Object o : content) {
            cell.addElement(o instanceof Image ? ((Image) o).toOpenPdf()
                    : ((IBlockElement) o).toOpenPdf(font, color, bold || parentBold, alignment));
        }
        cell.setUseVariableBorders(true);
        int[] sides = {Rectangle.TOP, Rectangle.RIGHT, Rectangle.BOTTOM, Rectangle.LEFT};
        int mask = Rectangle.NO_BORDER;
        for (int i = 0; i < 4; i++) {
            Border b = borders[i];
            float w = b != null ? b.getWidth() : 0;
            java.awt.Color c = b != null ? b.getColor().getAwtColor() : null;
            switch (i) {
                case 0 -> { cell.setBorderWidthTop(w); cell.setBorderColorTop(c); }
                case 1 -> { cell.setBorderWidthRight(w); cell.setBorderColorRight(c); }
                case 2 -> { cell.setBorderWidthBottom(w); cell.setBorderColorBottom(c); }
                default -> { cell.setBorderWidthLeft(w); cell.setBorderColorLeft(c); }
            }
            if (b != null) {
                mask |= sides[i];
            }
        }
        cell.setBorder(mask);
        cell.setPaddingTop(padding[0]);
        cell.setPaddingRight(padding[1]);
        cell.setPaddingBottom(padding[2]);
        cell.setPaddingLeft(padding[3]);
        if (backgroundColor != null) {
            cell.setBackgroundColor(backgroundColor.getAwtColor());
        }
        if (height != null) {
            cell.setFixedHeight(height);
        }
        if (verticalAlignment != null) {
            cell.setVerticalAlignment(verticalAlignment.getOpenPdfAlignment());
        }
        return cell;
    }
}
