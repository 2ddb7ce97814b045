// Stand-in for React Native's BaseViewManager (react-android isn't served here; its bridge is native code).
package com.facebook.react.uimanager;

import android.view.View;

public abstract class BaseViewManager<T extends View> extends ViewManager<T> {
}
