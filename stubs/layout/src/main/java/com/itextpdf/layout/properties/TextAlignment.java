// Stands in for iText 7's TextAlignment, doing the work through OpenPDF.
package com.itextpdf.layout.properties;

import com.lowagie.text.Element;

public enum TextAlignment {
    /**
     * Has no JUSTIFIED or JUSTIFIED_ALL, unlike iText.
     */
    LEFT(Element.ALIGN_LEFT), CENTER(Element.ALIGN_CENTER), RIGHT(Element.ALIGN_RIGHT);

    private final int openPdfAlignment;

    TextAlignment(int openPdfAlignment) {
        this.openPdfAlignment = openPdfAlignment;
    }

    public int getOpenPdfAlignment() {
        return openPdfAlignment;
    }
}
