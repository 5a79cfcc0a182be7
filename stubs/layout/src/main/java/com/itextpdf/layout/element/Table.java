// Stands in for iText 7's Table, doing the work through OpenPDF.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;
import java.util.List;

/** A table whose header cells repeat on every page it spans. */
public class Table implements IBlockElement {
    private final float[] columnWidths;
    private final List<Cell> headerCells = new ArrayList<>();
    private final List<Cell> cells = new ArrayList<>();
    /**
     * Tables start at full width here even without setWidth or useAllAvailableWidth, unlike iText
     * 7, where a table whose width is not set is only as wide as its content needs.
     */
    private float widthPercent = 100;
    private float marginTop;
    private float marginBottom;
    private Border border;
    private HorizontalAlignment horizontalAlignment;

    /** Columns as percentages of the table width. */
    public Table(UnitValue[] columnWidths) {
        this.columnWidths = new float[columnWidths.length];
        for (int i = 0; i < columnWidths.length; i++) {
            this.columnWidths[i] = columnWidths[i].getValue();
        }
    }

    /** Equal columns. */
    public Table(int numColumns) {
        columnWidths = new float[numColumns];
        java.util.Arrays.fill(columnWidths, 1);
    }

    public Table addCell(Cell cell) {
        cells.add(cell);
        return this;
    }

    public Table addHeaderCell(Cell cell) {
        headerCells.add(cell);
        return this;
    }

    public Table setWidth(UnitValue width) {
        widthPercent = width.getValue();
        return this;
    }

    public Table useAllAvailableWidth() {
        widthPercent = 100;
        return this;
    }

    public Table setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    public Table setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
        return this;
    }

    /** A frame around the whole table; the cells keep their own borders. */
    public Table setBorder(Border border) {
        this.border = border;
        return this;
    }

    public Table setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
        return this;
    }

    @Override
    public Element toOpenPdf(PdfFont font, Color fontColor, boolean bold, TextAlignment textAlignment) {
        PdfPTable table = new PdfPTable(columnWidths);
        table.setWidthPercentage(widthPercent);
        table.setHorizontalAlignment(horizontalAlignment != null
                ? horizontalAlignment.getOpenPdfAlignment() : Element.ALIGN_LEFT);
        table.setSpacingBefore(marginTop);
        table.setSpacingAfter(marginBottom);
        // Unfilled row ends are completed with empty, borderless cells.
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        int columns = columnWidths.length;
        int headerSpan = addAll(table, headerCells, font, fontColor, bold, textAlignment);
        table.setHeaderRows((headerSpan + columns - 1) / columns);
        addAll(table, cells, font, fontColor, bold, textAlignment);
        if (border != null) {
            float w = border.getWidth();
            java.awt.Color c = border.getColor().getAwtColor();
            table.setTableEvent((t, widths, heights, headerRows, rowStart, canvases) -> {
                PdfContentByte cb = canvases[PdfPTable.LINECANVAS];
                float[] x = widths[0];
                cb.saveState();
                cb.setLineWidth(w);
                cb.setColorStroke(c);
                cb.rectangle(x[0], heights[heights.length - 1], x[x.length - 1] - x[0],
                        heights[0] - heights[heights.length - 1]);
                cb.stroke();
                cb.restoreState();
            });
        }
        return table;
    }

    /** Adds the cells, completes a part-filled last row, and returns the columns spanned. */
    private int addAll(PdfPTable table, List<Cell> list, PdfFont font, Color fontColor, boolean bold,
                       TextAlignment textAlignment) {
        int span = 0;
        for (Cell cell : list) {
            table.addCell(cell.toOpenPdf(font, fontColor, bold, textAlignment));
            span += cell.getColspan();
        }
        if (span % columnWidths.length != 0) {
            table.completeRow();
        }
        return span;
    }
}
