// Stands in for iText 7's VerticalAlignment, doing the work through OpenPDF.
package com.itextpdf.layout.properties;

import com.lowagie.text.Element;

public enum VerticalAlignment {
    /**
     * Has no BOTTOM, unlike iText.
     */
    TOP(Element.ALIGN_TOP), MIDDLE(Element.ALIGN_MIDDLE);

    private final int openPdfAlignment;

    VerticalAlignment(int openPdfAlignment) {
        this.openPdfAlignment = openPdfAlignment;
    }

    public int getOpenPdfAlignment() {
        return openPdfAlignment;
    }
}
