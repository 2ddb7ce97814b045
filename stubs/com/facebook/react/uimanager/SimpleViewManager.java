// Stand-in for React Native's SimpleViewManager (react-android isn't served here; its bridge is native code).
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
