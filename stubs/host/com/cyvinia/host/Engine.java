package com.cyvinia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import com.cyvinia.cowerdefense.GameActivity;
import com.facebook.internal.NativeProtocol;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the native engine's plain stand-in inside the Android host (Robolectric). It runs
 * GameActivity (create, start, resume), then reads lines from stdin, each naming a public static
 * method of GameActivity and its arguments, as the engine would call it, or a host word: pause,
 * resume, back, wait SECONDS, quit. After each line it does Android's part (settle).
 */
@RunWith(RobolectricTestRunner.class)
public class Engine {
	private static Notification sShown;

	/** Launches GameActivity as Android would, with the Play Store stand-in bound (unpaid). */
	public static ActivityController<GameActivity> launch() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Play services' advertising-id and analytics services are not here; Robolectric would bind them to null
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		shadowOf(app).declareActionUnbindable("com.google.android.gms.analytics.service.START");
		PlayStore.install(app);
		ShadowAlarmManager.setAutoSchedule(true);
		// as on a device, data that is no image decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Shadows.engineCalls.clear();
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create().start().resume();
		settle(controller.get());
		return controller;
	}

	/**
	 * Android's part: runs the main looper while the app's own threads finish, runs the services
	 * that the app started, answers activities started for result as cancelled.
	 */
	public static void settle(Activity activity) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + 10000;
		boolean busy;
		do {
			busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
				ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
				if (info != null && info.serviceInfo.packageName.equals(app.getPackageName())) {
					Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
					Robolectric.buildService(cls, intent).create().startCommand(0, 1).destroy();
					busy = true;
				}
			}
			for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
				// Facebook's activity takes only answers that carry its call id
				if (!PlayStore.answer(activity, started.intent))
					shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED,
							NativeProtocol.createProtocolResultIntent(started.intent, null, null));
				busy = true;
			}
			busy |= appThreadsRunning() || !shadowOf(Looper.getMainLooper()).isIdle();
			Thread.sleep(busy ? 5 : 0);
		} while (busy && System.currentTimeMillis() < end);
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		if (shown != null && shown != sShown) {
			sShown = shown;
			System.out.println("notification: " + shadowOf(shown).getContentTitle() + ": " + shadowOf(shown).getContentText());
		}
	}

	// the threads that the app starts with new Thread(...) are named Thread-N
	private static boolean appThreadsRunning() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Thread-") && t != Thread.currentThread() && t.isAlive())
				return true;
		}
		return false;
	}

	@Test
	public void run() throws Exception {
		ActivityController<GameActivity> controller = launch();
		GameActivity activity = controller.get();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		Object lastBitmap = null;
		boolean resumed = true;
		for (String line; (line = in.readLine()) != null;) {
			List<String> words = new ArrayList<String>();
			Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
			while (m.find())
				words.add(m.group(1) != null ? m.group(1) : m.group(2));
			if (words.isEmpty())
				continue;
			String name = words.remove(0);
			try {
				if (name.equals("quit")) {
					break;
				} else if (name.equals("pause") && resumed) {
					controller.pause();
					resumed = false;
				} else if (name.equals("resume") && !resumed) {
					controller.resume();
					resumed = true;
				} else if (name.equals("back")) {
					activity.onBackPressed();
				} else if (name.equals("wait")) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words.get(0))));
				} else {
					Object result = call(name, words, activity, lastBitmap);
					if (result instanceof Bitmap)
						lastBitmap = result;
				}
				settle(activity);
			} catch (Exception e) {
				System.out.println("error: " + line + ": " + (e instanceof InvocationTargetException ? e.getCause() : e));
			}
		}
		if (resumed)
			controller.pause();
		controller.stop().destroy();
		settle(activity);
	}

	// Calls the public static method of GameActivity with that name and that many typed arguments;
	// a Context parameter gets the activity and a Bitmap one the last Bitmap returned.
	private static Object call(String name, List<String> words, Activity activity, Object lastBitmap) throws Exception {
		for (Method method : GameActivity.class.getMethods()) {
			if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers()))
				continue;
			Class<?>[] types = method.getParameterTypes();
			Object[] args = new Object[types.length];
			int next = 0;
			for (int i = 0; i < types.length; i++) {
				if (types[i] == Context.class) {
					args[i] = activity;
				} else if (types[i] == Bitmap.class) {
					args[i] = lastBitmap;
				} else if (next < words.size()) {
					args[i] = convert(types[i], words.get(next++));
				} else {
					next = -1;
					break;
				}
			}
			if (next != words.size())
				throw new IllegalArgumentException(name + " takes other arguments: " + Arrays.toString(types));
			Object result = method.invoke(null, args);
			if (method.getReturnType() != void.class)
				System.out.println(name + " -> " + result);
			return result;
		}
		throw new NoSuchMethodException("GameActivity has no public static method " + name);
	}

	private static Object convert(Class<?> type, String word) throws Exception {
		if (type == int.class)
			return Integer.parseInt(word);
		if (type == double.class)
			return Double.parseDouble(word);
		if (type == boolean.class)
			return Boolean.parseBoolean(word);
		if (type == byte[].class)
			return Files.readAllBytes(Paths.get(word));
		return word.equals("null") ? null : word;
	}
}
