// Replacement of the maker's PDFium wrapper (com.library.pdfium: native PDFium, not served here).
// Same calls as the callers use; PDFBox reads and draws the pages, and the pixels are copied into the Bitmap.
package com.library.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.library.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public class PdfiumCore {

    private final int dpi;

    public PdfiumCore(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /** Reads the whole PDF from the descriptor (and closes it); a broken PDF throws IOException. */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            return new PdfDocument(Loader.loadPDF(in.readAllBytes()));
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.doc.getNumberOfPages();
    }

    /** PDFBox reads pages on demand: only checks the page is there. */
    public long openPage(PdfDocument doc, int pageIndex) {
        doc.doc.getPage(pageIndex);
        return pageIndex;
    }

    /** As PDFium's: the page size in pixels at the screen's density (points * dpi / 72). */
    public Size getPageSize(PdfDocument doc, int index) {
        float[] points = points(doc, index);
        return new Size((int) (points[0] * dpi / 72), (int) (points[1] * dpi / 72));
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        return (int) points(doc, index)[0];
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return (int) points(doc, index)[1];
    }

    private static float[] points(PdfDocument doc, int index) {
        PDPage page = doc.doc.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return new float[] {turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight()};
    }

    /**
     * Draws the page at drawWidth x drawHeight pixels with its top-left corner at (startX, startY) of the bitmap.
     * As PDFium: the part of that rect inside the bitmap is painted white, then the page over it; the rest is left as it was.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawWidth, int drawHeight) {
        int left = Math.max(0, startX), top = Math.max(0, startY);
        int right = Math.min(bitmap.getWidth(), startX + drawWidth), bottom = Math.min(bitmap.getHeight(), startY + drawHeight);
        if (right <= left || bottom <= top) {
            return;
        }
        float[] points = points(doc, pageIndex);
        BufferedImage image = new BufferedImage(right - left, bottom - top, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setBackground(Color.WHITE); // PDFBox clears the page area with it
            g.clearRect(0, 0, image.getWidth(), image.getHeight());
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.translate(startX - left, startY - top);
            synchronized (doc) {
                doc.renderer.renderPageToGraphics(pageIndex, g,
                        drawWidth / points[0], drawHeight / points[1]);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        bitmap.setPixels(pixels, 0, image.getWidth(), left, top, image.getWidth(), image.getHeight());
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.doc.close();
        } catch (IOException ignored) {
        }
    }
}
