package com.library.pdf.hr;

/**
 * Told what becomes of a box's image: downloaded from its url, failed, or shown.
 */
public interface OnDownloadListener {
    void onDownloaded(HrBox view);

    /**
     * e is the failure that stopped this box's image.
     */
    void onError(HrBox view, Throwable e);

    void onLoadEnd(HrBox view);
}
