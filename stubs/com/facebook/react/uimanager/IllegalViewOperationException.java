// Stand-in for React Native's IllegalViewOperationException (react-android isn't served here; its bridge is native code).
package com.facebook.react.uimanager;

public class IllegalViewOperationException extends RuntimeException {
  public IllegalViewOperationException(String message) {
    super(message);
  }
}
