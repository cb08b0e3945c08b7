package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Stand-in for Google's Instance ID (play-services-iid is not served): it makes a random token
 * for each sender and scope, keeps it in the app's preferences until it is deleted, and gives the
 * same token again until then.
 */
public class InstanceID {
	private final SharedPreferences mTokens;

	private InstanceID(Context context) {
		mTokens = context.getSharedPreferences("com.google.android.gms.iid.tokens", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String key = authorizedEntity + "|" + scope;
		String token = mTokens.getString(key, null);
		if (token == null) {
			byte[] random = new byte[24];
			new SecureRandom().nextBytes(random);
			token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP);
			if (!mTokens.edit().putString(key, token).commit())
				throw new IOException("token not stored");
		}
		return token;
	}

	public void deleteToken(String authorizedEntity, String scope) throws IOException {
		if (!mTokens.edit().remove(authorizedEntity + "|" + scope).commit())
			throw new IOException("token not deleted");
	}
}
