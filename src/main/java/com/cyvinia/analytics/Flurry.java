/*
 * Wraps the Flurry analytics agent: onCreate builds it with the given key and logging flag, the
 * start and stop calls bracket a session, and the other methods log screens and events.
 */
package com.cyvinia.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Flurry {

  public void onCreate(Context context, String flurry_id, boolean logging_enabled) {
    new FlurryAgent.Builder().withLogEnabled(logging_enabled).build(context, flurry_id);
  }
  
  public void onStart(Context context) {
    FlurryAgent.onStartSession(context);
  }
  
  public void onStop(Context context) {
    FlurryAgent.onEndSession(context);
  }
  
  /**
   * Each screen view is logged as a plain event named after the screen.
   */
  public void nativeScreenName(String screenName) {
    FlurryAgent.logEvent(screenName);
  }
  
  public void nativeLogEvent(String cat, String act, String lab) {
    // The category becomes the event name, and the action and label are sent as its parameters.
    Map<String, String> params = new HashMap<String, String>();
    params.put("Action", act);
    params.put("Label", lab);
    FlurryAgent.logEvent(cat, params);
  }
  
  // Ends the timed event logged under this category.
  public void nativeLogTiming(String cat) {
    FlurryAgent.endTimedEvent(cat);
  }
  
}
