package com.cyvinia.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the store's catalogue, from a DETAILS_LIST entry of getSkuDetails.
 */
public class SkuDetails {
	private final JSONObject mJson;

	public SkuDetails(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getPrice() {
		return mJson.optString("price");
	}

	public String getDescription() {
		return mJson.optString("description");
	}
}
