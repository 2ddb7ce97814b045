// Stand-in for React Native's ReactApplicationContext (react-android isn't served here; its bridge is native code).
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context);
  }
}
