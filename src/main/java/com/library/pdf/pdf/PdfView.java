/*
 * Hosts a PDF viewer inside React Native. It loads a document from a path and forwards the
 * viewer's load, error and draw callbacks to JavaScript as events for this view's id. The setters
 * only store a path, an offset and a visible size in dp. drawPdf turns that window into pixels at
 * the current zoom. It then either starts the first load, or asks the pages loader to reload when
 * the zoom changed or the window moved outside what is already loaded. Stored values take effect
 * only on the next drawPdf call.
 */
package com.library.pdf.pdf;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.library.viewer.PDFView;
import com.library.viewer.listener.OnDrawListener;
import com.library.viewer.listener.OnErrorListener;
import com.library.viewer.listener.OnLoadCompleteListener;
import com.library.viewer.util.FitPolicy;

import java.io.File;

public class PdfView extends PDFView implements OnLoadCompleteListener, OnErrorListener, OnDrawListener {

  private String path;
  private FitPolicy fitPolicy;
  private ThemedReactContext context;
  private float offsetX = 0;
  private float offsetY = 0;
  private float visibleWidth = 0;
  private float visibleHeight = 0;

  public PdfView(ThemedReactContext context, AttributeSet set) {
    super(context, set);
    // The fit policy is fixed to HEIGHT here; nothing in this class changes it afterwards.
    this.fitPolicy = FitPolicy.HEIGHT;
    this.context = context;
  }

  @Override
  public void loadComplete(int nbPages) {
    // The page count is not passed on; JS only learns that loading finished.
    context
      .getJSModule(RCTEventEmitter.class)
      .receiveEvent(
        getId(),
        "onPdfLoaded",
        null
      );
  }

  @Override
  public void onError(Throwable error) {
    WritableMap event = Arguments.createMap();
    // Only the throwable's message is forwarded, under the key "message".
    event.putString("message", error.getMessage());

    context
      .getJSModule(RCTEventEmitter.class)
      .receiveEvent(
        getId(),
        "onPdfError",
        event
      );
  }

  @Override
  public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {
    // Fires on every layer draw, so JS gets one onPdfDrawn per draw callback, with no page or size
    // data.
    context
      .getJSModule(RCTEventEmitter.class)
      .receiveEvent(
        this.getId(),
        "onPdfDrawn",
        null
      );

  }

  /**
   * Converts the dp window set from JS to pixels, then multiplies by the current zoom. Example:
   * offsetX 10 dp and visibleWidth 100 dp at density 2 and scale 1.5 give left (20*1.5)=30 and
   * right ((20+200)*1.5)=330.
   */
  private Rect getVisibleRectByReact() {

    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

    float xReact = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsetX, metrics);
    float yReact = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsetY, metrics);
    float widthReact = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, visibleWidth, metrics);
    float heightReact = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, visibleHeight, metrics);

    Rect pixelRect = new Rect();
    // The int casts truncate, so edges can be up to a pixel short of the exact product.
    pixelRect.left = (int) (xReact * getScale());
    pixelRect.top = (int) (yReact * getScale());
    pixelRect.right = (int) ((xReact + widthReact) * getScale());
    pixelRect.bottom = (int) ((yReact + heightReact) * getScale());

    return pixelRect;
  }

  public void drawPdf() {
    // Does nothing until a path has been set.
    if(path != null) {
      Rect visibleRect = getVisibleRectByReact();
      Rect loadedRect = getPagesLoader().getLoaded();

      Log.d("PDF_VIEW", "state: " + state);
      Log.d("PDF_VIEW", "visible rect: " + visibleRect);
      Log.d("PDF_VIEW", "loaded rect: " + loadedRect);

      // A full load is needed while the viewer is still in its default state, or when the loader
      // has no loaded rect yet.
      if(state == State.DEFAULT|| loadedRect == null) {
        Log.d("PDF_VIEW", "init pdf view");
        // Seeds the loader with the visible window before loading, so the first render is limited
        // to that area.
        getPagesLoader().setLoaded(visibleRect);
        useBestQuality(true);
        fromUri(getURI(path))
          .onLoad(this)
          .onError(this)
          .onDraw(this)
          .spacing(0)
          .enableAntialiasing(true)
          .enableAnnotationRendering(true)
          .pageFitPolicy(fitPolicy)
          .autoSpacing(false)
          .swipeHorizontal(true)
          .load();
      }else if(getScale()!=getPagesLoader().getLoadedScale()) {
        // The loaded pages were loaded at a different scale, so they are reloaded for the current
        // window even when it lies inside the loaded rect.
        Log.d("PDF_VIEW", "update");
        getPagesLoader().setLoaded(visibleRect);
        loadPages();
      }else if(!loadedRect.contains(visibleRect)) {
        // The scale is unchanged but the window reaches beyond the loaded rect; if the rect fully
        // contains it, no reload happens at all.
        Log.d("PDF_VIEW", "update");
        getPagesLoader().setLoaded(visibleRect);
        loadPages();
      }
    }
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setOffsetX(float offsetX) {
    this.offsetX = offsetX;
  }

  public void setOffsetY(float offsetY) {
    this.offsetY = offsetY;
  }

  private Uri getURI(final String uri) {
    Uri parsed = Uri.parse(uri);
    if (parsed.getScheme() == null || parsed.getScheme().isEmpty())
      parsed = Uri.fromFile(new File(uri));

    return parsed;
  }

  public void setVisibleWidth(float visibleWidth) {
    this.visibleWidth = visibleWidth;
  }

  public void setVisibleHeight(float visibleHeight) {
    this.visibleHeight = visibleHeight;
  }
}
