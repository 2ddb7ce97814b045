/*
 * A layout that draws an image file stretched to fill its bounds. Decoding is lazy: a draw with no
 * usable bitmap posts a decode to the view's message queue, and a successful decode invalidates
 * the view so the next draw paints it. On OutOfMemoryError the decode retries with inSampleSize
 * raised by 2, and gives up once the size reaches 10.
 */
package com.library.pdf.png;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.io.File;

public class PngView extends RelativeLayout {

    private File path;
    /**
     * With steps of 2 from 1, the sample sizes tried are 1, 3, 5, 7 and 9; 11 is refused, so there
     * are at most five attempts.
     */
    private static final int IN_SAMPLE_SIZE_MAX = 10;
    private PaintFlagsDrawFilter antialiasFilter;
    private Bitmap background;
    private Paint paint;
    /**
     * Set while a decode is queued, so repeated draws don't queue a second one.
     */
    private boolean running = false;

    public PngView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.antialiasFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        this.paint = new Paint();
        // Layouts skip onDraw by default; this enables it.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getBackground() == null) {
            canvas.drawColor(Color.TRANSPARENT);
        }
        canvas.setDrawFilter(antialiasFilter);
        // A null or recycled bitmap triggers a fresh decode at full size.
        if (background == null || background.isRecycled()) {
            readBitmap(1);
        } else {
            drawBitmap(canvas, background);
        }
    }

    /**
     * Maps the whole bitmap onto the view's bounds, so the aspect ratio is not kept.
     */
    private void drawBitmap(Canvas canvas, Bitmap bitmap) {
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, getWidth(), getHeight()), paint);
    }

    private synchronized void readBitmap(final int inSampleSize) {
        if (path != null && path.exists() && !running && inSampleSize < IN_SAMPLE_SIZE_MAX) {
            running = true;
            this.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        bmOptions.inSampleSize = inSampleSize;
                        // The decode runs on the UI thread through post; a null result skips
                        // invalidate, so no redraw follows from this attempt.
                        background = BitmapFactory.decodeFile(path.getPath(), bmOptions);
                        if (background != null) {
                            invalidate();
                        }
                        running = false;
                    } catch (OutOfMemoryError e) {
                        // retry with a coarser sample size
                        running = false;
                        System.gc();
                        // Because running was cleared first, this call passes the guard and queues
                        // the coarser attempt.
                        readBitmap(inSampleSize + 2);
                    }
                }
            });
        }
    }

    public File getPath() {
        return path;
    }

    public void setPath(File path) {
        this.path = path;
        // Clearing background makes the next draw decode the new file.
        background = null; // the next draw reads the new file
        invalidate();
    }
}
