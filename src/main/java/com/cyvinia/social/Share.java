/*
 * Opens the system share chooser with a plain-text message; onCreate must run first to supply the
 * context and the log tag.
 */
package com.cyvinia.social;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Share {
	private Context mContext;
	private String mPackageName;

	public void onCreate(Context context, String packageName) {
		mContext = context;
		mPackageName = packageName;
	}

	/**
	 * The chooser is titled with the same text as the subject; a failure to start it is logged
	 * under the package name, not thrown.
	 */
	public void sharePlain(String title, String msg) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			mContext.startActivity(Intent.createChooser(intent, title));
		} catch (Exception e) {
			Log.e(mPackageName, "Can't share: " + e.toString());
		}
	}
}
