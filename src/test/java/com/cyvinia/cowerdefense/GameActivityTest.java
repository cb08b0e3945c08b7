/*
 * Robolectric tests that launch GameActivity through Engine.launch and call its static bridge
 * methods the way the engine does. Results are read from what Android records: started intents,
 * window flags, log output by tag, and the engine callbacks collected in Shadows.engineCalls. Each
 * test starts from a fresh launch with ANDROID_ID set, so the ids and the first engine call are
 * known in advance. Effects of the third-party SDKs are read from their debug logs through the
 * logs helper.
 */
package com.cyvinia.cowerdefense;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.cyvinia.analytics.Flurry;
import com.cyvinia.host.Engine;
import com.cyvinia.host.Shadows;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.NativeProtocol;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import net.hockeyapp.android.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** What the engine calls through GameActivity, with the app as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private static final int IMMERSIVE = 0x1706; // layout stable, hide navigation and fullscreen, sticky, hide both bars
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	@Before
	public void launch() throws Exception {
		// Set before launch, so deviceAndAppInfo can expect this value for the vendor, device and
		// Android ids.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3");
		controller = Engine.launch();
		activity = controller.get();
	}

	@Test
	public void lifecycleKeepsTheGameImmersiveAndBackFinishesIt() throws Exception {
		View decor = activity.getWindow().getDecorView();
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
		// Clearing the flags and losing focus must leave them cleared; only regaining focus
		// reapplies them.
		decor.setSystemUiVisibility(0);
		activity.onWindowFocusChanged(false);
		assertEquals(0, decor.getSystemUiVisibility());
		activity.onWindowFocusChanged(true);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// After destroy, the billing calls must do nothing and mInApp must stay null, so bridge
		// calls that arrive once the activity is gone start no billing.
		controller.pause().stop().destroy();
		GameActivity.nativePurchaseAddSku("gold_small");
		GameActivity.nativePurchaseStart();
		GameActivity.nativePurchaseBuySku("gold_small", "");
		assertNull(ReflectionHelpers.getField(activity, "mInApp"));
	}

	@Test
	public void deviceAndAppInfo() {
		// The advertiser id is expected to be empty, hence the trailing space in the expected
		// string.
		assertEquals("1.0.1 " + Locale.getDefault().getLanguage() + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " "
				+ Build.MANUFACTURER + " a1b2c3 a1b2c3 ", GameActivity.getAppVersion() + " " + GameActivity.getLocaleId() + " "
				+ GameActivity.getDeviceModel() + " " + GameActivity.getOsVersion() + " " + GameActivity.getVendorId() + " "
				+ GameActivity.nativeGetDeviceId() + " " + GameActivity.getAndroidId() + " " + GameActivity.getAdvertiserId());
	}

	@Test
	public void urlsEmailAndSharingStartActivities() {
		assertTrue(GameActivity.nativeOpenUrl("http://localhost/news"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/news", view.getDataString());
		// A null URL starts nothing and returns false.
		assertFalse(GameActivity.nativeOpenUrl(null));

		GameActivity.nativeComposeEmail("help@localhost", "Hi", "Text");
		// The email intent arrives wrapped in a chooser, so it is read from EXTRA_INTENT.
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:", email.getDataString());
		assertArrayEquals(new String[] { "help@localhost" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));

		GameActivity.nativeSharePlain("My score", "I won");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("My score", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("I won", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void googleAnalyticsStoresTheHits() throws Exception {
		// Made verbose so the analytics library writes its hit lines where the test can read them.
		ShadowLog.setLoggable("GAv4", Log.VERBOSE);
		GameActivity.nativeGoogleLogEvent("menu", "tap", "start");
		GameActivity.nativeGoogleScreenName("shop");
		GameActivity.nativeGoogleLogTiming("level", "one", 42);
		String hits = "";
		// Polls every 50 ms for up to 100 tries, about five seconds; three markers split the text
		// into four pieces, so the loop stops once all three hits are logged.
		for (int i = 0; i < 100 && hits.split("Hit delivery requested").length < 4; i++, Thread.sleep(50))
			hits = logs("GAv4");
		assertTrue(hits, hits.matches("(?s).*Hit delivery requested.*ea=tap, ec=menu, el=start.*t=event, tid=UA-00000000-0.*"));
		assertTrue(hits, hits.matches("(?s).*Hit delivery requested[^\n]*cd=shop[^\n]*t=screenview.*"));
		assertTrue(hits, hits.matches("(?s).*Hit delivery requested[^\n]*ea=one, ec=level, ev=42.*"));
	}

	@Test
	public void facebookLogsEventsAndPurchases() throws Exception {
		// Debug mode with the app-events behaviour makes the SDK log each event's JSON under the
		// tag read below.
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		GameActivity.nativeFacebookLogEvent("menu", "tap", "start");
		GameActivity.nativeFacebookLogPurchase(0.99, "USD");
		String events = logs("FacebookSDK.AppEvents");
		assertTrue(events, events.contains("\"_eventName\":\"tap\",") && events.contains("\"Category\":\"menu\""));
		assertTrue(events, events.contains("\"_eventName\":\"fb_mobile_purchase\"") && events.contains("\"fb_currency\":\"USD\""));
	}

	@Test
	public void tuneMeasuresSessionsAndPurchases() {
		GameActivity.nativeTuneSetExistingUser(true);
		GameActivity.nativeTuneOnActive();
		GameActivity.nativeTuneLogPurchase(4.99, "EUR", "chest");
		String measured = logs("Tune");
		assertTrue(measured, measured.contains("session advertiser 000000, existing user true, referral calling package null"));
		assertTrue(measured, measured.contains("event purchase revenue 4.99 EUR, attribute1 chest"));
	}

	@Test
	public void wifiOnlyWhenTheSupplicantCompleted() {
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// ASSOCIATED means linked to an access point but not yet authenticated, which must not
		// count as Wi-Fi.
		shadowOf(info).setSupplicantState(SupplicantState.ASSOCIATED);
		shadowOf(wifi).setConnectionInfo(info);
		assertFalse(GameActivity.nativeIsWiFi());
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		assertTrue(GameActivity.nativeIsWiFi());
	}

	@Test
	public void signatureOfAnotherCertificateIsInvalid() throws Exception {
		// Swaps the package signatures before launching again, so the check sees a certificate
		// other than the app's.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { new Signature("0123456789abcdef") };
		Engine.launch();
		assertFalse(GameActivity.nativeIsSignatureValid());
	}

	@Test
	public void bitmapsAreDecodedAndRecycled() throws Exception {
		// Reads the icon from the source resources by a relative path, so the test must run from
		// the module directory.
		Bitmap icon = GameActivity.createBitmap(Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
		assertEquals(48, icon.getWidth());
		GameActivity.destroyBitmap(icon);
		assertTrue(icon.isRecycled());
		// Bytes that aren't an image and a null array both give null rather than throwing.
		assertNull(GameActivity.createBitmap(new byte[] { 1, 2, 3 }));
		assertNull(GameActivity.createBitmap(null));
	}

	@Test
	public void facebookInviteReportsItsResult() throws Exception {
		// The first invite is issued before Engine.settle and is reported as false at index 1; the
		// second, after settling, opens the dialog whose answer is reported as true at index 2.
		GameActivity.inviteFbFriends("12345", "Help", "Join me");
		Engine.settle(activity);
		GameActivity.inviteFbFriends("12345", "Help", "Join me");
		Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.FacebookActivity", dialog.getComponent().getClassName());
		Bundle sent = new Bundle();
		sent.putString("request", "777");
		// -1 is Activity.RESULT_OK, answered with a result bundle holding a request id.
		shadowOf(activity).receiveResult(dialog, -1, NativeProtocol.createProtocolResultIntent(dialog, sent, null));
		assertEquals("onFbInviteResult(false)", Shadows.engineCalls.get(1));
		assertEquals("onFbInviteResult(true)", Shadows.engineCalls.get(2));
	}

	@Test
	public void proxyComesFromTheSystemProperties() {
		// surefire points the proxy at this machine
		assertEquals("127.0.0.1", GameActivity.getProxyHost());
		assertEquals(9, GameActivity.getProxyPort());
		// Both properties are cleared to check the fallbacks, an empty host and port 0, then put
		// back for the other tests.
		String host = System.clearProperty("http.proxyHost"), port = System.clearProperty("http.proxyPort");
		assertEquals("", GameActivity.getProxyHost());
		assertEquals(0, GameActivity.getProxyPort());
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", port);
	}

	@Test
	public void crashDumpsAreHandedOnAtTheNextLaunch() throws Exception {
		// A dump left in the crash library's files path must be taken and deleted at launch, with
		// its name and size logged; the native crash handler's setup with the files directory is
		// the launch's first engine call.
		File dump = new File(Constants.FILES_PATH, "crash.dmp");
		Files.write(dump.toPath(), new byte[] { 1 });
		Engine.launch();
		assertFalse(dump.exists());
		assertEquals("crash dump crash.dmp (1 bytes) for app abcdef0123456789abcdef0123456789\n", logs("NativeCrashManager"));
		assertEquals("setUpBreakpad(" + activity.getFilesDir() + ")", Shadows.engineCalls.get(0));
	}

	@Test
	public void flurrySessionRunsAgainstTheServedSdk() {
		Flurry flurry = new Flurry();
		// Runs a whole session, start to stop, so each call reaches the SDK served to the test
		// without throwing.
		flurry.onCreate(activity, "ABCDEFGHIJKLMNOPQRST", true);
		flurry.onStart(activity);
		assertTrue(FlurryAgent.isSessionActive());
		flurry.nativeScreenName("shop");
		flurry.nativeLogEvent("menu", "tap", "start");
		flurry.nativeLogTiming("menu");
		flurry.onStop(activity);
	}

	/**
	 * Joins every message logged under the tag so far, one per line.
	 */
	private static String logs(String tag) {
		String logs = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			logs += item.msg + "\n";
		return logs;
	}
}
