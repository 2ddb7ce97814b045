// Stand-in for React Native's JavaScriptModule (react-android isn't served here; its bridge is native code): marker of interfaces that JS implements.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
