package com.tune;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tune attribution SDK, which is not served: it keeps what the app tells it and
 * logs each measurement (tag "Tune") instead of sending it to Tune's servers.
 */
public class Tune {
	private static final String TAG = "Tune";
	private static Tune sInstance;
	private final String mAdvertiserId;
	private boolean mExistingUser = false;
	private String mReferralSources = "";

	private Tune(String advertiserId) {
		mAdvertiserId = advertiserId;
	}

	public static Tune init(Context context, String advertiserId, String conversionKey) {
		sInstance = new Tune(advertiserId);
		Log.i(TAG, "init advertiser " + advertiserId + " for " + context.getPackageName());
		return sInstance;
	}

	public static Tune getInstance() {
		return sInstance;
	}

	public void setExistingUser(boolean existing) {
		mExistingUser = existing;
	}

	public void setReferralSources(Activity activity) {
		mReferralSources = "calling package " + activity.getCallingPackage() + ", data " + activity.getIntent().getDataString();
	}

	public void measureSession() {
		Log.i(TAG, "session advertiser " + mAdvertiserId + ", existing user " + mExistingUser + ", referral " + mReferralSources);
	}

	public void measureEvent(TuneEvent event) {
		Log.i(TAG, "event " + event + ", existing user " + mExistingUser);
	}
}
