package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Stand-in for Google Cloud Messaging's receiver (play-services-gcm is not served): it hands each
 * RECEIVE broadcast, with its extras, to the app's service that filters for it.
 */
public class GcmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent.getAction()).setPackage(context.getPackageName());
		for (ResolveInfo info : context.getPackageManager().queryIntentServices(service, 0)) {
			service.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
			service.putExtras(intent);
			context.startService(service);
			return;
		}
	}
}
