package com.library.pdf.hr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.library.pdf.Box;

/**
 * Image view for one box. HrManager loads its bitmap from the local path first, then the zip
 * archive, then the url.
 */
public class HrBox extends Box {
    private String path;
    private int index;
    private String zipPath;
    private String url;
    private boolean visible;
    /**
     * Counts attempts that ended in OutOfMemoryError. HrManager stops scheduling at MAX_RETRY, and
     * RCTHrBoxManager resets it to 0 on each prop update or invalidate.
     */
    private int retry = 0;
    private OnDownloadListener listener;
    /**
     * When true, the bitmap is decoded as RGB_565 instead of ARGB_8888.
     */
    private boolean graph;
    private String name;

    /**
     * ctor
     * @param context
     */
    public HrBox(Context context) {
        super(context);

        // set scale type
        setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * getter listener
     * @return OnDownloadListener
     */
    public OnDownloadListener getListener() {
        return listener;
    }

    /**
     * setter listener
     * @param listener
     */
    public void setListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * setter path
     * @param path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * getter path
     * @return String
     */
    public String getPath() {
        return this.path;
    }

    /**
     * get index
     * @return int
     */
    public int getIndex() {
        return index;
    }

    /**
     * Set index
     * @param index
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * setter zip path
     * @param path
     */
    public void setZipPath(String path) { this.zipPath = path; }

    /**
     * getter zip path
     * @return String
     */
    public String getZipPath() {
        return this.zipPath;
    }

    /**
     * setter url
     * @param url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * getter url
     * @return String
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Get Bitmap
     * @param scale
     * @return Bitmap
     */
    @Override
    public Bitmap getBitmap(int scale) {
        // scale is not used; loading always goes through HrManager's path, zip, url order.
        return HrManager.getInstance().getBitmap(this);
    }

    /**
     * set visible
     * @param visible
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * is visible
     * @return boolean
     */
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * set retry
     * @param retry
     */
    public void setRetry(int retry) {
        this.retry = retry;
    }

    /**
     * get retry
     * @return int
     */
    public int getRetry() {
        return this.retry;
    }

    /**
     * get name
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * set name
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * is drawn
     * @return boolean
     */
    public boolean isDrawn() {
        // True only while a BitmapDrawable is set. Hiding clears the image with
        // setImageResource(0), so a box shown again is reloaded rather than skipped.
        return ((this.getDrawable() instanceof BitmapDrawable));
    }

    /**
     * set graphic type
     * @param graph
     */
    public void setGraph(boolean graph) {
        this.graph = graph;
    }

    public boolean isGraph() { return graph; }
    @Override
    public String toString() {
        return "HrBox{" +
                "path='" + path + '\'' +
                ", index=" + index +
                ", graph=" + graph +
                ", zipPath='" + zipPath + '\'' +
                ", url='" + url + '\'' +
                ", visible='" + visible + '\'' +
                ", drawn='" + isDrawn() + '\'' +
                '}';
    }
}
