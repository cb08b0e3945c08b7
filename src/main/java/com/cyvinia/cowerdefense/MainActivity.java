package com.cyvinia.cowerdefense;

import android.app.Activity;

import com.facebook.FacebookSdk;

/**
 * The first call of GameActivity.onCreate, before any SDK is used.
 */
public class MainActivity {
	public static void onCreate(Activity activity) {
		// FBAnalytics and the callback manager need the Facebook SDK initialised first.
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
	}
}
