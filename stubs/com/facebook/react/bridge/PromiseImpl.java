// Stand-in for React Native's PromiseImpl (react-android isn't served here; its bridge is native code): settles once and hands "resolve <json>" / "reject <code> <message>" to JS.
package com.facebook.react.bridge;

import java.util.concurrent.atomic.AtomicBoolean;

public class PromiseImpl implements Promise {
  private static final String DEFAULT_CODE = "EUNSPECIFIED";
  private final AtomicBoolean settled = new AtomicBoolean();

  @Override public void resolve(Object value) {
    settle("resolve " + Arguments.toJson(value));
  }

  @Override public void reject(String code, String message) {
    settle("reject " + (code == null ? DEFAULT_CODE : code) + " " + message);
  }

  @Override public void reject(String code, Throwable throwable) {
    reject(code, throwable.getMessage());
  }

  @Override public void reject(String code, String message, Throwable throwable) {
    reject(code, message != null ? message : throwable.getMessage());
  }

  @Override public void reject(Throwable throwable) {
    reject(DEFAULT_CODE, throwable.getMessage());
  }

  /**
   * This stub drops userInfo, whereas React Native's PromiseImpl puts it into the error object
   * that the rejection hands to JS.
   */
  @Override public void reject(Throwable throwable, WritableMap userInfo) {
    reject(DEFAULT_CODE, throwable.getMessage());
  }

  @Override public void reject(String message) {
    reject(DEFAULT_CODE, message);
  }

  public boolean isSettled() {
    return settled.get();
  }

  private void settle(String line) {
    if (settled.compareAndSet(false, true)) {
      CatalystInstance.toJS(line);
    }
  }
}
