/*
 * Base headless JS service that turns the Push passed under the message extra into the data of a
 * task named by the subclass.
 */
package com.quadevia.push;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import javax.annotation.Nullable;

public abstract class PushHeadless extends HeadlessJsTaskService {

  private static final long TIMEOUT_DEFAULT = 60000;

  protected abstract String getTaskName();

  /**
   * Returns null, so no task runs, when the intent, extras or converted map is missing or reading
   * the push throws. Otherwise the task gets a 60000 ms timeout and may also run in the
   * foreground.
   */
  @Override
  @Nullable
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    if (intent == null) return null;
    try {
      Bundle extras = intent.getExtras();
      if (extras == null) return null;
      Push push = intent.getParcelableExtra(PushHandler.MESSAGE);
      WritableMap data = push.toMap();
      if(data != null) {
          return new HeadlessJsTaskConfig(getTaskName(), data, TIMEOUT_DEFAULT, true);
        } else return null;
    } catch (Exception ex) {
        ex.printStackTrace();
        return null;
    }
  }

}
