// Stands in for iText 7's IBlockElement, doing the work through OpenPDF.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.properties.TextAlignment;

/** A block (paragraph, table, line separator) that can be laid out in a document or a cell. */
public interface IBlockElement {
    /**
     * Builds the OpenPDF element. The arguments are the properties inherited from the parent
     * (null or false when the parent sets none); the element's own settings win.
     */
    com.lowagie.text.Element toOpenPdf(PdfFont font, Color fontColor, boolean bold, TextAlignment textAlignment);
}
