/*
 * An image view for one rectangular region of a PDF page. It stores the file path, page size, box
 * origin and size in page units, a scale of at least 1, a visibility flag and two ids.
 * PDFiumManager reads the getters to compute the render. setBitmap moves the result to the UI
 * thread, because rendering runs on the manager's executor. getKey and equals identify a box only
 * by scale, pageId and artId, not by path or coordinates.
 */
package com.library.pdf.pdfbox;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.library.pdf.Box;

public class PdfBox extends Box {
    private String path;
    private float scale;
    private double pageWidth;
    private double pageHeight;
    private double top;
    private double left;
    private double boxWidth;
    private double boxHeight;
    private Bitmap bitmap;
    private boolean visible;
    private int artId;
    private int pageId;


    public PdfBox(Context context) {
        super(context);
    }


    /**
     * Expects a map with numeric "width" and "height".
     */
    public void setPageSize(ReadableMap pageSize) {
        this.pageWidth = pageSize.getDouble("width");
        this.pageHeight = pageSize.getDouble("height");
    }


    /**
     * Expects an "origin" map with x and y and a "size" map with width and height; y becomes the
     * top and x the left.
     */
    public void setCoordinates(ReadableMap coordinates) {
        ReadableMap origin = coordinates.getMap("origin");
        this.top = origin.getDouble("y");
        this.left = origin.getDouble("x");
        ReadableMap size = coordinates.getMap("size");
        this.boxWidth = size.getDouble("width");
        this.boxHeight = size.getDouble("height");
    }


    public void setPageWidth(double pageWidth) {
        this.pageWidth = pageWidth;
    }

    public void setPageHeight(double pageHeight) {
        this.pageHeight = pageHeight;
    }

    public void setOrigY(double top) {
        this.top = top;
    }

    public void setOrigX(double left) {
        this.left = left;
    }




    public void setBoxWidth(double boxWidth) {
        this.boxWidth = boxWidth;
    }


    public void setBoxHeight(double boxHeight) {
        this.boxHeight = boxHeight;
    }


    /**
     * Clamps to at least 1: 0.5 becomes 1, and 2.5 stays 2.5.
     */
    public void setScale(float scale) {
        this.scale = Math.max(scale, 1);
    }


    public void setPath(String path) {
        this.path = path;
    }


    public String getPath() {
        return path;
    }


    public float getScale() {
        return scale;
    }


    public double getPageWidth() {
        return pageWidth;
    }


    public double getPageHeight() {
        return pageHeight;
    }


    public double getOriginTop() {
        return top;
    }


    public double getOriginLeft() {
        return left;
    }


    public double getBoxWidth() {
        return boxWidth;
    }


    public double getBoxHeight() {
        return boxHeight;
    }

    public void setArtId(int artId) {
        this.artId = artId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    /**
     * Example: scale 2, pageId 3, artId 7 give "2.0_3_7", since the float prints with a decimal.
     */
    public String getKey() {
        return scale + "_" + pageId + "_" + artId;
    }

    @Override
    public String toString() {
        return "PdfBox{" +
                "path='" + path + '\'' +
                ", scale=" + scale +
                ", pageWidth=" + pageWidth +
                ", pageHeight=" + pageHeight +
                ", top=" + top +
                ", left=" + left +
                ", boxWidth=" + boxWidth +
                ", boxHeight=" + boxHeight +
                ", artId=" + artId +
                ", pageId=" + pageId +
                '}';
    }

    /**
     * Two boxes are equal when their keys match, even if their paths or coordinates differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PdfBox) {
            return getKey().equals(((PdfBox) obj).getKey());
        }
        return false;
    }

    /**
     * Callers run on the manager's executor, so the bitmap is set on the UI thread.
     */
    public void setBitmap(final Bitmap bmp) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(bmp);
            }
        });
    }


    /**
     * Renders synchronously on the calling thread through the shared manager; the int scale widens
     * to double.
     */
    @Override
    public Bitmap getBitmap(int scale) {
        return PDFiumManager.getInstance(getContext()).getBitmap(this, scale);
    }

    /**
     * addToList reads this to choose between rendering and hiding the view.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
