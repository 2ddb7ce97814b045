/*
 * Renders one React view into a single JPEG page file and settles a promise with the file's URI.
 * execute runs as a UI block, resolves the view by its React tag and rejects at once if none
 * exists. Otherwise a new background thread sizes a white page from the dp width and height and
 * scales the view to fit inside the margins. It then draws the bitmap of each direct PdfBox, HrBox
 * or GraphBox child at its scaled position and writes the page to the output file.
 */
package com.library.pdf.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.library.pdf.Box;
import com.library.pdf.graph.GraphBox;
import com.library.pdf.hr.HrBox;
import com.library.pdf.pdfbox.PdfBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ViewShot implements UIBlock {

  public static final String ERROR_UNABLE_TO_SNAPSHOT = "E_UNABLE_TO_SNAPSHOT";
  private static final String TAG = ViewShot.class.getSimpleName();

  private final int tag;
  private final double pdfQuality;
  private final File output;

  private final Promise promise;
  private double margin = 0;
  private double pageWidth = 0;
  private double pageHeight = 0;
  private double realScale;
  /**
   * Turns on antialiasing and bitmap filtering for the page canvas, so scaled box bitmaps are
   * smoothed.
   */
  private PaintFlagsDrawFilter antialiasFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
  /**
   * Options must hold width and height in dp; margin is optional, defaults to 0 and is subtracted
   * as-is from the page size in pixels on each side.
   */
  public ViewShot(int tag, double realScale, ReadableMap optionsMap, double pdfQuality, File output, Promise promise) {
    this.pageWidth = optionsMap.getDouble("width");
    this.pageHeight = optionsMap.getDouble("height");
    this.margin = optionsMap.hasKey("margin") ? optionsMap.getDouble("margin"): 0;
    this.tag = tag;
    this.realScale = realScale;
    this.pdfQuality = pdfQuality;
    this.output = output;
    this.promise = promise;
  }
  @Override
  public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
    final View view = nativeViewHierarchyManager.resolveView(this.tag);
    if (view == null) {
      Log.e(TAG, "No view found with reactTag: " + this.tag, new AssertionError());
      this.promise.reject(ERROR_UNABLE_TO_SNAPSHOT, "No view found with reactTag: " + this.tag);
      return;
    }

    captureViewImpl(view);
  }


  private void captureViewImpl(final View view) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        Bitmap mainBitmap = null;
        // View size in pixels multiplied by realScale; a zero-size view makes width or height 0
        // and leads to rejection.
        int width = (int) (view.getWidth() * realScale);
        int height = (int) (view.getHeight() * realScale);
        if (width > 0 && height > 0) {
          Context context = view.getContext();
          DisplayMetrics metrics = context.getResources().getDisplayMetrics();
          int bw = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) pageWidth, metrics);
          int bh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) pageHeight, metrics);
          // Example: a 1200x1600 px page with margin 20 and a 1000x2000 view gives a width rate of
          // 1.16 and a height rate of 0.78, so the content is shrunk by 0.78.
          float scaleRateHeight = ((float) (bh - margin * 2)) / height;
          float scaleRateWidth = ((float) (bw - margin * 2)) / width;
          float realScaleRate = 1;
          if (scaleRateWidth >= 1 && scaleRateHeight >= 1) { // both rates at least 1: keep the original size
          } else {
            // The smaller rate keeps both sides within the margins, so content is only ever
            // shrunk, never enlarged.
            realScaleRate = Math.min(scaleRateWidth, scaleRateHeight);
          }
          try {
              // RGB_565 has no alpha, so the page is filled white before any box is drawn.
              mainBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.RGB_565);
              Canvas canvas = new Canvas(mainBitmap);
              canvas.drawColor(Color.WHITE);
              canvas.setDrawFilter(antialiasFilter);
              Paint paint = new Paint();
              // Centers the scaled content; in the example, top is (1600-1560)/2 = 20 and left is
              // (1200-780)/2 = 210.
              double top = Math.max(0, ((bh - (height * realScaleRate)) / 2));
              double left = Math.max(0, ((bw - (width * realScaleRate)) / 2));
              // The view must be a ViewGroup; otherwise the cast throws and the catch below
              // rejects the promise.
              int childCount = ((ViewGroup) view).getChildCount();
              for (int i = 0; i < childCount; i++) {
                  View childView = ((ViewGroup) view).getChildAt(i);
                  // Only direct children of these three types are drawn; other children and nested
                  // descendants are skipped.
                  if(childView instanceof PdfBox || childView instanceof HrBox || childView instanceof GraphBox) {
                      Box boxView = (Box)childView;
                      Bitmap bitmap = boxView.getBitmap((int) pdfQuality);
                      if (bitmap == null) { // nothing to show for this box
                          continue;
                      }
                      Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                      // Child offsets are in view pixels, so they take both realScale and the fit
                      // rate before the centering offset is added.
                      float dleft = (float)(left + (boxView.getLeft() * realScale * realScaleRate));
                      float dtop = (float)(top + (boxView.getTop() * realScale * realScaleRate));
                      float dr = (float)(dleft + (boxView.getWidth() * realScale * realScaleRate));
                      float db = (float)(dtop + (boxView.getHeight()* realScale * realScaleRate));
                      RectF dst = new RectF(dleft, dtop, dr, db);
                      canvas.drawBitmap(bitmap, src, dst, paint);
                      recycleBitmap(bitmap);
                  }
              }
              try (FileOutputStream out = new FileOutputStream(output)) {
                  // Writes the page as a JPEG at quality 100; a false return from compress becomes
                  // an IOException, so the promise is rejected.
                  if (!mainBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                      throw new IOException("Impossible to write " + output);
                  }
              }
              promise.resolve(Uri.fromFile(output).toString());
          } catch (Exception error) {
            error.printStackTrace();
            promise.reject(error);
          }
        } else {
          promise.reject(new RuntimeException("Impossible to snapshot the view: view is invalid"));
        }
      }
    }).start();
  }

  private static final Object guardBitmaps = new Object();
  private static final Set<Bitmap> weakBitmaps = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());

  /**
   * Records the bitmap in a weak set under a lock; entries drop out once the bitmap is otherwise
   * unreachable.
   */
  private static void recycleBitmap(final Bitmap bitmap) {
    synchronized (guardBitmaps) {
      weakBitmaps.add(bitmap);
    }
  }
}
