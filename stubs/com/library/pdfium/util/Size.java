// Replacement of the maker's PDFium wrapper (com.library.pdfium, native code, not served here): a page size.
package com.library.pdfium.util;

public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
