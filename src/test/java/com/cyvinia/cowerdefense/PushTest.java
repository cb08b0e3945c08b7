/*
 * Robolectric tests of push registration and local notifications, driven through GameActivity's
 * static calls. Shadows.playServicesResult sets the answer of the services availability check, 0
 * before each launch, and Shadows.engineCalls records the engine callbacks, with the launch's own
 * call at index 0. Time moves through waitSeconds, which advances the main looper's clock and then
 * settles the activity, so alarms fire in test time.
 */
package com.cyvinia.cowerdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyvinia.host.Engine;
import com.cyvinia.host.Shadows;
import com.cyvinia.notifications.CDGcmListenerService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private NotificationManager notifications;

	@Before
	public void launch() throws Exception {
		// Registration proceeds on 0; a test sets another value before acting to take the
		// unavailable path.
		Shadows.playServicesResult = 0;
		controller = Engine.launch();
		activity = controller.get();
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void registrationKeepsItsTokenUntilUnregistered() throws Exception {
		GameActivity.registerForPushNotifications();
		Engine.settle(activity);
		// A second register must yield the same token, compared at calls 1 and 2; only after
		// unregistering does a register bring a different one.
		GameActivity.registerForPushNotifications();
		Engine.settle(activity);
		assertTrue(Shadows.engineCalls.get(1).startsWith("onGcmToken("));
		assertEquals(Shadows.engineCalls.get(1), Shadows.engineCalls.get(2));
		assertTrue(GameActivity.isPushesEnabled(activity));
		// Unregistering also switches pushes off in the stored setting.
		GameActivity.unregisterForPushNotifications();
		Engine.settle(activity);
		assertFalse(GameActivity.isPushesEnabled(activity));
		GameActivity.registerForPushNotifications();
		Engine.settle(activity);
		assertNotEquals(Shadows.engineCalls.get(1), Shadows.engineCalls.get(3));
	}

	@Test
	public void withoutPlayServicesNeitherDoesAnything() throws Exception {
		Shadows.playServicesResult = 2;
		// Setting pushes on directly still works without the services, but register and unregister
		// add no engine calls, leaving only the launch's call.
		GameActivity.enablePushes(activity, true);
		GameActivity.unregisterForPushNotifications();
		GameActivity.registerForPushNotifications();
		Engine.settle(activity);
		assertEquals(1, Shadows.engineCalls.size());
		assertTrue(GameActivity.isPushesEnabled(activity));
	}

	@Test
	public void dueNotificationIsShownOnlyWhileHiddenWithPushesOn() throws Exception {
		GameActivity.enablePushes(activity, true);
		GameActivity.sendNotification("Come+back", "daily", 60);
		// While the activity is in front a due notification isn't shown; after pause the next one
		// is shown at 60 seconds, not at 59.
		waitSeconds(61);
		assertNull(shown());
		controller.pause();
		GameActivity.sendNotification("Come+back", "daily", 60);
		waitSeconds(59);
		assertNull(shown());
		waitSeconds(2);
		Notification notification = shown();
		assertEquals("Cower Defense", shadowOf(notification).getContentTitle());
		// The text arrives form-encoded, with + for a space, and is decoded for display.
		assertEquals("Come back", shadowOf(notification).getContentText());
		assertEquals(R.drawable.icon_silhouette, notification.getSmallIcon().getResId());
		notifications.cancelAll();
		// With pushes off, even a hidden activity shows nothing.
		GameActivity.enablePushes(activity, false);
		GameActivity.sendNotification("Come+back", "daily", 60);
		waitSeconds(61);
		assertNull(shown());
	}

	@Test
	public void sameTypeReplacesTheAlarmAndCancelStopsIt() throws Exception {
		GameActivity.enablePushes(activity, true);
		controller.pause();
		GameActivity.sendNotification("first", "daily", 60);
		// A second alarm of the same type replaces the first, so its text and 30-second delay win;
		// the weekly alarm is cancelled, leaving one.
		GameActivity.sendNotification("second", "daily", 30);
		GameActivity.sendNotification("weekly", "weekly", 10);
		GameActivity.cancelNotification("weekly");
		assertEquals(1, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		waitSeconds(61);
		assertEquals("second", shadowOf(shown()).getContentText());
	}

	@Test
	public void pushMessageIsDecodedAndShownWithoutType() throws Exception {
		GameActivity.enablePushes(activity, true);
		controller.pause();
		// The message is percent-encoded and is shown decoded; no type extra is sent.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender")
				.putExtra("message", "Gold%20rush%21");
		Robolectric.buildService(CDGcmListenerService.class, push).create().startCommand(0, 1);
		assertEquals("Gold rush!", shadowOf(shown()).getContentText());
	}

	private Notification shown() {
		// Every test here reads the notification with id 0.
		return shadowOf(notifications).getNotification(0);
	}

	private void waitSeconds(int seconds) throws Exception {
		// Fires the alarms and posted work due within the span, then settles the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Engine.settle(activity);
	}
}
