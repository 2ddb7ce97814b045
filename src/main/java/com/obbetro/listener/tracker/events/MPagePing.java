/*
 * Page ping event "pp"; the only addition to the base builder is a ping type sent as "pp_ev".
 */
package com.obbetro.listener.tracker.events;

public class MPagePing extends MEvent {
    protected static final String TAG = MPagePing.class.getSimpleName();

    protected MPagePing() { }

    public String getEvent() { return "pp"; }

    public final static class Builder extends MEvent.Builder<MPagePing, Builder> {
        protected MPagePing getObject() { return new MPagePing(); }
        protected Builder thisObject() { return this; }

        public Builder type(String type) { addValue("pp_ev", type); return this; }
    }
}
