// Stand-in for React Native's HeadlessJsTaskConfig (react-android isn't served here; its bridge is native code).
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

public class HeadlessJsTaskConfig {
  private final String taskKey;
  private final WritableMap data;
  private final boolean allowedInForeground;

  /**
   * timeout is ignored, unlike React Native.
   */
  public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
    this.taskKey = taskKey;
    this.data = data;
    this.allowedInForeground = allowedInForeground;
  }

  public String getTaskKey() {
    return taskKey;
  }

  public WritableMap getData() {
    return data;
  }

  public boolean isAllowedInForeground() {
    return allowedInForeground;
  }
}
