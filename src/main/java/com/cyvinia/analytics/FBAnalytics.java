/*
 * Forwards game analytics to the Facebook app events logger. onCreate must run first to store the
 * Context, onResume and onPause mark the app active or inactive, and each logging call builds one
 * shared logger through createLogger before using it.
 */
package com.cyvinia.analytics;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class FBAnalytics 
{
	Context mContext;
	AppEventsLogger mLogger = null;

	public void onCreate(Context context) {
		mContext = context;
	}
	
	public void onResume() {
		AppEventsLogger.activateApp(mContext);
	}
	
	public void onPause() {
		AppEventsLogger.deactivateApp(mContext);
	}
	
	/**
	 * Builds the logger on first use and reuses it after that, so any call that skipped this step
	 * would dereference a null mLogger.
	 */
	private void createLogger() {
		if (mLogger == null) {
			mLogger = AppEventsLogger.newLogger(mContext);
		}
	}
	
	public void nativeScreenName(String screen) {
		createLogger();
	}
	
	public void nativeLogEvent(String category, String event, String label) {
		createLogger();
		Bundle parameters = new Bundle();
		parameters.putString("Category", category);
		mLogger.logEvent(event, parameters);
	}
	
	public void nativeLogPurchase(double value, String currency) {
		createLogger();
		mLogger.logPurchase(BigDecimal.valueOf(value), Currency.getInstance(currency));
	}
	
	public void nativeLogTiming(String category) {
		createLogger();
	}
}
