package com.cyvinia.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * onCreate must run before any other call; until then mTracker is null and every send throws.
 */
public class Google 
{
	private Tracker mTracker;
	
	public void onCreate(Context context, String tag) {
		GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
		mTracker = googleAnalytics.newTracker(tag);
	}
	
	public void nativeScreenName(String screen) {
		mTracker.setScreenName(screen);
		
		// Send a screen view.
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	public void nativeLogEvent(String category, String event, String label) {
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory(category)
		.setAction(event)
		.setLabel(label)
		.build());
	}
	
	/**
	 * Timing is sent as an event whose value is the seconds count.
	 */
	public void nativeLogTiming(String category, String term, int seconds) {
		mTracker.send(new HitBuilders.EventBuilder()
	    .setCategory(category)
		.setAction(term)
	    .setValue(seconds)
	    .build());
	}
}
