// Stand-in for React Native's ReadableType (react-android isn't served here; its bridge is native code).
package com.facebook.react.bridge;

public enum ReadableType { Null, Boolean, Number, String, Map, Array }
