/*
 * Exposes the image queue's controls to JS under the module name HrModule. Each method forwards to
 * a static HrManager call that acts on the shared singleton's scheduler.
 */
package com.library.pdf.hr;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RCTHrModule extends ReactContextBaseJavaModule {

    /**
     * ctor
     * @param reactContext
     */
    public RCTHrModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Clear Queue
     */
    @ReactMethod
    public void clearQueue() {
        // Clearing drops pending loads and starts a fresh Scheduler, so an earlier setPoolSize
        // value does not carry over.
        HrManager.clearQueue();
    }

    /**
     * Set pool size
     * @param size
     */
    @ReactMethod
    public void setPoolSize(int size) {
        HrManager.setPoolSize(size);
    }

    /**
     * Pause queue
     */
    @ReactMethod
    public void pauseQueue() {
        HrManager.pauseQueue();
    }

    /**
     * Resume queue
     */
    @ReactMethod
    public void resumeQueue() {
        HrManager.resumeQueue();
    }

    @Override
    public String getName() {
        return "HrModule";
    }
}
