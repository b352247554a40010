/*
 * Parses a JSON array of event entries into AdEntry objects and stores each one in the config's
 * events collection, keyed by its type string. Each entry copies type, url, is_valid and
 * param.interval only when the key is present, so absent keys leave the defaults: null strings,
 * valid 0 and interval 0. TrackingEvent pairs each event constant with a short lowercase label.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;

import com.common.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdEntry {
  public enum TrackingEvent {
    APP_INIT("init"),
    AD_LOOKUP("lookup"),
    AD_READY("ready"),
    AD_FILL("fill"),
    AD_NOFILL("nofill"),
    VIDEO_IMPRESSION("impression"),
    VIDEO_FINISH("finish"),
    VIDEO_CLOSE("close"),
    VIDEO_ERROR("error");
    private String label;
    TrackingEvent(String label) {
      this.label = label;
    }
    public String getLabel() {
      return label;
    }
  }

  private String type;
  private String url;
  /**
   * Stays 0 when the JSON entry has no is_valid key.
   */
  private int valid = 0;
  private int interval;

  public static void parseAds(Context context, MovieRewardConfig movieRewardConfig, String json) {
    AdLogger adLogger = AdLogger.getInstance(context);
    try {
      // Empty input returns before parsing and leaves the events collection unchanged.
      if (AppUtils.isEmpty(json)) {
        return;
      }
      JSONArray ads = new JSONArray(json);
      for (int idx = 0; idx < ads.length(); idx++) {
        JSONObject ad = ads.getJSONObject(idx);
        AdEntry adEntry = new AdEntry();
        if (ad.has("type")) {
          adEntry.setType(ad.getString("type"));
        }
        if (ad.has("url")) {
          adEntry.setUrl(ad.getString("url"));
        }
        if (ad.has("is_valid")) {
          adEntry.setValid(ad.getInt("is_valid"));
        }
        if (ad.has("param")) {
          JSONObject param = ad.getJSONObject("param");
          if (param.has("interval")) {
            adEntry.setInterval(param.getInt("interval"));
          }
        }
        // Entries are stored under their type, so a later entry with the same type replaces an
        // earlier one.
        movieRewardConfig.events.put(adEntry.getType(), adEntry);
      }
    } catch (JSONException e) {
      // One malformed element drops every entry, including ones already stored by earlier elements
      // or earlier calls, so the config never keeps a partial result from a failed parse.
      movieRewardConfig.events.clear();
      adLogger.log("adfurikun", "JSONException");
      adLogger.logException("adfurikun", e);
    }
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public int getValid() {
    return valid;
  }

  public void setValid(int valid) {
    this.valid = valid;
  }

  public int getInterval() {
    return interval;
  }

  public void setInterval(int interval) {
    this.interval = interval;
  }
}
