/*
 * Callbacks through which ActivityStarterModule reaches its host for reload, action-mode state and
 * initial props.
 */
package com.quadevia.tabridge.listeners;

import android.os.Bundle;

public interface ActivityStarterModuleListener {
    void onReload();

    boolean isActionModeVisible();

    Bundle getInitProps();
}
