/*
 * Builds action events with code "ev". The builder gathers action fields and offers in its own
 * map, and build() places them in the "action" context section before the base builder encodes the
 * context into the payload.
 */
package com.obbetro.listener.tracker.events;

import com.obbetro.listener.tracker.MUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Action Event
public class MActionEvent extends MEvent {
    protected static final String TAG = MActionEvent.class.getSimpleName();

    protected MActionEvent() { }

    public String getEvent() { return "ev"; }

    public final static class Builder extends MEvent.Builder<MActionEvent, Builder> {
        private final HashMap<String, Object> ctx = new HashMap<>();
        private List<MUtil.MapDef> offers = new ArrayList<>();

        protected MActionEvent getObject() { return new MActionEvent(); }
        /**
         * Goes through the base addValue, so null keys or values and empty strings are dropped and
         * values are stored as strings.
         */
        protected Builder addCtxValue(Object key, Object value) { return thisObject.addValue(key, value, ctx); }

        public Builder addContext(Map<String, Object> context) { return thisObject.addCtxSection("action", context); }
        public Builder type(String type) { addCtxValue("type", type); return this; }
        public Builder action(String action) { addCtxValue("action", action); return this; }
        public Builder category(Object category) { return addCtxValue("category", category); }
        /**
         * The list is copied, so later changes to the caller's list do not reach the event.
         */
        public Builder offers(List<MUtil.MapDef> offers) { this.offers = new ArrayList<>(offers); return thisObject; }
        public Builder addOffer(MUtil.MapDef offer) { offers.add(offer); return thisObject; }
        /**
         * data is stored as a map as given, bypassing the string conversion used by the other
         * setters.
         */
        public Builder data(Map<String, Object> data) { ctx.put("data", data); return thisObject; }
        public Builder custom(Object key, Object value) { return addCtxValue(key, value); }

        protected Builder thisObject() { return this; }

        /**
         * A copy of ctx is passed to addContext so that clearing ctx and offers afterwards leaves
         * the section intact; offers go in only when the list is non-empty.
         */
        public MActionEvent build() {
            if (!offers.isEmpty()) {
                ctx.put("offers", new ArrayList<>(offers));
            }
            if (!ctx.isEmpty()) {
                addContext(new HashMap<>(ctx));
                offers.clear();
                ctx.clear();
            }

            return super.build();
        }
    }
}
