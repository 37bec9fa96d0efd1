package de.dalrefen.pdftoolbox.sign.metadata;

/**
 * A rectangle on a PDF page: position, width and height in PDF units (1/72 inch).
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

    /**
     * "(x, y, width, height)".
     */
    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + width + ", " + height + ")";
    }
}
