/*
 * Loads images for HrBox views on a background pool and hands them to the UI thread. A box enters
 * through addToList, which schedules renderBox on the shared Scheduler while the box is visible
 * and under the retry limit. renderBox skips boxes already showing a bitmap; otherwise it calls
 * getBitmap and posts setImageBitmap plus onLoadEnd to the UI thread. getBitmap tries the local
 * file at the box's path, then an entry in the box's zip archive, then a download from its URL
 * saved to that path. One lazily created singleton owns the Scheduler, and the static queue
 * controls act on it.
 */
package com.library.pdf.hr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.UiThreadUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class HrManager {
    /**
     * These event names are dispatched by RCTHrBoxManager and registered there as direct events,
     * so JS receives them under the registration names mapped in
     * getExportedCustomDirectEventTypeConstants.
     */
    public static final String EVENT_HR_LOADED = "topHrLoaded";
    public static final String EVENT_HR_DOWNLOADED = "topHrDownloaded";
    public static final String EVENT_HR_ERROR = "topHrError";
    /**
     * addToList schedules a box only while its retry count is below this limit. A box whose count
     * reaches 2 stops being queued until RCTHrBoxManager resets the count to 0.
     */
    private static final int MAX_RETRY = 2;
    private Scheduler scheduler;
    private static HrManager instance;

    /**
     * ctor private
     */
    private HrManager() {
        init();
    }

    /**
     * sync singleton
     * @return HrManager
     */
    public static HrManager getInstance() {
        // Double-checked locking: the outer check avoids taking the lock once the instance exists,
        // and the inner check stops two threads that both saw null from each creating a manager.
        if (instance == null) {
            synchronized (HrManager.class) {
                if (instance == null) {
                    instance = new HrManager();
                }
            }
        }
        return instance;
    }

    /**
     * Clear Task Queue
     */
    public static void clearQueue() {
        // Pending tasks are dropped first, then startQueue builds a fresh Scheduler, so boxes
        // added afterwards go to the new executor with default pool sizes.
        if (getInstance().scheduler != null) {
            getInstance().scheduler.clear();
        }
        startQueue();
    }

    /**
     * Set Pool Size
     * @param size
     */
    public static void setPoolSize(int size) {
        if (getInstance().scheduler != null) {
            getInstance().scheduler.setPoolSize(size);
        }
    }

    /**
     * Start Queue
     */
    public static void startQueue() {
        // Replaces the scheduler field outright; tasks already running on the previous executor
        // are not waited for here.
        getInstance().init();
    }

    /**
     * init pool thread
     */
    public void init() {
        scheduler = new Scheduler();
    }

    /**
     * pause queue
     */
    public static void pauseQueue() {
        if (getInstance().scheduler != null) {
            getInstance().scheduler.pause();
        }
    }

    /**
     * resume queue
     */
    public static void resumeQueue() {
        if (getInstance().scheduler != null) {
            getInstance().scheduler.resume();
        }
    }

    /**
     * Add Box to Task Queue
     * @param view
     */
    void addToList(final HrBox view) {
        // An invisible box is never scheduled; it has its image cleared with resource id 0 and is
        // set GONE. A visible box whose retry count is at or above MAX_RETRY is left as it is.
        if (view.isVisible() && view.getRetry() < MAX_RETRY) {
            view.setVisibility(View.VISIBLE);
            try {
                // OutOfMemoryError is caught both around scheduling and inside the task. Each
                // catch requests a GC, raises the retry count and re-enters addToList, so counts 0
                // and 1 are re-queued and a count of 2 fails the MAX_RETRY check and ends the
                // loop.
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            renderBox(view);
                        } catch (OutOfMemoryError oom) { // catch oom error
                            System.gc();
                            view.setRetry(view.getRetry() + 1);
                            addToList(view);
                        }
                    }
                });
            } catch (OutOfMemoryError oom) { // catch oom error
                System.gc();
                view.setRetry(view.getRetry() + 1);
                addToList(view);
            }
        } else if (!view.isVisible()) {
            view.setImageResource(0);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Load bitmap with URL
     * @param view
     * @param out_name
     * @return Bitmap
     * @throws IOException
     */
    public static Bitmap getBitmapFromURL(HrBox view, String out_name) throws IOException {
        // get network data
        URL url = new URL(view.getUrl());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.connect();

        // input source
        File outFile = new File(out_name);
        // The response body is copied in 4096-byte chunks to out_name, which is the box's path, so
        // a later getBitmap finds it as a local file. Both streams are closed before the file is
        // decoded.
        try (InputStream is = conn.getInputStream(); OutputStream out = new FileOutputStream(outFile)) {
            int nRead;
            byte[] data = new byte[4096];
            // get data in stream
            while ((nRead = is.read(data)) != -1)
                out.write(data, 0, nRead);

            out.flush();
        } finally {
            conn.disconnect();
        }

        // bitmap factory decode
        return BitmapFactory.decodeFile(out_name, getImageConfig(view.isGraph()));
    }

    /**
     * config factory decode
     * @param isGraph
     * @return BitmapFactory.Options
     */
    private static BitmapFactory.Options getImageConfig(boolean isGraph) {
        BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
        // With inScaled off, the decoded bitmap keeps the image's own pixel size instead of being
        // scaled for screen density.
        bitmapOpts.inScaled = false;
        bitmapOpts.inDither = false;
        // Graph boxes decode as RGB_565 at 2 bytes per pixel with no alpha, and others as
        // ARGB_8888 at 4 bytes per pixel. A 1000x1000 image therefore takes about 2 MB instead of
        // 4 MB.
        bitmapOpts.inPreferredConfig = ((isGraph) ? Bitmap.Config.RGB_565: Bitmap.Config.ARGB_8888);
        return bitmapOpts;
    }

    /**
     * Load bitmap with Zip
     * @param view
     * @return Bitmap
     * @throws IOException
     * @throws OutOfMemoryError
     */
    private Bitmap bitmapFromZip(HrBox view) throws IOException, OutOfMemoryError {
        Bitmap bitmap = null;
        // get path
        String path = view.getZipPath();
        // get name
        String name = new File(view.getPath()).getName();
        // The entry is looked up by the file name of the box's path only, so path
        // /data/p/page1.png looks up entry page1.png at the archive root. A missing entry leaves
        // the result null, and the archive is closed after decoding.
        try (ZipFile zipFile = new ZipFile(path)) {
            // get zip entry
            ZipEntry zipEntry = zipFile.getEntry(name);
            if (zipEntry != null) {
                // zip input stream
                InputStream input = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                // bitmap factory
                bitmap = BitmapFactory.decodeStream(input, null, getImageConfig(view.isGraph()));
            }
        }
        return bitmap;
    }

    /**
     * Get bitmap of box
     * @param view
     * @return Bitmap
     */
    public Bitmap getBitmap(HrBox view) {
        // get attribute
        Bitmap bitmap = null;

        // Both paths must be non-null, because the File objects are built before the try block and
        // a failure here is not caught or reported to the listener.
        String path = view.getPath();
        String zipPath = view.getZipPath();
        File f = new File(path);
        File fZip = new File(zipPath);

        try {
            // first: get bitmap from local storage
            if (f.exists()) {
                Log.d("HR_MANAGER_FROM_FILE", view.toString());

                // load bitmap
                bitmap = BitmapFactory.decodeFile(path, getImageConfig(view.isGraph()));
                // A local file that exists but does not decode is deleted, and the same call then
                // falls through to the zip or URL source; a later download rewrites that path.
                if (bitmap == null) {
                    Log.d("HR_MANAGER_DELETE", path + ": " + f.delete());
                }
            }

            // second: get bitmap from zip archive
            if (bitmap == null) {
                // The zip archive takes precedence over the URL. When the archive exists, the URL
                // is not tried even if the entry is missing and the result stays null.
                if (fZip.exists()) {
                    Log.d("HR_MANAGER_FROM_ZIP", view.toString());

                    // load bitmap
                    bitmap = bitmapFromZip(view);
                } else if (view.getUrl() != null) {
                    // third: download from url
                    Log.d("HR_MANAGER_FROM_URL", view.toString());

                    // download bitmap
                    bitmap = getBitmapFromURL(view, path);
                    // onDownloaded fires only for the URL source, and only when the downloaded
                    // file decoded into a bitmap.
                    if (bitmap != null && view.getListener() != null) {
                        view.getListener().onDownloaded(view);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the three sources is reported through onError, and getBitmap
            // returns null. This runs on the calling thread, which is a pool thread for scheduled
            // tasks.
            if (view.getListener() != null) {
                view.getListener().onError(view, e);
            }
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Render BOX Image
     * @param view
     */
    private void renderBox(final HrBox view) {
        try {
            Log.d("HR_MANAGER_DRAW", view.toString());
            // A box whose drawable is already a BitmapDrawable is skipped, so re-adding a drawn
            // box causes no new decoding.
            if (!view.isDrawn()) {
                final Bitmap finalHrBitmap = getBitmap(view);
                if (finalHrBitmap != null) {
                    // push on ui thread
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        // The bitmap is applied on the UI thread, where Android requires view
                        // changes. onLoadEnd runs after it, so JS hears of the load only once the
                        // image is in place.
                        @Override
                        public void run() {
                            view.setImageBitmap(finalHrBitmap);
                            if (view.getListener() != null) {
                                view.getListener().onLoadEnd(view);
                            }
                        }
                    });
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            // OutOfMemoryError is caught here as well and reported through onError like any other
            // failure.
            if (view.getListener() != null) {
                view.getListener().onError(view, e);
            }
            e.printStackTrace();
        }
    }
}
