// Stands in for iText 7's PdfFont, doing the work through OpenPDF.
package com.itextpdf.kernel.font;

import com.lowagie.text.pdf.BaseFont;

public class PdfFont {
    private final BaseFont baseFont;

    PdfFont(BaseFont baseFont) {
        this.baseFont = baseFont;
    }

    /** The OpenPDF font the text is drawn with. */
    public BaseFont getBaseFont() {
        return baseFont;
    }
}
