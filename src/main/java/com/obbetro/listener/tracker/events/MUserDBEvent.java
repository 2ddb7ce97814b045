/*
 * Defines the user-database event, whose getEvent code is "ud". Its nested builder has getObject
 * make a fresh instance and thisObject return itself, so the generic MEvent.Builder can fill it.
 */
package com.obbetro.listener.tracker.events;

/**
 *<p>UserDB event.</p>
 */
public class MUserDBEvent extends MEvent {
    protected static final String TAG = "MUserDBEvent";

    protected MUserDBEvent() {}

    @Override
    public String getEvent() { return "ud"; }


    public final static class Builder
            extends MEvent.Builder<MUserDBEvent, Builder> {
        @Override
        protected MUserDBEvent getObject() { return new MUserDBEvent(); }

        /**Instance of Builder class.
         * @return "this" of Builder class */
        @Override
        protected Builder thisObject() { return this; }

    }

}
