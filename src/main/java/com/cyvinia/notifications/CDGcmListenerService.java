/*
 * Receives GCM push messages, URL-decodes the "message" field and the optional "notificationType"
 * field, and posts a system notification that opens GameActivity. The notification is shown only
 * while GameActivity is not visible and pushes are enabled for the context.
 */
package com.cyvinia.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cyvinia.cowerdefense.GameActivity;
import com.cyvinia.cowerdefense.R;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CDGcmListenerService extends GcmListenerService {

	private static final String TAG = "CDGcmListenerService";

	@Override
	public void onMessageReceived(String from, Bundle data) {
		try {
			// Both fields arrive URL-encoded in UTF-8, so for example "+" decodes to a space.
			String message = URLDecoder.decode(data.getString("message"), "UTF-8");
			String rawType = data.getString("notificationType");
			String type = rawType != null ? URLDecoder.decode(rawType, "UTF-8") : null;
			Log.d(TAG, "From: " + from);
			Log.d(TAG, "Message: " + message);
			Log.d(TAG, "Type: " + type);
			showNotification(message, type);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Can't decode  notification params from data: " + e.toString());
		}
	}

	private void showNotification(String message, String type) {
		Context ctx = getBaseContext();
		if (!GameActivity.IsVisible && GameActivity.isPushesEnabled(ctx)) {

			Intent intent = new Intent(this, GameActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The request code is the type's hash code, so each type gets its own pending intent;
			// a null type uses 0. FLAG_ONE_SHOT lets the intent be sent only once.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, type != null ? type.hashCode() : 0, intent,
					PendingIntent.FLAG_ONE_SHOT);

			Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(getNotificationIcon())
					.setContentTitle(getResources().getString(R.string.app_name))
					.setContentText(message)
					.setAutoCancel(true)
					.setSound(defaultSoundUri)
					.setContentIntent(pendingIntent);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// The fixed ID 0 makes each new notification replace the one before it.
			notificationManager.notify(/* ID of notification */0, notificationBuilder.build());
		}
	}

	private int getNotificationIcon() {
		// Lollipop and later get the silhouette icon; earlier versions get the full icon.
		boolean whiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return whiteIcon ? R.drawable.icon_silhouette : R.drawable.icon;
	}
}
