package com.sdkbox.plugin;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the SDKBox plug-in host (not served), with no plug-ins installed: it takes the
 * lifecycle calls, and handles neither the back key nor activity results.
 */
public class SDKBox {
	public static void init(Activity activity) {
	}

	public static void onStart() {
	}

	public static void onStop() {
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static void onDestroy() {
	}

	public static boolean onBackPressed() {
		return false;
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
