/*
 * Base for tracker events. The generic Builder puts flat fields into an MPayload and nested
 * sections into the event's ctx map. build() encodes ctx into the payload under "cx"/"co", clears
 * it and gives the payload to the event. Subclasses supply the event code, a new event object and
 * their own builder type.
 */
package com.obbetro.listener.tracker.events;

import android.text.TextUtils;

import com.obbetro.listener.tracker.MLogger;
import com.obbetro.listener.tracker.MPayload;
import com.obbetro.listener.tracker.MUserDB;
import com.obbetro.listener.tracker.MUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public abstract class MEvent {
    protected HashMap<String, Object> ctx = new HashMap<>();
    protected MPayload payload;
    protected MUserDB userDB;
    protected Integer scrollPercent = -1;

    protected MEvent() { }

    public abstract String getEvent();

    /**
     * payload is assigned only by Builder.build, so build must run first; each call adds the "e"
     * event code again.
     */
    public MPayload getPayload() {
        payload.add("e", getEvent());
        return payload;
    }

    public MUserDB getUserDB() { return userDB; }
    public Integer getScrollPercent() { return scrollPercent; }

    public MEvent build() {
        return this;
    }

    /**
     * The self-referencing type B lets the chained setters return the subclass builder, so
     * subclass-only methods stay reachable in a chain.
     */
    public static abstract class Builder<T extends MEvent, B extends Builder<T, B>> {
        protected static final String TAG = Builder.class.getSimpleName();

        protected final MPayload payload = new MPayload();
        protected MUserDB userDB;
        /**
         * These initializers call the abstract methods during base construction, before subclass
         * fields are initialized, so implementations must not depend on those fields.
         */
        protected T object = getObject();
        protected B thisObject = thisObject();

        protected abstract T getObject();
        protected abstract B thisObject();

        protected Builder() { }

        /**
         * A null key or value, or one that is empty after toString(), is skipped. With a null
         * context the pair goes to the payload, otherwise into the given map; for example ("pnum",
         * 3) stores "3".
         */
        protected B addValue(Object oKey, Object oVal, HashMap<String, Object> context) {
            if (oKey == null || oVal == null) {
                return thisObject;
            }

            String key = oKey.toString();
            String val = oVal.toString();

            if (key.length() > 0 && val.length() > 0) {
                if (context == null) {
                    payload.add(key, val);
                }
                else {
                    context.put(key, val);
                }
            }

            return thisObject;
        }

        protected B addValue(Object oKey, Object oVal) {
            return thisObject.addValue(oKey, oVal, null);
        }

        /**
         * Chosen for string-literal keys; only the value is checked for null or empty.
         */
        protected B addValue(String key, Object oVal) {
            if (oVal == null) {
                return thisObject;
            }

            String val = oVal.toString();

            if (val.length() > 0) {
                payload.add(key, val);
            }

            return thisObject;
        }

        public B pageUrl (Object url) { return thisObject.addValue( "url", url); }
        public B pageTitle(Object page) { return thisObject.addValue("page", page); }
        public B referrer (Object refr) { return thisObject.addValue("refr", refr); }
        public B userId (Object uid) { return thisObject.addValue("uid", uid); }

        /**
         * Also merges {"loggedIn": "1"/"0"} into the "userData" section, which combines with
         * email().
         */
        public B userId (Object uid, boolean loggedIn) {
            thisObject.userId(uid);
            thisObject.addCtxSection("userData", new HashMap<String, String>(){{
                put("loggedIn", loggedIn ? "1" : "0");
            }});
            return thisObject;
        }

        public B section (Object section) { return thisObject.addValue("sec", section); }
        /**
         * "By: Ann Lee and Bob Roe, Jr" loses the leading "by", and because " and " is found its
         * commas are removed. Splitting on " and "/" by " and trimming gives "Ann Lee|Bob Roe Jr".
         * Without those words, "Ann, Bob & Cy" splits on commas or ampersands into "Ann|Bob|Cy". A
         * given pattern is used as is.
         */
        public B author (String author, String pattern) {
            String[] parts;

            author = author.replaceAll("\n", " ");
            author = author.replaceAll("(?i)^by\\:", "by ");
            author = author.replaceAll("(?i)^\\s*by ", "");

            if (pattern == null) {
                pattern = "(?i)( and | by )";
                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(author);
                if (m.find()) {
                    author = author.replaceAll( ",", "");
                }
                else {
                    pattern = ",|\\&";
                }
            }

            parts = author.split(pattern);
            for (Integer i = 0; i < parts.length; i++) {
                parts[i] = parts[i].trim();
            }

            return thisObject.addValue("auth", TextUtils.join("|", parts));
        }

        public B author (String author) { return author(author, null); }
        public B author (String[] authors) { return thisObject.addValue("auth", TextUtils.join("|", authors)); }
        public B pageType (Object type) { return thisObject.addValue("ptype", type); }
        /**
         * Unlike most setters, prem is always added, as "1" or "0".
         */
        public B premium (boolean isPremium) { payload.add("prem", isPremium ? "1" : "0"); return thisObject; }

        /**
         * Converts to whole seconds since the epoch by integer division, so 1500 ms gives "1".
         */
        private B articleTime(String tag, Date date) {
            payload.add(tag, Long.toString(date.getTime() / 1000));
            return thisObject;
        }

        /**
         * An empty pattern falls back to a zoneless ISO-like pattern. Without a timezone the
         * formatter uses the device default zone. Unparsable input is logged and adds nothing.
         */
        private B articleTime(String tag, String dateStr, String pattern, String timezone) {
            if (pattern == null || pattern.length() == 0) {
                pattern = "yyyy-MM-dd'T'HH:mm:ss";
            }

            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                if (timezone != null && timezone.length() > 0) {
                    format.setTimeZone(TimeZone.getTimeZone(timezone));
                }
                return articleTime(tag, format.parse(dateStr));
            } catch (ParseException e ) {
                MLogger.d(TAG, "Invalid date format: %s", dateStr);
                return thisObject;
            }
        }

        public B articlePublishTime(Date date) {
            return articleTime("artpubt", date);
        }

        public B articlePublishTime(String dateStr, String pattern, String timezone) {
            return articleTime("artpubt", dateStr, pattern, timezone);
        }

        public B articleUpdateTime(Date date) {
            return articleTime("artupt", date);
        }

        public B articleUpdateTime(String dateStr, String pattern, String timezone) {
            return articleTime("artupt", dateStr, pattern, timezone);
        }

        public B metered (Object value) { return thisObject.addValue("metered", value); }
        public B publication (Object pubname) { return thisObject.addValue("pubname", pubname); }

        /**
         * Goes through addCtxSection, so repeated calls append to one list.
         */
        public B categories(List<String> values) {
            thisObject.addCtxSection("categories", new ArrayList<Object>(values));
            return thisObject;
        }

        public B appName (Object appname) { return thisObject.addValue("appname", appname); }
        public B referenceNav (Object refnav) { return thisObject.addValue("refnav", refnav); }
        public B articleId (Object artid) { return thisObject.addValue("artid", artid); }

        public B hierarchy (List<String> values) {
            payload.add("hier", TextUtils.join("|", values));
            return thisObject;
        }

        public B hierarchy (String hier) {
            // Splits on commas, pipes, colons or slashes along with the whitespace around them;
            // "News / World, Europe" becomes "News|World|Europe".
            String[] parts = hier.split("\\s*[,|:\\/]\\s*");
            for (Integer i=0; i < parts.length; i++) {
                parts[i] = parts[i].trim();
            }

            return thisObject.hierarchy(Arrays.asList(parts));
        }

        /**
         * Merged into the "userData" map, so it can sit beside loggedIn.
         */
        public B email (final String email) {
            thisObject.addCtxSection("userData", new HashMap<String, String>(){{
                put("email", email);
            }});
            return thisObject;
        }

        public B articleSource (Object src) { return thisObject.addValue("artsrc", src); }
        public B mediaType (Object type) { return thisObject.addValue("mediat", type); }
        public B articleType (Object type) { return thisObject.addValue("arttype", type); }
        public B characterCount (Object chrcnt) { return thisObject.addValue("chrcnt", chrcnt); }
        public B wordCount (Object wordcnt) { return thisObject.addValue("wrdcnt", wordcnt); }
        public B paragraphCount (Object paracnt) { return thisObject.addValue("paracnt", paracnt); }

        /**
         * -1 means "not set" and is skipped. Other values are clamped to 0–100, so 150 gives 100
         * and -5 gives 0, and the result is stored both on the event and as "scrollp".
         */
        public B scrollPercent (Object val) {
            Integer n;
            if (val == null) {
                return thisObject;
            }
            try {
                n = Integer.parseInt(val.toString());
                if (n != -1) {
                    object.scrollPercent = Math.max(Math.min(n, 100), 0);
                    thisObject.addValue("scrollp", object.scrollPercent);
                }
            } catch(NumberFormatException e) {
                MLogger.d(TAG, "Non-integer scrollPercent", val);
            }
            return thisObject;
        }
        public B pageNumber (Object value)  { return thisObject.addValue("pnum", value); }

        /**
         * putAll replaces same-named sections outright, unlike the merging in addCtxSection.
         */
        public B context(Map<String, Object> context) {
            if (context != null) object.ctx.putAll(context);
            return thisObject;
        }

        /**
         * Invalid JSON prints a stack trace and adds nothing.
         */
        public B context(String jsonString) {
            try {
                context(MUtil.toMap(jsonString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return thisObject;
        }

        /**
         * Merge rules: a map into an existing map is merged, and a map over a non-map replaces it.
         * An array or ArrayList is appended to an existing ArrayList, or starts a new list that
         * drops a non-list value. Anything else replaces. For example, ["a"] then ["b"] gives
         * ["a","b"].
         */
        public B addCtxSection(String section, Object value) {
            if (value == null) {
                return thisObject;
            }
            Object o = object.ctx.get(section);
            if (o != null) {
                if (value instanceof Map) {
                    if (o instanceof Map) {
                        ((Map) o).putAll((Map) value);
                    }
                    else {
                        object.ctx.put(section, value);
                    }
                }
                else if (value instanceof Object[] || value instanceof ArrayList) {
                    ArrayList<Object>list = o instanceof ArrayList ? (ArrayList<Object>) o : new ArrayList<Object>();
                    list.addAll(value instanceof ArrayList ? (ArrayList<Object>) value : Arrays.asList((Object[]) value));
                    object.ctx.put(section, list);
                }
                else {
                    object.ctx.put(section, value);
                }
            }
            else {
                object.ctx.put(section, value);
            }
            return thisObject;
        }

        public B userDB(MUserDB userDB) {
            object.userDB = userDB;
            return thisObject;
        }

        /**
         * ctx is encoded once and cleared, so a repeated build does not encode it twice; the event
         * then shares this builder's payload object.
         */
        public T build() {
            if (!object.ctx.isEmpty()) {
                payload.addMap(object.ctx, true, "cx", "co");
                object.ctx.clear();
            }
            object.payload = thisObject.payload;

            return object;
        }
    }
}
