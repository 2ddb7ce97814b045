/*
 * Registers PdfView with React Native under the name "RCTPdf" and maps each JS prop to the
 * matching view setter. Once per prop-update batch it calls drawPdf, so all props of that batch
 * are in place before the view loads or reloads. It also declares the three direct events that
 * PdfView sends.
 */
package com.library.pdf.pdf;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class RCTPdfManager extends SimpleViewManager<PdfView> {

  private static final String REACT_CLASS = "RCTPdf";
  /**
   * Holds only the most recently created view; each createViewInstance replaces it.
   */
  private PdfView pdfView;
  public RCTPdfManager(ReactApplicationContext reactContext) {

  }

  @Override
  public PdfView createViewInstance(ThemedReactContext context) {
    // The view is built with a null attribute set, so all configuration arrives through the props
    // below.
    pdfView = new PdfView(context, null);
    return pdfView;
  }

  @ReactProp(name = "path")
  public void setPath(PdfView view, String path) {
    view.setPath(path);
  }

  @ReactProp(name = "offsetX")
  public void setOffsetX(PdfView view, float offsetX) {
    view.setOffsetX(offsetX);
  }

  @ReactProp(name = "offsetY")
  public void setOffsetY(PdfView view, float offsetY) {
    view.setOffsetY(offsetY);
  }

  @ReactProp(name = "visibleWidth")
  public void setVisibleWidth(PdfView view, float visibleWidth) {
    view.setVisibleWidth(visibleWidth);
  }

  @ReactProp(name = "visibleHeight")
  public void setVisibleHeight(PdfView view, float visibleHeight) {
    view.setVisibleHeight(visibleHeight);
  }

  @ReactProp(name = "scale")
  public void setScale(PdfView view, float scale) {
    // Zoom is applied to the view at once; drawPdf later compares it with the scale the pages were
    // loaded at.
    view.setScale(scale);
  }

  @ReactProp(name = "thumbnailRatio")
  public void setThumbnailRatio(PdfView view, float thumbnailRatio) {
    view.setThumbnailRatio(thumbnailRatio);
  }

  @ReactProp(name = "thumbnailMaxWidth")
  public void setThumbnailMaxWidth(PdfView view, int thumbnailMaxWidth) {
    view.setThumbnailMaxWidth(thumbnailMaxWidth);
  }

  @ReactProp(name = "thumbnailClear")
  public void setThumbnailClear(PdfView view, boolean thumbnailClear) {
    view.setThumbnailClear(thumbnailClear);
  }

  @ReactProp(name = "isDoubleTruck")
  public void setIsDoubleTruck(PdfView view, boolean isDoubleTruck) {
    view.setDoubleTruck(isDoubleTruck);
  }

  @Override
  public void onAfterUpdateTransaction(PdfView view) {
    super.onAfterUpdateTransaction(view);
    // Runs after every prop in the batch has been set, so drawPdf sees a consistent path, offset,
    // size and scale together.
    view.drawPdf();
  }

  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {

    // Each event is registered as a direct event whose registration name equals the event name, so
    // JS handlers use these same names.
    return MapBuilder.<String, Object>builder()
    .put("onPdfDrawn",
          MapBuilder.of("registrationName", "onPdfDrawn"))

        .put("onPdfError",
            MapBuilder.of("registrationName", "onPdfError"))

          .put("onPdfLoaded",
              MapBuilder.of("registrationName", "onPdfLoaded"))
          .build();
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public void onDropViewInstance(PdfView view) {
  }
}
