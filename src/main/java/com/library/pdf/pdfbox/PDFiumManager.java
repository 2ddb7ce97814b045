/*
 * A process-wide singleton that opens PDF files through PdfiumCore, keeps one open document per
 * path, and renders a rectangular region of a page into a bitmap for a PdfBox view. addToList
 * queues a render of a visible box on a single-thread executor. That render calls getBitmap and
 * hands the result to the view, or sends an onPdfError event to JavaScript if it throws. The
 * document map and the last-access map are used under the manager's lock by the rendering methods
 * and by a sweep that a 30-second timer submits to the same executor. The sweep closes documents
 * idle for more than 60 seconds. Sizes convert page units to pixels at 150 per 72 units, times the
 * box scale.
 */
package com.library.pdf.pdfbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.library.pdfium.PdfDocument;
import com.library.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PDFiumManager {

    /**
     * Created lazily by getInstance, so the context of the first caller is the one kept.
     */
    private static PDFiumManager instance;
    private static final String TAG = "PDFIUM_MANAGER";
    private PdfiumCore core;
    /**
     * Keeps the application context, not the one passed in, and reads it through getContext for
     * the content resolver and display metrics.
     */
    private WeakReference<Context> context;
    /**
     * With one thread, renders and idle sweeps never overlap and run in submission order.
     */
    private ExecutorService executors;
    /**
     * Stays 0, so the private renderBmp always draws the first page.
     */
    private int pageNumber;
    /**
     * An entry can be null when opening failed; getDocument checks for null, not for presence, so
     * it retries the open on the next call.
     */
    private HashMap<String, PdfDocument> documents;
    /**
     * Milliseconds of each path's last getDocument call; entries stay after a document is closed,
     * and closeDocument then finds nothing and does nothing.
     */
    private HashMap<String, Long> lastDocumentsAccess;
    private CountDownTimer timer;

    private PDFiumManager(Context context) {
        core = new PdfiumCore(context);
        this.context = new WeakReference<>(context.getApplicationContext());
        executors = Executors.newFixedThreadPool(1);
        pageNumber = 0;
        documents = new HashMap<>();
        lastDocumentsAccess = new HashMap<>();
        // The anonymous subclass replaces PdfDocumentTimer's onFinish, so it must restart the
        // timer itself after queuing the sweep.
        timer = new PdfDocumentTimer() {
            @Override
            public void onFinish() {
                // closes idle documents on the render thread, never under a render that is using them
                executors.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (PDFiumManager.this) {
                                Set<String> keySet = lastDocumentsAccess.keySet();
                                if (core != null) {
                                    for (String key : keySet) {
                                        // The sweep runs every 30 s, so a document last used at
                                        // time t is closed at the first sweep after t + 60 s,
                                        // which is between 60 and 90 s later plus any queue wait.
                                        if (System.currentTimeMillis() - lastDocumentsAccess.get(key) > 60000) {
                                            Log.d(TAG, "close document: " + key);
                                            // Must run before the remove, because closeDocument
                                            // looks the document up in the map; the next
                                            // getDocument for this path opens it again.
                                            closeDocument(key);
                                            documents.remove(key);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Schedules the next sweep 30 s from now; without this line the idle check would
                // run only once.
                timer.start();
            }
        };
        timer.start();
    }

    /**
     * A later caller's context is ignored once the instance exists.
     */
    public static PDFiumManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PDFiumManager.class) {
                if (instance == null) {
                    instance = new PDFiumManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Opens on first use and stamps the access time that the idle sweep reads; callers hold the
     * manager lock.
     */
    private PdfDocument getDocument(String path) {
        if (documents.get(path) == null) {
            documents.put(path, openDocument(path));
        }
        lastDocumentsAccess.put(path, System.currentTimeMillis());
        Log.d(TAG, "get document: " + path);
        return documents.get(path);
    }


    public PdfiumCore getCore() {
        return core;
    }


    /**
     * Returns null when the descriptor can't be opened; page 0, the only page the render methods
     * draw, is opened right after loading.
     */
    public PdfDocument openDocument(String path) {
        PdfDocument doc = null;
        try {
            ParcelFileDescriptor fd = getContext().getContentResolver().openFileDescriptor(Uri.fromFile(new File(path)), "r");
            doc = core.newDocument(fd);
            core.openPage(doc, 0);
            Log.d(TAG, "open document: " + path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return doc;
    }

    private void closeDocument(String key) {
        if (core != null && documents.get(key) != null) {
            core.closeDocument(documents.get(key));
        }
    }

    void addToList(final PdfBox view) {
        if (view.isVisible()) {
            view.setVisibility(View.VISIBLE);
            executors.submit(new Runnable() {
                @Override
                public void run() {
                    renderBox(view);
                }
            });
        } else {
            view.setImageResource(0);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Example: scale 2 gives factor 2 × 150 / 72 ≈ 4.1667, and a box at origin (100, 50) sized 200
     * × 100 becomes start offsets -416, -208 and an 833 × 416 bitmap. The full page is drawn at
     * page size × factor and shifted so the box's top-left lands at the bitmap's origin.
     */
    public synchronized Bitmap getBitmap(PdfBox view, double scale) {
        Log.d("PDF_MANAGER_BOX" , view.toString());
        PdfDocument doc = getDocument(view.getPath());
        final double factor = (scale * 150) / 72;
        return renderBmp(core, doc, -(int) (view.getOriginLeft() * factor), -(int) (view.getOriginTop() * factor),
                (int) (view.getPageWidth() * factor),
                (int) (view.getPageHeight() * factor),
                (int) (view.getBoxWidth() * factor), (int) (view.getBoxHeight() * factor)
        );
    }

    /**
     * Runs on the executor thread; any exception goes to JavaScript as onPdfError with its
     * message, which requires the view's context to be a ReactContext.
     */
    private void renderBox(PdfBox view) {
        try {
            Log.d("PDF_MANAGER_BOX" , view.toString());
            view.setBitmap(getBitmap(view, view.getScale()));
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap event = Arguments.createMap();
            event.putString("message", e.getMessage());
            ((ReactContext) view.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "onPdfError", event);
        }
    }


    /**
     * The bitmap is the canvas size, while drawWidth and drawHeight give the whole page's pixel
     * size and the negative start offsets choose the visible window.
     */
    private Bitmap renderBmp(PdfiumCore core, PdfDocument doc, int startX, int startY,
                             int drawWidth, int drawHeight, int canvasWidth, int canvasHeight) {
        Bitmap bmp = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        bmp.setDensity(getContext().getResources().getDisplayMetrics().densityDpi);
        core.renderPageBitmap(doc, bmp, pageNumber, startX, startY, drawWidth, drawHeight);
        return bmp;
    }

    /**
     * Takes unscaled page units and applies the factor itself, always draws page 0, and takes
     * screen density from the given context.
     */
    public synchronized Bitmap renderBmp(Context context, String path, int startX, int startY,
                            int drawWidth, int drawHeight,
                            int canvasWidth, int canvasHeight, double scale) {

        final double factor = (scale * 150) / 72;
        Bitmap bmp = Bitmap.createBitmap((int)(canvasWidth * factor), (int)(canvasHeight * factor), Bitmap.Config.ARGB_8888);
        bmp.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        PdfDocument doc = getDocument(path);

        core.renderPageBitmap(doc, bmp, 0, (int) (-startX * factor), (int) (-startY * factor), (int) (drawWidth * factor), (int) (drawHeight * factor));
        return bmp;
    }

    private Context getContext() {
        return context.get();
    }

    /**
     * Duration and interval are both 30 s; the default onFinish simply restarts, so the timer
     * fires every 30 s until stopped.
     */
    abstract class PdfDocumentTimer extends CountDownTimer {
        public PdfDocumentTimer() {
            super(30 * 1000, 30 * 1000); // 30 secs
        }

        @Override
        public void onFinish() {
            start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

}
