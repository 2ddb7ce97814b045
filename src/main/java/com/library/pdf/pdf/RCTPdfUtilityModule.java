/*
 * Provides a React Native module named "PdfUtility" with two JS methods. pdfToPng renders the
 * first page of a local PDF into a PNG on one background thread. It reuses existing output files
 * and uses a ".proc" marker file to detect failed runs. print queues a ViewShot on the UI thread
 * to snapshot a view into a temporary JPEG. The static helpers open documents with PdfiumCore,
 * render a bitmap and write it as PNG.
 */
package com.library.pdf.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.library.pdf.capture.ViewShot;
import com.library.pdfium.PdfDocument;
import com.library.pdfium.PdfiumCore;
import com.library.pdfium.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RCTPdfUtilityModule extends ReactContextBaseJavaModule {
  /**
   * Lives in the cache directory; createTempFile deletes any earlier copy before each print.
   */
  private static final String TEMP_FILE = "PrintArticleGraph" + ".jpeg";
  /**
   * A single worker thread makes pdfToPng jobs run one at a time, in the order they were called.
   */
  private ExecutorService executors = Executors.newFixedThreadPool(1);


  public RCTPdfUtilityModule(ReactApplicationContext context) {
    super(context);
  }

  @ReactMethod
  public void pdfToPng(final ReadableMap data, final Promise promise) {
    executors.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // Any failure while reading these keys is caught below and rejects the promise.
          String source = data.getString("source");
          String destination = data.getString("destination");
          boolean isDoubleTruck = data.getBoolean("isDoubleTruck");
          int pngWidthLimit = data.getInt("pngWidthLimit");

          File file      = new File(destination);
          // Marker file present while a page is being generated
          File fileProc  = new File(destination+".proc");

          // Swaps the file name for "text.png" in the same directory, e.g. "/a/p1.png" becomes
          // "/a/text.png". String.replace changes every occurrence of the name in the path.
          String destinationTextFile = destination.replace(file.getName(), "text.png");
          File fileText = new File(destinationTextFile);

          // Checks run in order: an existing PNG, then text.png, then the marker. Any of them ends
          // the job without rendering.
          if (file.exists()) {
            promise.resolve(destination);
          } else if (fileText.exists()) {
            promise.resolve(destinationTextFile);
          } else if (fileProc.exists()) {
            // Jobs run one at a time, so a marker found here was left by a run that never reached
            // its delete. The page is rejected instead of being retried.
            promise.reject(new Exception("Impossible to generate png on this page " + destination));
          } else {
            try {
              // If the marker cannot be created, the error is only printed and generation still
              // goes ahead.
              fileProc.createNewFile();
            } catch (IOException e) {
              e.printStackTrace();
            }

            long start = System.currentTimeMillis();
            Log.d(getName(), "Start to generate png for "+source);
            Context context = getReactApplicationContext();
            // Always renders page 0. It returns null instead of throwing when rendering fails.
            Bitmap bitmap = generatePngThumbnail(context, source,0, pngWidthLimit, isDoubleTruck);

            long end = System.currentTimeMillis();
            Log.d(getName(), "generated png for "+source+" in "+(((float) (end-start))/1000));

            try {
              if (bitmap == null) {
                promise.reject(new NullPointerException("Bitmap null"));
              } else {
                saveImage(bitmap, destination);
                promise.resolve(destination);
              }
            } finally {
              // The marker is removed whether saving succeeded or threw; a save error then reaches
              // the outer catch.
              fileProc.delete();
            }
            long finish = System.currentTimeMillis();
            Log.d(getName(), "finish to generate png for "+source+" in "+(((float) (finish-start))/1000));
          }
        } catch (Exception | OutOfMemoryError e) {
          promise.reject(e);
        }
      }
    });
  }

  /**
   * Reads page 0 whatever activePage is, and returns the size in a map under "width" and "height".
   * Any exception or OutOfMemoryError yields null.
   */
  public static HashMap<String, Integer> getPageSize(Context context, String source, int activePage) {
    try {
      Size size;
      HashMap<String, Integer> map = new HashMap<>();
      PdfiumCore pdfiumCore = new PdfiumCore(context);
      PdfDocument document = pdfiumCore.newDocument(context.getContentResolver().openFileDescriptor(Uri.fromFile(new File(source)), "r"));
      size = pdfiumCore.getPageSize(document, 0);

      map.put("width", size.getWidth());
      map.put("height", size.getHeight());

      pdfiumCore.closeDocument(document);
      return map;
    } catch (Exception | OutOfMemoryError e){
      return null;
    }
  }

  public static Bitmap generatePngThumbnail(Context context, String source, int activePage, int pngWidthLimit, boolean isDoubleTruck) {
    try {
      Bitmap thumbnail;

      PdfiumCore pdfiumCore = new PdfiumCore(context);
      PdfDocument document = pdfiumCore.newDocument(context.getContentResolver().openFileDescriptor(Uri.fromFile(new File(source)), "r"));

      pdfiumCore.openPage(document, activePage);

      // The starting size is page 0's width and height in PDF points.
      int thumbnailMaxWidth = pdfiumCore.getPageWidthPoint(document, 0);
      int thumbnailMaxHeight = pdfiumCore.getPageHeightPoint(document, 0);

      // Smallest screen dimension in pixels, doubled for double-page spreads
      float screenSide = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
      if (isDoubleTruck) {
        screenSide = 2 * screenSide;
        pngWidthLimit = 2 * pngWidthLimit;
      }
      // The target width is the smaller of the limit and the screen side, and height scales by the
      // same ratio. Example: a 1080x1920 screen gives 1080; with limit 800 and a 600x842 pt page,
      // the ratio is 800/600=1.333 and the output is 800x1122. For a double-page spread both
      // values double, giving 1600 here.
      float ratio = ((float) Math.min(pngWidthLimit, (int) (screenSide))) / thumbnailMaxWidth;
      thumbnailMaxWidth = Math.min(pngWidthLimit, (int) (screenSide));
      thumbnailMaxHeight = (int) (thumbnailMaxHeight * ratio);

      // A ratio of 1.0 keeps the bitmap and the render area the same size.
      thumbnail = getPageBitmap(pdfiumCore, document, activePage, thumbnailMaxWidth, thumbnailMaxHeight, thumbnailMaxWidth, thumbnailMaxHeight, 1.0F);

      pdfiumCore.closeDocument(document);
      return thumbnail;
    } catch (Exception | OutOfMemoryError e) {
      return null;
    }
  }

  private static Bitmap getPageBitmap(PdfiumCore pdfiumCore, PdfDocument pdfDocument, int activePage, int widthPx, int heightPx, int maxWidthPx, int maxHeightPx, float ratio) {
    // ARGB_8888 uses 4 bytes per pixel, so 800x1122 needs about 3.6 MB.
    Bitmap b = Bitmap.createBitmap((int) (widthPx * ratio), (int) (heightPx * ratio), Bitmap.Config.ARGB_8888);
    pdfiumCore.renderPageBitmap(pdfDocument, b, activePage, 0, 0, (int) (maxWidthPx * ratio), (int) (maxHeightPx * ratio));
    return b;
  }

  /**
   * Reads the target view tag, scale, size and quality from options. The snapshot work is queued
   * with addUIBlock, and ViewShot settles the promise once it runs.
   */
  @ReactMethod
  public void print(final ReadableMap options, final Promise promise) {
    try {
      final File tempJPEGFile = createTempFile(getReactApplicationContext());

      final UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);

      final int tag = options.getInt("target");

      final double scale = options.getDouble("scale");

      final ReadableMap size = options.getMap("size");

      final double pdfQuality = options.getDouble("pdfQuality");

      ViewShot viewShot = new ViewShot(tag, scale, size, pdfQuality, tempJPEGFile, promise);

      uiManager.addUIBlock(viewShot);
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      // Any exception while setting up rejects with a fixed message; the cause is only printed.
      promise.reject("Failed to snapshot view tag ");
    }
  }

  /**
   * Creates missing parent directories and writes the bitmap as PNG (the quality value does not
   * affect lossless PNG). The bitmap is always recycled, so callers must not use it afterwards. An
   * error while closing or recycling replaces an earlier write error, and the last one caught is
   * rethrown.
   */
  public static void saveImage(Bitmap bmp, String filePath) throws Exception {
    Exception exception = null;
    FileOutputStream fileOutputStream = null;
    try {
      File file = new File(filePath);
      File parentDir = new File(file.getParent());
      if(!parentDir.exists()) {
        parentDir.mkdirs();
      }

      fileOutputStream = new FileOutputStream(file);
      // Marks the bitmap as having alpha and not premultiplied before it is compressed to PNG.
      bmp.setHasAlpha(true);
      bmp.setPremultiplied(false);
      bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
    } catch (Exception e) {
      exception = e;
    } finally {
      try {
        if (fileOutputStream != null) {
          fileOutputStream.close();
        }
        if (bmp != null && !bmp.isRecycled()) {
          bmp.recycle();
        }
      }
      catch (Exception e)
      {
        exception = e;
      }
    }

    if (exception != null) {
      throw exception;
    }
  }

  private File createTempFile(final Context context)
  {
    // Returns the path only: an existing file is deleted, and no new file is created here.
    final String filename = context.getCacheDir().getPath() + "/" + TEMP_FILE;
    final File file = new File(filename);

    if (file.exists())
    {
      file.delete();
    }

    return file;
  }

  @Override
  public String getName() {
    // JS looks this module up by this name.
    return "PdfUtility";
  }
}
