// Stands in for iText 7's HorizontalAlignment, doing the work through OpenPDF.
package com.itextpdf.layout.properties;

import com.lowagie.text.Element;

public enum HorizontalAlignment {
    /**
     * Has no LEFT constant, unlike iText's enum.
     */
    CENTER(Element.ALIGN_CENTER), RIGHT(Element.ALIGN_RIGHT);

    private final int openPdfAlignment;

    HorizontalAlignment(int openPdfAlignment) {
        this.openPdfAlignment = openPdfAlignment;
    }

    public int getOpenPdfAlignment() {
        return openPdfAlignment;
    }
}
