/*
 * Image view for one graph region that stores a page size, a crop rectangle given as origin and
 * size, a source image path, an index and a visibility flag, all set from React props.
 * GraphManager reads the path and rectangle and crops the region from the shared decoded image. It
 * does this both for on-screen display and when getBitmap is asked for the page snapshot.
 */
package com.library.pdf.graph;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.react.bridge.ReadableMap;
import com.library.pdf.Box;

public class GraphBox extends Box {

    private String path;
    private double pageWidth;
    private double pageHeight;
    private int index;
    private boolean visible;

    private double top;
    private double left;
    private double boxWidth;
    private double boxHeight;

    public GraphBox(Context context) {
        super(context);
    }

    public void setPageSize(ReadableMap size) {
        pageWidth = size.getDouble("width");
        pageHeight = size.getDouble("height");
    }


    /**
     * Expects nested origin (x, y) and size (width, height) maps; these form the crop rectangle
     * inside the source image, in its pixels once truncated to int.
     */
    public void setCoordinates(ReadableMap coordinates) {
        ReadableMap origin = coordinates.getMap("origin");
        top = origin.getDouble("y");
        left = origin.getDouble("x");

        ReadableMap size = coordinates.getMap("size");
        boxWidth = size.getDouble("width");
        boxHeight = size.getDouble("height");

    }
    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public Bitmap getBitmap(int pdfQuality){
        GraphManager graphManager = GraphManager.getInstance();
        return graphManager.getBitmap(this);
    }

    @Override
    public String toString() {
        return "PdfBox{" +
          "path='" + path + '\'' +
          ", pageWidth=" + pageWidth +
          ", pageHeight=" + pageHeight +
          ", top=" + top +
          ", left=" + left +
          ", boxWidth=" + boxWidth +
          ", boxHeight=" + boxHeight +
          '}';
    }
}
