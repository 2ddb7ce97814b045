// Replacement of the maker's PDFium wrapper (com.library.pdfium, native code, not served here):
// an open document, held as a PDFBox PDDocument with its renderer.
package com.library.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfDocument {
    final PDDocument doc;
    final PDFRenderer renderer;

    PdfDocument(PDDocument doc) {
        this.doc = doc;
        this.renderer = new PDFRenderer(doc);
    }
}
