// Stands in for iText 7's PdfEncodings, doing the work through OpenPDF.
package com.itextpdf.io.font;

public final class PdfEncodings {
    public static final String IDENTITY_H = "Identity-H";

    private PdfEncodings() {
    }
}
