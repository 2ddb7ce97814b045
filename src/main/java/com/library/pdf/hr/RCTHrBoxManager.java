/*
 * Exposes HrBox to React Native as the native component RCTHrBox. Each created box gets a listener
 * that turns its download, error and load callbacks into direct events sent to JS for that view's
 * id. Props copy values onto the box. After each batch of prop updates, or on the invalidate
 * command, the box's retry count is reset and the box is handed to the shared HrManager for
 * loading.
 */
package com.library.pdf.hr;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

public class RCTHrBoxManager extends SimpleViewManager<HrBox> {
    /**
     * Command id handled in receiveCommand; JS sends 0 to request a reload of a box.
     */
    private static final int INVALIDATE_BOX = 0;
    private static final String REACT_CLASS = "RCTHrBox";
    private final HrManager mgrInstance;
    private ReactApplicationContext reactContext;

    /**
     * ctor
     * @param reactContext
     */
    public RCTHrBoxManager(ReactApplicationContext reactContext) {
        super();
        // get current instance
        this.mgrInstance = HrManager.getInstance();
        this.reactContext = reactContext;
    }

    /**
     * Create view instance
     * @param context
     * @return HrBox
     */
    @Override
    public HrBox createViewInstance(ThemedReactContext context) {
        HrBox view = new HrBox(context);
        // The download and error callbacks fire from getBitmap, normally on a pool thread, while
        // load end fires on the UI thread. dispatchEvent sends each one through the JS event
        // emitter either way.
        view.setListener(new OnDownloadListener() {
            @Override
            public void onDownloaded(HrBox view) {
                dispatchEvent(view, HrManager.EVENT_HR_DOWNLOADED);
            }

            @Override
            public void onError(HrBox view, Throwable e) {
                dispatchEvent(view, HrManager.EVENT_HR_ERROR, e);
            }

            @Override
            public void onLoadEnd(HrBox view) {
                dispatchEvent(view, HrManager.EVENT_HR_LOADED);
            }
        });
        return view;
    }

    /**
     * Set Box Name
     * @param view
     * @param name
     */
    @ReactProp(name = "name")
    public void setName(HrBox view, String name) {
        view.setName(name);
    }

    /**
     * Set Box Index
     * @param view
     * @param index
     */
    @ReactProp(name = "index")
    public void setIndex(HrBox view, int index) {
        view.setIndex(index);
    }

    /**
     * Set Hr Url
     * @param view
     * @param url
     */
    @ReactProp(name = "url")
    public void setUrl(HrBox view, String url) {
        view.setUrl(url);
    }

    /**
     * Set Hr Path
     * @param view
     * @param path
     */
    @ReactProp(name = "path")
    public void setPath(HrBox view, String path) {
        view.setPath(path);
    }

    /**
     * Set Hr Zip Path
     * @param view
     * @param path
     */
    @ReactProp(name = "zipPath")
    public void setZipPath(HrBox view, String path) {
        view.setZipPath(path);
    }

    /**
     * Set Hr visible
     * @param view
     * @param visible
     */
    @ReactProp(name = "visible")
    public void setVisible(HrBox view, boolean visible) {
        view.setVisible(visible);
    }

    /**
     * set Hr graph type
     * @param view
     * @param graph
     */
    @ReactProp(name = "graph")
    public void setGraph(HrBox view, boolean graph) {
        view.setGraph(graph);
    }

    @Override
    public void onAfterUpdateTransaction(HrBox view) {
        super.onAfterUpdateTransaction(view);
        // Runs once after all props of an update are applied, so addToList sees the new path, url
        // and visible values together. Resetting retry to 0 gives the box a fresh MAX_RETRY
        // budget, and an update setting visible to false hides the box and clears its image
        // through this same path.
        view.setRetry(0);
        mgrInstance.addToList(view);
    }

    @Override
    public void receiveCommand(HrBox view, int commandId, ReadableArray args) {
        super.receiveCommand(view, commandId, args);

        // Command ids other than INVALIDATE_BOX fall through and do nothing.
        switch (commandId) {
            case INVALIDATE_BOX:
                view.setRetry(0);
                mgrInstance.addToList(view);
                break;
        }
    }

    /**
     * Dispatch event with error message
     * @param view
     * @param eventName
     * @param e
     */
    public void dispatchEvent(HrBox view, String eventName, Throwable e) {
        WritableMap event = Arguments.createMap();
        // getMessage can return null, in which case the event carries a null message.
        event.putString("message", e.getMessage());
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), eventName, event);
    }

    /**
     * Dispatch event without error message
     * @param view
     * @param eventName
     */
    public void dispatchEvent(HrBox view, String eventName) {
        WritableMap event = Arguments.createMap();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), eventName, event);
    }

    /**
     * The body is empty, so no per-view cleanup happens here when React Native drops a box.
     */
    @Override
    public void onDropViewInstance(HrBox view) {}

    @Override
    public Map<String,Object> getExportedCustomDirectEventTypeConstants() {
        // Maps each native event name to the JS prop that receives it; for example, topHrLoaded
        // reaches the component's onHrLoaded handler.
        return MapBuilder.<String,Object>builder()
                .put(HrManager.EVENT_HR_DOWNLOADED, MapBuilder.of("registrationName", "onHrDownloaded"))
                .put(HrManager.EVENT_HR_LOADED, MapBuilder.of("registrationName", "onHrLoaded"))
                .put(HrManager.EVENT_HR_ERROR, MapBuilder.of("registrationName", "onHrError"))
                .build();
    }

    @Override
    public String getName() {
        // JS looks up the native component by this name.
        return REACT_CLASS;
    }
}
