package com.library.pdf.graph;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import javax.annotation.Nonnull;

public class RCTGraphBoxManager extends SimpleViewManager<GraphBox> {

    private final static String REACT_CLASS = "RCTGraphBox";
    private final GraphManager mgrInstance;

    public RCTGraphBoxManager(ReactApplicationContext reactContext) {
        super();
        mgrInstance = GraphManager.getInstance();
    }

    @Override
    @Nonnull
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    @Nonnull
    public GraphBox createViewInstance(@Nonnull ThemedReactContext reactContext) {
        return new GraphBox(reactContext);
    }

    @Override
    public void onDropViewInstance(@Nonnull GraphBox pdfBox) {
        //在此方法中，不保存对pdfBox的引用！
    }

    @ReactProp(name = "index")
    public void setIndex(GraphBox pdfBox, int index) {
        pdfBox.setIndex(index);
    }

    @ReactProp(name = "path")
    public void setPath(GraphBox pdfBox, String path) {
        pdfBox.setPath(path);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(GraphBox pdfBox, ReadableMap coordinates) {
        pdfBox.setCoordinates(coordinates);
    }

    @ReactProp(name = "pageSize")
    public void setPageSize(GraphBox pdfBox, ReadableMap pageSize) {
        pdfBox.setPageSize(pageSize);
    }

    @ReactProp(name = "visible")
    public void setVisible(GraphBox pdfBox, boolean visible) {
        pdfBox.setVisible(visible);
    }

    @Override
    public void onAfterUpdateTransaction(@Nonnull GraphBox pdfBox) {
        super.onAfterUpdateTransaction(pdfBox);
        mgrInstance.addToList(pdfBox);
    }
}
