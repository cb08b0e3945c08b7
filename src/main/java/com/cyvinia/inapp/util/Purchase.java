/*
 * Wraps one owned item: the signed JSON and its signature are kept as given, and the JSON is
 * parsed once for the field getters.
 */
package com.cyvinia.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item: the store's signed INAPP_PURCHASE_DATA JSON and its signature.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final JSONObject mJson;

	public Purchase(String json, String signature) throws JSONException {
		mOriginalJson = json;
		mSignature = signature;
		mJson = new JSONObject(json);
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getDeveloperPayload() {
		// Null, not an empty string, when the purchase has no developerPayload.
		return mJson.optString("developerPayload", null);
	}

	public String getToken() {
		// Reads purchaseToken and falls back to token, giving an empty string when neither is
		// present.
		return mJson.optString("purchaseToken", mJson.optString("token"));
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String toString() {
		return "Purchase:" + mOriginalJson;
	}
}
