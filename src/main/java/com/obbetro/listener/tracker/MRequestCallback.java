/*
 * Receives the result of one sent event, with its payload either way.
 */
package com.obbetro.listener.tracker;

public interface MRequestCallback {

    public void onSuccess(Object result);

    public void onFailure(String errorMessage, Object result);

}
