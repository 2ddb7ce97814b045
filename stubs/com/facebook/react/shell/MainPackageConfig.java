// Stand-in for React Native's MainPackageConfig (react-android isn't served here; its bridge is native code): an empty holder.
package com.facebook.react.shell;

public class MainPackageConfig {
}
