// Stand-in for React Native's ReadableMapKeySetIterator (react-android isn't served here; its bridge is native code).
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
  boolean hasNextKey();

  String nextKey();
}
