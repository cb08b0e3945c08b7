/*
 * Sends screen views, events and timing values to a Google Analytics tracker. onCreate creates the
 * tracker from the tracking id and must precede every other call, since each one sends through
 * mTracker.
 */
package com.cyvinia.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Google 
{
	private Tracker mTracker;
	
	public void onCreate(Context context, String trackingId) {
		GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
		mTracker = googleAnalytics.newTracker(trackingId);
	}
	
	public void nativeScreenName(String screen) {
		// The screen name stays set on the tracker, so later hits also carry it until it is
		// changed again.
		mTracker.setScreenName(screen);
		
		// Send a screen view.
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	public void nativeLogEvent(String category, String action, String label) {
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory(category)
		.setAction(action)
		.setLabel(label)
		.build());
	}
	
	public void nativeLogTiming(String category, String action, int seconds) {
		// Timing is sent as an ordinary event hit, with the seconds carried as the event value.
		mTracker.send(new HitBuilders.EventBuilder()
	    .setCategory(category)
		.setAction(action)
	    .setValue(seconds)
	    .build());
	}
}
