/*
 * Wraps a push payload held as a JSONObject and makes it Parcelable by writing it as its JSON
 * string. This lets PushHandler pass it in intent extras and PushHeadless read it back. Accessors
 * read fields from the JSON with fallbacks instead of throwing.
 */
package com.quadevia.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.WritableMap;
import com.quadevia.push.utils.MapUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Push implements Parcelable {

    protected JSONObject message;

    /**
     * Rebuilds the payload from the string that writeToParcel wrote; a parse failure leaves
     * message null.
     */
    protected Push(Parcel p) {
        try {
            message = new JSONObject(p.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Push(JSONObject msg) {
        message = msg;
    }

    /**
     * Returns null when the payload has no messageId key.
     */
    public String getMessageId() {
        return message.optString("messageId", null);
    }

    /**
     * Always returns true, so PushHandler starts the headless service for every background
     * message.
     */
    public boolean hasOnlyData(){
        return true;
    }

    public WritableMap toMap(){
        try {
            return MapUtil.convertJsonToWritableMap(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject getJson(){
        return message;
    }

  /**
   * Returns -1 when sentTime is missing or is not a number.
   */
  public long getSentTime(){
      try {
          return message.getLong(PushHandler.KEY_SENT_TIME);
      } catch (JSONException e) {
          e.printStackTrace();
      }
      return -1;
  }

  public int getTtl(){
      try {
          return message.getInt(PushHandler.KEY_TTL);
      } catch (JSONException e) {
          e.printStackTrace();
      }
      // Falls back to DEFAULT_TTL in seconds: 259200000 / 1000 = 259200, which is 72 hours.
      return PushHandler.DEFAULT_TTL / 1000;
  }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        if(message != null) {
            p.writeString(message.toString());
        }
    }

    /**
     * Creator required for class implementing the parcelable interface.
     */
    public static final Creator<Push> CREATOR = new Creator<Push>() {
        @Override
        public Push createFromParcel(Parcel p) { return new Push(p); }
        @Override
        public Push[] newArray(int size) { return new Push[size]; }
    };
}
