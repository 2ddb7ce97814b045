// Stand-in for React Native's RCTEventEmitter (react-android isn't served here; its bridge is native code): view events to JS.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

/**
 * Lacks React Native's receiveTouches method.
 */
public interface RCTEventEmitter extends JavaScriptModule {
  void receiveEvent(int targetTag, String eventName, WritableMap event);
}
