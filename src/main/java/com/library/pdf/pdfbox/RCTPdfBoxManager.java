/*
 * Exposes PdfBox to React Native as "RCTPdfBox" and forwards each JavaScript prop to the matching
 * setter on the view. After each batch of prop updates, it asks the shared PDFiumManager to render
 * or hide that view. Errors reach JavaScript through the registered onPdfError event.
 */
package com.library.pdf.pdfbox;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class RCTPdfBoxManager extends SimpleViewManager<PdfBox> {
    private static final String REACT_CLASS = "RCTPdfBox";

    private Context context;


    /**
     * Holds only the most recently created view; the prop setters work on the view passed to them.
     */
    private PdfBox pdfBox;

    private final PDFiumManager mgrInstance;


    public RCTPdfBoxManager(ReactApplicationContext reactContext) {
        this.context = reactContext;
        // The first manager to run creates the PDFiumManager singleton with this context.
        mgrInstance = PDFiumManager.getInstance(reactContext);
    }

    @Override
    public PdfBox createViewInstance(ThemedReactContext reactContext) {
        pdfBox = new PdfBox(reactContext);
        return pdfBox;
    }

    @ReactProp(name = "path")
    public void setPath(PdfBox pdfBox, String path) {
        pdfBox.setPath(path);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(PdfBox pdfBox, ReadableMap coord) {
        pdfBox.setCoordinates(coord);
    }

    @ReactProp(name = "pageSize")
    public void setPageSize(PdfBox pdfBox, ReadableMap pageSize) {
        pdfBox.setPageSize(pageSize);
    }

    @ReactProp(name = "scale")
    public void setScale(PdfBox pdfBox, float scale) {
        pdfBox.setScale(scale);
    }

    @ReactProp(name = "pageId")
    public void setPageId(PdfBox pdfBox, int id) {
        Log.d("RCTPdfBox", "set page id: " + id);
        pdfBox.setPageId(id);
    }

    @ReactProp(name = "artId")
    public void setArtId(PdfBox pdfBox, int id) {
        Log.d("RCTPdfBox", "set art id: " + id);
        pdfBox.setArtId(id);
    }

    @ReactProp(name = "visible")
    public void setVisible(PdfBox pdfBox, boolean visible) {
        pdfBox.setVisible(visible);
    }

    /**
     * Runs after every prop in the batch is applied, so the render sees a complete box; each
     * update batch queues a fresh render.
     */
    @Override
    public void onAfterUpdateTransaction(PdfBox view) {
        super.onAfterUpdateTransaction(view);
        mgrInstance.addToList(view);

    }

    /**
     * onPdfError is the event PDFiumManager.renderBox emits; registering it here lets JavaScript
     * receive it as a prop callback.
     */
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.<String, Object>builder()
                .put("onBoxDrawn", MapBuilder.of("registrationName", "onBoxDrawn"))
                .put("onPdfError", MapBuilder.of("registrationName", "onPdfError"))
                .build();
    }

    @Override
    public String getName() {
        return REACT_CLASS;  //dependency to link js and java class
    }

    /**
     * Empty, so dropping a view triggers no cleanup in the manager.
     */
    @Override
    public void onDropViewInstance(PdfBox view) {
    }
}
