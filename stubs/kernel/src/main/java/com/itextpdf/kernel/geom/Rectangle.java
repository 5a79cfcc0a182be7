// Stands in for iText 7's Rectangle, doing the work through OpenPDF.
package com.itextpdf.kernel.geom;

/**
 * Final fields here; iText's Rectangle can change them through setters.
 */
public class Rectangle {
    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public float getTop() {
        return y + height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
