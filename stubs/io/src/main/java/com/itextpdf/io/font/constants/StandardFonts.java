// Stands in for iText 7's StandardFonts, doing the work through OpenPDF.
package com.itextpdf.io.font.constants;

public final class StandardFonts {
    public static final String HELVETICA = "Helvetica";

    private StandardFonts() {
    }
}
