// Stands in for iText 7's ImageData, doing the work through OpenPDF.
package com.itextpdf.io.image;

/** A decoded image (PNG, JPEG, GIF, BMP...) held as an OpenPDF image. */
public class ImageData {
    private final com.lowagie.text.Image image;

    ImageData(com.lowagie.text.Image image) {
        this.image = image;
    }

    /** The decoded OpenPDF image; callers take a copy before scaling it. */
    public com.lowagie.text.Image getOpenPdfImage() {
        return image;
    }
}
