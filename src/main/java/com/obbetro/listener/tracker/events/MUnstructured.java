/*
 * Builds events with code "ue". Named fields are collected in ueCtx through the base addValue,
 * which stringifies them and drops null or empty ones. build() adds "eenv" = "m", encodes ueCtx
 * through unstructuredContext under "ue_px"/"ue_pr", and then runs the base build.
 */
package com.obbetro.listener.tracker.events;

import com.obbetro.listener.tracker.MUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

// UnstructEvent
public class MUnstructured extends MEvent {
    protected static final String TAG = MUnstructured.class.getSimpleName();

    protected MUnstructured() { }

    public String getEvent() { return "ue"; }

    public final static class Builder extends MEvent.Builder<MUnstructured, Builder> {
        private final HashMap<String, Object> ueCtx = new HashMap<>();

        protected MUnstructured getObject() { return new MUnstructured(); }
        protected Builder addUEValue(Object key, Object value) { return thisObject.addValue(key, value, ueCtx); }

        public Builder unstructuredContext(Map<String, Object> context) {
            // Writes straight into the payload, so the context is encoded at call time rather than
            // at build.
            payload.addMap(context, true, "ue_px", "ue_pr");
            return this;
        }

        /**
         * Invalid JSON prints a stack trace and adds nothing.
         */
        public Builder unstructuredContext(String jsonString) {
            try {
                unstructuredContext(MUtil.toMap(jsonString));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return this;
        }

        public Builder unstructuredName(String name) {
            addUEValue("ue_na", name);
            return this;
        }

        public Builder eaid(Object id) { return addUEValue("eaid", id); }
        public Builder ebuy(Object price) { return addUEValue("ebuy", price); }
        public Builder eadv(Object advertiser) { return addUEValue("eadv", advertiser); }
        public Builder ecid(Object contentid) { return addUEValue("ecid", contentid); }
        public Builder epid(Object placementid) { return addUEValue("epid", placementid); }
        public Builder esid(Object sourceid) { return addUEValue("esid", sourceid); }
        public Builder custom(Object key, Object value) { return addUEValue(key, value); }

        protected Builder thisObject() { return this; }

        /**
         * "eenv" is added only when at least one other value was collected. ueCtx is cleared after
         * encoding so that a second build does not add the values again.
         */
        public MUnstructured build() {
            if (!ueCtx.isEmpty()) {
                addUEValue("eenv", "m");
                unstructuredContext(ueCtx);
                ueCtx.clear();
            }

            return super.build();
        }
    }
}
