// Stand-in for React Native's LifecycleState (react-android isn't served here; its bridge is native code).
package com.facebook.react.common;

public enum LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }
