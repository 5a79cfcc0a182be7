// Stands in for iText 7's Image, doing the work through OpenPDF.
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.layout.properties.HorizontalAlignment;

public class Image {
    private final ImageData data;
    private Float width;
    private Float height;
    private boolean autoScale;
    private HorizontalAlignment horizontalAlignment;
    private Float fixedLeft;
    private Float fixedBottom;

    public Image(ImageData data) {
        this.data = data;
    }

    public Image setWidth(float width) {
        this.width = width;
        return this;
    }

    public Image setHeight(float height) {
        this.height = height;
        return this;
    }

    /** Scale to fit the given width/height (and the space it is put in), keeping the aspect ratio. */
    public Image setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
        return this;
    }

    public Image setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
        return this;
    }

    /** Places the image at an absolute position on the page (lower-left corner). */
    public Image setFixedPosition(float left, float bottom) {
        this.fixedLeft = left;
        this.fixedBottom = bottom;
        return this;
    }

    /** A scaled copy of the image as OpenPDF draws it. */
    public com.lowagie.text.Image toOpenPdf() {
        com.lowagie.text.Image img = com.lowagie.text.Image.getInstance(data.getOpenPdfImage());
        if (autoScale) {
            // A missing width or height becomes Float.MAX_VALUE, so the fit is never bounded by
            // the container, as it is in iText.
            img.scaleToFit(width != null ? width : Float.MAX_VALUE, height != null ? height : Float.MAX_VALUE);
        } else if (width != null && height != null) {
            img.scaleAbsolute(width, height);
        } else if (width != null) {
            img.scaleAbsolute(width, img.getHeight() * width / img.getWidth());
        } else if (height != null) {
            img.scaleAbsolute(img.getWidth() * height / img.getHeight(), height);
        }
        if (horizontalAlignment == HorizontalAlignment.CENTER) {
            img.setAlignment(com.lowagie.text.Image.MIDDLE);
        } else if (horizontalAlignment == HorizontalAlignment.RIGHT) {
            img.setAlignment(com.lowagie.text.Image.RIGHT);
        }
        if (fixedLeft != null) {
            img.setAbsolutePosition(fixedLeft, fixedBottom);
        }
        return img;
    }
}
