package com.cyvinia.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.os.Bundle;

import com.cyvinia.cowerdefense.GameActivity;
import com.cyvinia.inapp.InApp;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host parts under Robolectric, shared by the start and the tests: the Android host's
 * NativeActivity, the native engine's stand-in and Play services being present.
 */
public class Shadows {
	/** What the engine stand-in was called with, as "name(args)", in order. */
	public static final List<String> engineCalls = new ArrayList<String>();
	/** What GoogleApiAvailability answers; 0 is Play services present. */
	public static int playServicesResult = 0;

	static synchronized void engine(String name, Object... args) {
		String call = name + "(" + Arrays.deepToString(args).replaceAll("^\\[|\\]$", "") + ")";
		engineCalls.add(call);
		System.out.println("engine <- " + call);
	}

	/** NativeActivity's own onCreate needs a dex class loader and loads the engine: run Activity's. */
	@Implements(NativeActivity.class)
	public static class NativeActivityShadow extends ShadowActivity {
		@RealObject
		private Activity realActivity;

		@Implementation
		protected void onCreate(Bundle savedInstanceState) {
			reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
		}
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}

	/** The engine's side of GameActivity's native methods. */
	@Implements(GameActivity.class)
	public static class EngineShadow extends NativeActivityShadow {
		@Implementation
		protected void onGcmToken(String token) {
			engine("onGcmToken", token);
		}

		@Implementation
		protected void onFbInviteResult(boolean invitedSomeone) {
			engine("onFbInviteResult", invitedSomeone);
		}

		@Implementation
		protected void setUpBreakpad(String path) {
			engine("setUpBreakpad", path);
		}
	}

	/** The engine's side of InApp's native methods. */
	@Implements(InApp.class)
	public static class InAppEngineShadow {
		@Implementation
		protected static void nativeUpdated(String sku, String price, String description, String signature,
				String origJson, boolean purchased) {
			engine("nativeUpdated", sku, price, description, signature, origJson, purchased);
		}

		@Implementation
		protected static void nativePurchaseFinished(String sku, String signature, String origJson) {
			engine("nativePurchaseFinished", sku, signature, origJson);
		}

		@Implementation
		protected static void nativeConsumeFinished(String sku) {
			engine("nativeConsumeFinished", sku);
		}

		@Implementation
		protected static void nativePurchaseFailed(boolean cancelled) {
			engine("nativePurchaseFailed", cancelled);
		}
	}

	@Implements(GoogleApiAvailability.class)
	public static class PlayServicesShadow {
		@Implementation
		protected int isGooglePlayServicesAvailable(Context context) {
			return playServicesResult;
		}
	}
}
