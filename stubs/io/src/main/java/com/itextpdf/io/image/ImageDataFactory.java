// Stands in for iText 7's ImageDataFactory, doing the work through OpenPDF.
package com.itextpdf.io.image;

import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Image;

public final class ImageDataFactory {
    private ImageDataFactory() {
    }

    /** Decodes the image bytes; like iText, bad bytes give an unchecked exception. */
    public static ImageData create(byte[] bytes) {
        try {
            return new ImageData(Image.getInstance(bytes));
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
