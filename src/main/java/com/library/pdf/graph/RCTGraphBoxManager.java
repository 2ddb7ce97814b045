/*
 * Exposes GraphBox to React Native under the name RCTGraphBox. Each prop setter only copies its
 * value onto the view. After a batch of prop updates has been applied, onAfterUpdateTransaction
 * hands the view to the shared GraphManager, so the crop is shown or hidden using every prop set
 * in that batch.
 */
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

    /**
     * Binds to the GraphManager singleton, so every box managed here goes through the same image
     * cache and worker.
     */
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
    public void onDropViewInstance(@Nonnull GraphBox graphBox) {
        //在此方法中，不保存对graphBox的引用！
    }

    @ReactProp(name = "index")
    public void setIndex(GraphBox graphBox, int index) {
        graphBox.setIndex(index);
    }

    @ReactProp(name = "path")
    public void setPath(GraphBox graphBox, String path) {
        graphBox.setPath(path);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(GraphBox graphBox, ReadableMap coordinates) {
        graphBox.setCoordinates(coordinates);
    }

    @ReactProp(name = "pageSize")
    public void setPageSize(GraphBox graphBox, ReadableMap pageSize) {
        graphBox.setPageSize(pageSize);
    }

    @ReactProp(name = "visible")
    public void setVisible(GraphBox graphBox, boolean visible) {
        graphBox.setVisible(visible);
    }

    /**
     * Runs after every prop update batch, so a box is re-cropped or hidden each time any of its
     * props change.
     */
    @Override
    public void onAfterUpdateTransaction(@Nonnull GraphBox graphBox) {
        super.onAfterUpdateTransaction(graphBox);
        mgrInstance.addToList(graphBox);
    }
}
