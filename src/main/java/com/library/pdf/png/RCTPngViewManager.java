/*
 * Registers PngView as "RCTPngView" and turns the JavaScript path prop into a file. If the file is
 * missing, or anything throws while setting it, an onImageError event with an empty map goes to
 * the view's handler and the view keeps its previous path.
 */
package com.library.pdf.png;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.File;
import java.util.Map;

public class RCTPngViewManager extends SimpleViewManager<PngView> {
    private final ReactApplicationContext reactContext;
    private static final String REACT_CLASS = "RCTPngView";

    public RCTPngViewManager(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    protected PngView createViewInstance(ThemedReactContext reactContext) {
        return new PngView(reactContext, null);
    }

    /**
     * A null path makes new File throw, which the catch turns into onImageError.
     */
    @ReactProp(name = "path")
    public void setPath(PngView view, String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                view.setPath(file);
            } else {
                reactContext
                        .getJSModule(RCTEventEmitter.class)
                        .receiveEvent(
                                view.getId(),
                                "onImageError",
                                Arguments.createMap()
                        );
            }
        } catch (Exception e) {
            reactContext
                    .getJSModule(RCTEventEmitter.class)
                    .receiveEvent(
                            view.getId(),
                            "onImageError",
                            Arguments.createMap()
                    );
        }
    }


    /**
     * Registers onImageError so JavaScript can receive it as a prop callback.
     */
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.<String, Object>builder()
                .put("onImageError", MapBuilder.of("registrationName", "onImageError"))
                .build();
    }

    @Override
    public String getName() {
        return REACT_CLASS;  //dependency to link js and java class
    }
}
