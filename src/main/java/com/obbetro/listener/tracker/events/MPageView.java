/*
 * Page view event with code "pv"; it uses the base builder's fields with nothing added.
 */
package com.obbetro.listener.tracker.events;

// Page View Event
public class MPageView extends MEvent {
    protected static final String TAG = MPageView.class.getSimpleName();

    protected MPageView() { }

    public String getEvent() { return "pv"; }

    public final static class Builder extends MEvent.Builder<MPageView, Builder> {
        protected MPageView getObject() { return new MPageView(); }
        protected Builder thisObject() { return this; }
    }
}
