/*
 * Builds ad bid requests as an HTTP POST whose body is one JSON object of string fields.
 * serverRequest merges the device id, zone, screen size in dp, OS and language, the caller's app
 * info pairs, session depth, last known location, time zone and keywords into one map before
 * serializing it. Session depth per zone lives in private shared preferences as "seconds,count";
 * increaseSessionDepthCount advances it, while serverRequest only reads it. setAppInfoPairs must
 * run before serverRequest, and the context must be an Activity.
 */
package com.tordetec.appsponsorsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AdManager {
  private static String MNG_HOSTNAME = "tordetec-bidder.manage.com";
  private static final String MNG_TEST_HOSTNAME = "manage-bidder.dev02.manage.com";
  private static final boolean INTERNAL_TESTING = false;
  private static final String HOSTNAME = (INTERNAL_TESTING) ? MNG_TEST_HOSTNAME : MNG_HOSTNAME;
  private static String MNG_AD_PATH = "2/bid";
  public static String MNG_SDK_VERSION = "2.2.0";
  /**
   * Shared preferences file holding one "seconds,count" session entry per zone id.
   */
  private static final String PREFERENCE_DATA_NAME = "PrefTordeTecSDKData";

  /**
   * Reset to 0.0 by each serverRequest, then filled from the newest last known fix, if one exists.
   */
  public double locLatitude, locLongitude;
  /**
   * Stays null until setAppInfoPairs; each serverRequest appends an "sd" entry and possibly "lat"
   * and "lon" entries to it.
   */
  private LinkedList<BasicNameValuePair> appInfoPairs;
  private Context context;
  private String keywords = "";
  private boolean isInterstitial;
  private boolean testMode;

  public AdManager(Context context) {
    this.context = context;
    // Requests report instl=1 until setInterstitialView changes this.
    this.isInterstitial = true;
  }

  public HttpPost serverRequest(String zoneId) {
    String address = String.format("http://%s/%s", HOSTNAME, MNG_AD_PATH);
    String dpid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    Map<String, String> param = new Hashtable<String, String>();
    // A missing or empty id leaves "dpid" out entirely; otherwise it is sent as "and:" plus the
    // id.
    if (dpid != null && dpid.length() > 0)
      param.put("dpid", "and:" + dpid);

    // The zone id is percent-encoded, so "zone 1" is sent as "zone%201".
    param.put("zid", Uri.encode(zoneId));
    param.put("sdkv", MNG_SDK_VERSION);
    param.put("make", Build.PRODUCT);
    param.put("model", Build.MODEL);

    LinkedList<BasicNameValuePair> size = queryStringComponentCurrentSize();
    LinkedList<BasicNameValuePair> info = queryStringComponentDeviceInformation();

    // Hashtable.put replaces an existing key, so when two sources share a name the one merged
    // later wins.
    for (BasicNameValuePair q : size) {
      param.put(q.getName(), q.getValue());
    }

    for (BasicNameValuePair q : info) {
      param.put(q.getName(), q.getValue());
    }

    // Must come before the appInfoPairs loop, since it appends "lat" and "lon" to that list.
    setLastKnownLocation();

    // Reads the stored count without advancing it; a zone with no stored entry reports 1.
    appInfoPairs.add(new BasicNameValuePair("sd", Integer.toString(getSessionDepthCount(zoneId))));

    for (BasicNameValuePair q : appInfoPairs) {
      param.put(q.getName(), q.getValue());
    }

    if (isTestMode()) {
      param.put("test", "1");
    }

    // Always HTTPS on MNG_HOSTNAME, whatever INTERNAL_TESTING selects.
    String reqUrl = String.format("https://%s/%s", MNG_HOSTNAME, MNG_AD_PATH);
    BasicNameValuePair timeZone = queryStringComponentTimeZone();
    param.put(timeZone.getName(), timeZone.getValue());
    BasicNameValuePair kwd = queryStringComponentKeywords();
    if (kwd != null) {
      param.put(kwd.getName(), kwd.getValue());
    }
    HttpPost post = new HttpPost(reqUrl);
    try {
      // JSONObject turns the map into one flat object whose values are all strings, such as
      // {"zid":"abc","sdkv":"2.2.0"}.
      String json = new JSONObject(param).toString();
      // Every Java platform must support UTF-8, so the catch is not expected to run; if it did,
      // the post would go out without a body.
      post.setEntity(new StringEntity(json, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    return post;
  }

  /**
   * Returns width and height in dp as strings; before layout the measured size is 0, so it falls
   * back to the whole default display in pixels.
   */
  private LinkedList<BasicNameValuePair> queryStringComponentCurrentSize() {
    // Any context that is not an Activity throws ClassCastException here.
    View contentView = ((Activity) this.context).findViewById(android.R.id.content);
    float deviceWidth = contentView.getMeasuredWidth();
    float deviceHeight = contentView.getMeasuredHeight();

    if ((deviceWidth < 1) || (deviceHeight < 1)) {
      WindowManager wm = ((Activity) this.context).getWindowManager();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
          Point size = new Point();
          Display deviceDisplay = wm.getDefaultDisplay();
          deviceDisplay.getSize(size);

          deviceWidth = size.x;
          deviceHeight = size.y;
          
          Log.d("ApSDK", "level 13+ got device width " + String.valueOf(deviceWidth) + "and height " + String.valueOf(deviceHeight));
      } else {
          Display deviceDisplay = wm.getDefaultDisplay();
          deviceWidth = deviceDisplay.getWidth();
          deviceHeight = deviceDisplay.getHeight();
          
          Log.d("ApSDK", "got device width " + String.valueOf(deviceWidth) + "and height " + String.valueOf(deviceHeight));
      }
    }
    DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();

    // Pixels to dp: 1080 by 1920 at density 3.0 gives "360.0" and "640.0".
    deviceWidth = deviceWidth / displayMetrics.density;
    deviceHeight = deviceHeight / displayMetrics.density;
    LinkedList<BasicNameValuePair> ret = new LinkedList<BasicNameValuePair>();
    ret.add(new BasicNameValuePair("width", Float.toString(deviceWidth)));
    ret.add(new BasicNameValuePair("height", Float.toString(deviceHeight)));
    return ret;
  }

  /**
   * Splitting and rejoining keeps the text as it was, so "a,,b" stays "a,,b" and "" stays "". Only
   * a string of commas alone, such as ",,", yields no parts, since String.split drops trailing
   * empty strings, and then null is returned.
   */
  private BasicNameValuePair queryStringComponentKeywords() {
    String[] strings = this.keywords.split(",");
    if (strings.length < 1) {
      return null;
    }
    return new BasicNameValuePair("keywords", TextUtils.join(",", strings));
  }

  private BasicNameValuePair queryStringComponentTimeZone() {
    // Pattern "Z" gives the current offset from UTC in RFC 822 form, such as "-0800".
    SimpleDateFormat simpleDateformat = new SimpleDateFormat("Z", Locale.US);
    return new BasicNameValuePair("tz", simpleDateformat.format(new Date()));
  }

  private LinkedList<BasicNameValuePair> queryStringComponentDeviceInformation() {
    LinkedList<BasicNameValuePair> ret = new LinkedList<BasicNameValuePair>();

    ret.add(new BasicNameValuePair("os", "Android"));
    ret.add(new BasicNameValuePair("osv", Build.VERSION.RELEASE));
    ret.add(new BasicNameValuePair("instl", Integer.toString((this.isInterstitial ? 1 : 0))));
    ret.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
    return ret;
  }

  public boolean isTestMode() {
    return this.testMode;
  }

  public void setTestMode(boolean isTest) {
    this.testMode = isTest;
  }

  public void setAppInfoPairs(LinkedList<BasicNameValuePair> infoPairs) {
    // A copy, so the session depth and location added per request stay out of the caller's list.
    this.appInfoPairs = new LinkedList<BasicNameValuePair>(infoPairs);
  }

  public void setKeywords(String keyword) {
    this.keywords = keyword;
  }

  public void setInterstitialView(boolean isInterstitial) {
    this.isInterstitial = isInterstitial;
  }

  /**
   * Advances and stores one zone's session depth: a stored visit under 1200 seconds old continues
   * the session, otherwise the count restarts at 1. The time is rewritten on every call, so the
   * window slides: "1000,3" at 1500 becomes "1500,4", but at 2300 becomes "2300,1".
   */
  public int increaseSessionDepthCount(String zid) {
    long currentTime = System.currentTimeMillis() / 1000L;
    int updatedSessionDepthCount = 1;

    SharedPreferences pref = this.context.getSharedPreferences(PREFERENCE_DATA_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    int sessionTimeThresholdInSeconds = 1200;
    String sessionTimeAndCount = pref.getString(zid, "");
    if (sessionTimeAndCount.length() > 0) {
      String[] split = sessionTimeAndCount.split(",");
      if (split.length == 2) {
        int previousTime = Integer.parseInt(split[0]);
        int previousCount = Integer.parseInt(split[1]);
        if (currentTime - previousTime < sessionTimeThresholdInSeconds) {
          updatedSessionDepthCount = previousCount + 1;
        }
      }
    }

    editor.putString(zid, String.valueOf(currentTime) + "," + updatedSessionDepthCount);
    editor.commit();

    return updatedSessionDepthCount;
  }

  /**
   * Returns the stored count whatever the age of its timestamp; only increaseSessionDepthCount
   * applies the 1200 second window.
   */
  private int getSessionDepthCount(String zid) {
    int sessionDepthCount = 1;

    SharedPreferences pref = this.context.getSharedPreferences(PREFERENCE_DATA_NAME, Context.MODE_PRIVATE);
    String sessionTimeAndCount = pref.getString(zid, "");
    if (sessionTimeAndCount.length() > 0) {
      String[] split = sessionTimeAndCount.split(",");
      if (split.length == 2) {
        sessionDepthCount = Integer.parseInt(split[1]);
      }
    }
    return sessionDepthCount;
  }

  /**
   * Each call queries both GPS and network providers; a missing permission or absent provider is
   * logged and treated as no fix.
   */
  private void setLastKnownLocation() {
    this.locLatitude = 0.0D;
    this.locLongitude = 0.0D;
    LocationManager lm = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    
    Location gpsLocation;
    Location netLocation;
    
    try {
      gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    } catch (SecurityException e) {
      gpsLocation = null;
      Log.d("ApSDK", "Failed to retrieve GPS location: access appears to be disabled.");
    } catch (IllegalArgumentException e) {
      gpsLocation = null;
      Log.d("ApSDK", "Failed to retrieve GPS location: device has no GPS provider.");
    }
    
    try {
      netLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    } catch (SecurityException e) {
      netLocation = null;
      Log.d("ApSDK", "Failed to retrieve network location: access appears to be disabled.");
    } catch (IllegalArgumentException e) {
      netLocation = null;
      Log.d("ApSDK", "Failed to retrieve network location: device has no network provider.");
    }
    
    // Take the most recent of the non-null locations, if any.
    Location location = (gpsLocation != null && netLocation != null) ?
        (gpsLocation.getTime() > netLocation.getTime() ? gpsLocation : netLocation) :
          (gpsLocation != null ? gpsLocation : netLocation);

    if (location != null) {
      this.locLongitude = location.getLongitude();
      this.locLatitude = location.getLatitude();
      // A fix whose latitude or longitude is exactly 0.0 is not appended, though the fields keep
      // its values.
      if ((this.locLatitude != 0.0D) && (this.locLongitude != 0.0D)) {
        this.appInfoPairs.add(new BasicNameValuePair("lat", Double.toString(this.locLatitude)));
        this.appInfoPairs.add(new BasicNameValuePair("lon", Double.toString(this.locLongitude)));
      }
    }
  }
}
