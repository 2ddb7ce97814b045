/*
 * Process-wide singleton that decodes graph images once per path, caches them, and crops each
 * GraphBox's rectangle out of the cached image. Visible boxes are queued on a single worker
 * thread, which posts the crop to the UI thread where it is set as the view's image. Hidden boxes
 * are cleared and removed from layout.
 */
package com.library.pdf.graph;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.UiThreadUtil;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GraphManager {
    private static GraphManager instance = null;
    private ExecutorService executors = Executors.newFixedThreadPool(1);
    private HashMap<String, Bitmap> graphBitmaps = new HashMap<>();

    private GraphManager() {
    }

    public static GraphManager getInstance() {
        if (instance == null) {
            synchronized (GraphManager.class) {
                if (instance == null) {
                    instance = new GraphManager();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so the worker, UI and snapshot threads share one cache. A missing file or
     * failed decode leaves no usable entry, so null is returned and the next call tries again.
     */
    public synchronized Bitmap getGraphBitmap(String path) {
        if(graphBitmaps.get(path) == null){
            File file = new File(path);
            if (file.exists()){
                try {
                    graphBitmaps.put(path, BitmapFactory.decodeFile(file.getAbsolutePath()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return graphBitmaps.get(path);
    }

    public Bitmap getBitmap(GraphBox view) {
        try {
            // Coordinates are truncated to int; a null source image or a rectangle that extends
            // past the source makes createBitmap throw, and any exception gives null.
            return Bitmap.createBitmap(
                getGraphBitmap(view.getPath()),
                (int) view.getOriginLeft(),
                (int) view.getOriginTop(),
                (int) view.getBoxWidth(),
                (int) view.getBoxHeight()
            );
        } catch (Exception e) {
            return null;
        }
    }

    void addToList(final GraphBox view) {
        try {
            if (view.isVisible()) {
                view.setVisibility(View.VISIBLE);
                executors.submit(new Runnable() {
                    @Override
                    public void run() {
                        renderBox(view);
                    }
                });
            } else {
                // Resource 0 clears the current image before the view is hidden.
                view.setImageResource(0);
                view.setVisibility(View.GONE);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    private void cropBitmap(final GraphBox view) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The crop itself runs here on the UI thread, not on the worker.
                view.setImageBitmap(getBitmap(view));
            }
        });
    }


    private void renderBox(GraphBox view) {
        try {
            Log.d("GRAPH_MANAGER_BOX", view.toString());
            cropBitmap(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
