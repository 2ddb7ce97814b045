// Stand-in for React Native's DeviceEventManagerModule (react-android isn't served here; its bridge is native code): only the JS emitter interface the project uses.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
  }
}
