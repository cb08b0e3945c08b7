/*
 * Hosts the native game library in a NativeActivity and offers static entry points that native
 * code calls for analytics, sharing, in-app purchases, push and local notifications, device
 * details, bitmaps and proxy settings. onCreate stores the activity in the static mContext, checks
 * the package signature and builds the Google, Facebook, Share and InApp helpers that those entry
 * points later reach through a cast of mContext. Lifecycle callbacks forward to SDKBox and the
 * Facebook logger, keep IsVisible current and re-hide the system bars. Purchase UI work is posted
 * to the UI thread, while push token work runs on new background threads.
 */
package com.cyvinia.cowerdefense;

import android.app.AlarmManager;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.cyvinia.analytics.FBAnalytics;
import com.cyvinia.analytics.Google;
import com.cyvinia.inapp.InApp;
import com.cyvinia.social.Share;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmReceiver;
import com.google.android.gms.iid.InstanceID;
import com.sdkbox.plugin.SDKBox;
import com.tune.Tune;
import com.tune.TuneEvent;

import java.security.MessageDigest;
import java.util.Locale;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.NativeCrashManager;

/**
 * The static methods reach instance state through mContext, so they need onCreate to have run
 * first. Before that, mContext is null and every dereference throws.
 */
public class GameActivity extends NativeActivity {
	static {
		// Runs once when the class loads, before any instance exists, so the native methods
		// declared below can resolve when called.
		System.loadLibrary("Game");
	}
	
	/**
	 * Static so the static entry points can reach the live activity; it holds whichever instance
	 * last ran onCreate.
	 */
	protected static Context mContext = null;
	protected String mPackageName;
	private Google mGoogle = null;
	private FBAnalytics mFBAnalytics = null;
	private Share mShare = null;
	private InApp mInApp = null;
	/**
	 * Static so nativeIsSignatureValid can report it; it is set on each onCreate and also handed
	 * to InApp.
	 */
	private static boolean mIsSignatureValid = false;

	/**
	 * Expected value is compared with the trimmed Base64 text of each certificate digest.
	 */
	private static final String SIGNATURE = "/Zll0gcDIjqMn76r7MtL6kARTL8=";
	private static final String TAG = "GameActivity";
	
	/**
	 * Hashes each signing certificate with the provider's "SHA" digest, Base64-encodes it and
	 * trims the newline that Base64.DEFAULT appends, returning true on the first match with
	 * SIGNATURE. Any failure, such as a missing package or digest algorithm, yields false, as does
	 * a package whose certificates all differ.
	 */
	private boolean checkAppSignature(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(
	                        context.getPackageName(), 
	                        PackageManager.GET_SIGNATURES);
	 
	        for (Signature signature : packageInfo.signatures) {
	            byte[] signatureBytes = signature.toByteArray();
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            final String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
	 
	            if (SIGNATURE.equals(currentSignature)) {
	                return true;
	            }
	        }
	    } catch (Exception e) {
	        // assumes an issue in checking signature, but we let the caller decide on what to do.
	    }
	 
	    return false;
	}
	
	/**
	 * Order matters here: mPackageName is read before Share and InApp receive it, and the
	 * signature check runs before InApp takes its result as a constructor argument.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MainActivity.onCreate(this);
		
		mContext = this;
		mPackageName = getResources().getString(R.string.PackageTag);
		
		mIsSignatureValid = checkAppSignature(this);
		
		Tune.init(this, getResources().getString(R.string.TuneAdvertiserId), getResources().getString(R.string.TuneConversionKey));
		
		mGoogle = new Google();
		mGoogle.onCreate(this, getResources().getString(R.string.GAnalyticsAppId));
		mFBAnalytics = new FBAnalytics();
		mFBAnalytics.onCreate(this);
		
		mShare = new Share();
		mShare.onCreate(this, mPackageName);
		
		mInApp = new InApp(this, mPackageName, mIsSignatureValid);
		
		// The listeners re-hide the bars whenever the system shows them or the decor view's focus
		// changes; they are attached only on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
			View decorView = getWindow().getDecorView();
			
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			    @Override
			    public void onSystemUiVisibilityChange(int visibility) {
			    	hideSystemUI();
			    }
			});
		 
			decorView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        @Override
		        public void onFocusChange(View view, boolean hasFocus) {
		        	hideSystemUI();
		        }
		    });
		}
		
		SDKBox.init(this);
		
		// Must exist before onActivityResult, which dereferences it for every result, and before
		// inviteFbFriends registers dialog callbacks on it.
		callbackManager = CallbackManager.Factory.create();
		
		hockeyAppCheckForUpdates();
		hockeyAppHandleCrashes();
	}
	
	/**
	 * Set true in onResume and false in onPause, so it tells whether the activity is in the
	 * foreground.
	 */
	public static boolean IsVisible = false;
	
	
	/**
	 * Returns the Settings.Secure ANDROID_ID, the same value getAndroidId returns.
	 */
	public static final String nativeGetDeviceId()
	{
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Returns false when no app can handle the URI or starting it throws, and logs the URL.
	 * Because mContext is the activity itself, no new-task flag is needed to start the browser.
	 */
	public static boolean nativeOpenUrl(String url) {
		boolean ok = true;
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mContext.startActivity(browserIntent);
		} catch (Exception e) {
			Log.e("----------------", "Url can't be opened: " + url);
			ok = false;
		}
		return ok;
	}
	
	/**
	 * ACTION_SENDTO with a bare mailto: URI lets the chooser offer only email apps; the address
	 * goes in EXTRA_EMAIL as a one-element array. Failures are only logged, and nothing is
	 * reported back to the caller.
	 */
	public static void nativeComposeEmail(String email, String subject, String msg) {
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setType("text/plain");
			intent.setData(Uri.parse("mailto:"));
		    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		    intent.putExtra(Intent.EXTRA_TEXT, msg);
		    mContext.startActivity(Intent.createChooser(intent, "Send email"));
		}
		catch (Exception e) {
			Log.e("----------------", "Can't compose email: " + email);
		}
	}
	
	/**
	 * Each Google and Facebook forwarder casts mContext to GameActivity and calls the helper that
	 * onCreate built for it.
	 */
	public static void nativeGoogleScreenName(String screen) {
		GameActivity app = (GameActivity)mContext;
		app.mGoogle.nativeScreenName(screen);
	}
	
	public static void nativeGoogleLogEvent(String category, String action, String label) {
		GameActivity app = (GameActivity)mContext;
		app.mGoogle.nativeLogEvent(category, action, label);
	}
	
	public static void nativeGoogleLogTiming(String category, String action, int time) {
		GameActivity app = (GameActivity)mContext;
		app.mGoogle.nativeLogTiming(category, action, time);
	}
	
	public static void nativeFacebookScreenName(String screen) {
	}
	
	public static void nativeFacebookLogEvent(String category, String action, String label) {
		GameActivity app = (GameActivity)mContext;
		app.mFBAnalytics.nativeLogEvent(category, action, label);
	}
	
	public static void nativeFacebookLogPurchase(double value, String currency) {
		GameActivity app = (GameActivity)mContext;
		app.mFBAnalytics.nativeLogPurchase(value, currency);
	}
	
	public static void nativeFacebookLogTiming(String category, String action, int time) {
	}
	
	public static void nativeTuneSetExistingUser(boolean isExisting)
	{
		Tune.getInstance().setExistingUser(isExisting);
	}
	
	public static void nativeTuneOnActive()
	{
		GameActivity app = (GameActivity)mContext;
		
		// Register this app open with Tune for tracking
		Tune.getInstance().setReferralSources(app);
		Tune.getInstance().measureSession();
	}
	
	public static void nativeTuneLogPurchase(double revenue, String currencyCode, String attribute1)
	{
		// Builds one "purchase" event with revenue, currency code and attribute1 chained onto the
		// same TuneEvent, then measures it through the Tune instance that Tune.init set up in
		// onCreate.
		Tune.getInstance().measureEvent(new TuneEvent("purchase").withRevenue(revenue).withCurrencyCode(currencyCode).withAttribute1(attribute1));
	}
	
	public static void nativeSharePlain(String title, String msg) {
		GameActivity app = (GameActivity)mContext;
		app.mShare.sharePlain(title, msg);
	}
	
	/**
	 * Counts as Wi-Fi only when the supplicant state is COMPLETED, meaning authentication with the
	 * access point has finished; any other state, such as SCANNING or DISCONNECTED, returns false.
	 */
	public static boolean nativeIsWiFi() {
		WifiManager wifiManager = (WifiManager)mContext.getSystemService (Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		SupplicantState state = wifiInfo.getSupplicantState();
		return state == SupplicantState.COMPLETED;
	}
	
	/**
	 * Called from onResume, so saved crash reports are checked each time the activity returns to
	 * the foreground.
	 */
	private void hockeyAppCheckForCrashes() 
	{
	    CrashManager.register(this);
	}
	
	/**
	 * Constants.loadFromContext must run first, because setUpBreakpad receives
	 * Constants.FILES_PATH, which it fills in. The app id then comes from manifest meta-data, and
	 * NativeCrashManager handles any dump files for it. If the meta-data bundle or key is missing,
	 * the exception is caught and only logged.
	 */
	private void hockeyAppHandleCrashes()
	{
		Constants.loadFromContext(this);
        setUpBreakpad(Constants.FILES_PATH);
        
        // Get id from AndroidManifest.xml
        try {
	        ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String hockeyAppId = ai.metaData.getString("net.hockeyapp.android.appIdentifier");
	        
	        NativeCrashManager.handleDumpFiles(this, hockeyAppId);
        } catch (Exception e) {
        	Log.e("----------------", "Can't get HockeyAppId from AndroidManifest.xml: " + e.toString());
        }
        
	}
	
	private void hockeyAppCheckForUpdates() 
	{
	}
	
	private void hockeyAppUnregisterManagers() 
	{
	}

	
	public static boolean nativeIsSignatureValid() {
		return mIsSignatureValid;
	}
	
	/**
	 * Each purchase forwarder checks mInApp, which onDestroy sets to null, so calls made after
	 * destruction are skipped.
	 */
	public static void nativePurchaseAddSku(String sku) {
		GameActivity app = (GameActivity)mContext;
		if (app.mInApp != null ) {
			app.mInApp.addSku(sku);
		}
	}
	
	public static void nativePurchaseStart() {
		GameActivity app = (GameActivity)mContext;
		if (app.mInApp != null) {
			String base64EncodedPublicKey = StaticConstants.getPublicKey();
			app.mInApp.start(base64EncodedPublicKey);
		}
	}
	
	/**
	 * Posted to the UI thread because NativeActivity's native code calls in from its own thread
	 * and the purchase flow presents UI.
	 */
	public static void nativePurchaseBuySku(final String sku, final String payload) {
		final GameActivity app = (GameActivity)mContext;
		if (app.mInApp != null) {
			app.runOnUiThread(new Runnable() {
				public void run() {
					app.mInApp.buySku(sku, payload);
				}
			});
		}
	}
	
	public static void nativePurchaseConsumeSku(final String sku) {
		final GameActivity app = (GameActivity)mContext;
		if (app.mInApp != null) {
			app.runOnUiThread(new Runnable() {
				public void run() {
					app.mInApp.consumeSku(sku);
				}
			});
		}
	}
	
	// Hides the Android status bar and navigation bar
	private void hideSystemUI()
	{
		// From Ice Cream Sandwich up to but not including KitKat, LOW_PROFILE plus FULLSCREEN only
		// dims the navigation bar and cannot keep it hidden. KitKat and later use IMMERSIVE_STICKY
		// with HIDE_NAVIGATION, so bars that are swiped in go away again on their own. The LAYOUT
		// flags lay the content out as if the bars were absent, so it does not jump when they
		// appear. Below Ice Cream Sandwich no flags are set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		
			getWindow().getDecorView().setSystemUiVisibility(	
				View.SYSTEM_UI_FLAG_LOW_PROFILE |
				View.SYSTEM_UI_FLAG_FULLSCREEN);
		
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		
			getWindow().getDecorView().setSystemUiVisibility(	
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_FULLSCREEN);
		
		}
	}
	
	/**
	 * Hiding is re-applied only on gaining focus.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus) {
			hideSystemUI();
		}
	}
	
	//Store the FB callback manager
    private CallbackManager callbackManager;
	
	public void onStart() 
	{
		super.onStart();
		
		SDKBox.onStart();
	}
	
	public void onStop() 
	{
		super.onStop();
		
		SDKBox.onStop();
	}
	
	/**
	 * Re-hides the bars, resumes the plugins, then marks the activity visible and checks for crash
	 * reports.
	 */
	public void onResume()
	{
		super.onResume();
		
		hideSystemUI();
		
		SDKBox.onResume();
		
		mFBAnalytics.onResume();
		
		IsVisible = true;
		hockeyAppCheckForCrashes();
	}
	
	public void onPause()
	{
		super.onPause();
		
		SDKBox.onPause();
		
		mFBAnalytics.onPause();
		
		IsVisible = false;
		hockeyAppUnregisterManagers();
	}
	
	/**
	 * Releases the in-app helper before the activity itself is torn down and leaves mInApp null.
	 */
	public void onDestroy() 
	{
		SDKBox.onDestroy();
		
		if (mInApp != null) {
			mInApp.destroy();
			mInApp = null;
		}
		
		super.onDestroy();
		
		hockeyAppUnregisterManagers();
	}
	
	/**
	 * SDKBox gets first refusal of the back key; when it returns true a plugin has consumed the
	 * key, so the default finish is skipped.
	 */
	public void onBackPressed() 
	{
		if (!SDKBox.onBackPressed()) {
			super.onBackPressed();
		}
	}
	
	/**
	 * The Facebook callback manager sees every result. After that, InApp and then SDKBox are asked
	 * in turn, and the short-circuit stops at the first one that claims the result; when mInApp is
	 * null only SDKBox is asked. The default handler runs only if neither claims it.
	 */
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) 
	{
		callbackManager.onActivityResult(requestCode, responseCode, intent);
		if ((mInApp == null || !mInApp.handleActivityResult(requestCode, responseCode, intent)) &&
			!SDKBox.onActivityResult(requestCode, responseCode, intent)) 
		{
			super.onActivityResult(requestCode, responseCode, intent);
		}
	}
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Implemented by the native library and called back from the push-token thread and the invite
	 * dialog callbacks.
	 */
	private native void onGcmToken(String token);
	private native void onFbInviteResult(boolean invited_someone);
	private native void setUpBreakpad(String path);
	
	/**
	 * Does nothing unless Play Services report SUCCESS. Fetching the token is a blocking network
	 * call, so it runs on a new thread, which then passes the token to native code and stores
	 * pushes as enabled. A failure is logged and leaves the stored flag unchanged.
	 */
	public static void registerForPushNotifications() {
		
		if (checkPlayServices()) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					GameActivity app = (GameActivity)mContext;
					try
					{
						InstanceID instanceID = InstanceID.getInstance(app);
						
		                String token = instanceID.getToken(app.getString(R.string.gcm_defaultSenderId),
		                        "GCM", null);
		                
		                app.onGcmToken(token);
		                
		                enablePushes(app, true);
		                
		                Log.i(TAG, "GCM Registration Token: " + token);
		            } catch (Exception e) {
		            	Log.d(TAG, "Failed to complete token refresh", e);
		            }
				}
			});
			thread.start();
		}
    }
	
	/**
	 * Mirrors registration: the token is deleted off the UI thread, and pushes are stored as
	 * disabled only if the deletion succeeded.
	 */
	public static void unregisterForPushNotifications() {
		
		if (checkPlayServices()) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					GameActivity app = (GameActivity)mContext;
					try
			        {
			            InstanceID instanceID = InstanceID.getInstance(app);
			            instanceID.deleteToken(app.getString(R.string.gcm_defaultSenderId),
			                        "GCM");
			            
			            enablePushes(app, false);
			            
			            Log.i(TAG, "GCM Token deleted");
			        } catch (Exception e) {
			            Log.d(TAG, "Failed to delete gcm token", e);
			        }
				}
			});
			thread.start();
		}
    }
	
	/**
	 * When the alarm fires it broadcasts to GcmReceiver with the RECEIVE action and the message
	 * and type extras. type.hashCode() is the request code, so a later notification of the same
	 * type replaces the pending one through FLAG_UPDATE_CURRENT and the same alarm, and
	 * cancelNotification can find it again. For example, afterSeconds 60 fires at
	 * elapsedRealtime() + 60000 ms.
	 */
	public static void sendNotification(String message, String type, int afterSeconds) {
		Intent myIntent = new Intent(mContext, GcmReceiver.class);
		myIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
		myIntent.putExtra("message", message);
		myIntent.putExtra("notificationType", type);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, type.hashCode(), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device, so delivery waits for the next wake. The
		// product is long, so delays of 25 days or more don't overflow.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + afterSeconds*1000L, pendingIntent);
		
		Log.i(TAG, "Sent Local Notification " + message);
	}
	
	/**
	 * Rebuilds a matching PendingIntent with the same component, action and request code; extras
	 * take no part in intent matching, so they can be left out. Cancelling both the PendingIntent
	 * and the alarm removes the scheduled broadcast.
	 */
	public static void cancelNotification(String type) {
		Intent myIntent = new Intent(mContext, GcmReceiver.class);
		myIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, type.hashCode(), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		pendingIntent.cancel();
		alarmManager.cancel(pendingIntent);
	}
	
	/**
     * Checks whether Google Play Services are available on the device.
     */
    private static boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(mContext);
        // Any code but SUCCESS, including a resolvable one, counts as unavailable.
        return resultCode == ConnectionResult.SUCCESS;
    }
    
    /**
     * Reads the flag that enablePushes writes; it is false when the flag has never been written.
     */
    static public boolean isPushesEnabled(Context context) {
    	SharedPreferences sp = context.getSharedPreferences("com.cyvinia.cowerdefense.settings",
    			Context.MODE_PRIVATE);
    	
    	return sp.getBoolean("com.cyvinia.cowerdefense.settings.push", false);
    }
    
    static public void enablePushes(Context context, boolean bEnabled) {
    	SharedPreferences sp = context.getSharedPreferences("com.cyvinia.cowerdefense.settings",
    			Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	ed.putBoolean("com.cyvinia.cowerdefense.settings.push", bEnabled);
    	// commit writes synchronously and returns only after the write, which suits the push
    	// worker threads that call it here.
    	ed.commit();
    }
    
    public static String getDeviceModel() {
    	return Build.MODEL;
    }
    
    public static String getOsVersion() {
    	return Build.VERSION.RELEASE;
    }
    
    public static String getVendorId() {
    	return Build.MANUFACTURER;
    }
    
    public static String getAdvertiserId() {
    	return "";
    }
    
    public static String getAndroidId() {
    	return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    
    /**
     * Joins versionName and versionCode with a dot, so versionName 1.2 with versionCode 15 gives
     * "1.2.15"; if the lookup fails, an empty string is returned.
     */
    public static String getAppVersion() {
    	String version = "";
    	try {
    		PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
    		version = pInfo.versionName+"."+pInfo.versionCode;
    	} catch (Exception e) {
    		Log.d(TAG,"Can't get app version", e);
    		version = "";
        }
    	return version;
    }
    
    /**
     * Returns only the language code, so an English locale gives "en" whatever its region.
     */
    public static String getLocaleId() {
    	String language = "";
    	try {
    		language = Locale.getDefault().getLanguage(); 
    	} catch (Exception e) {
    		Log.d(TAG,"Can't get language", e);
    		language = "";
        }
    	return language;
    }
    
    /**
     * Returns null when the bytes are not a decodable image, since decodeByteArray returns null
     * then; a null array throws NullPointerException, which the catch also turns into null.
     */
    public static Bitmap createBitmap(byte[] data) {
    	Bitmap decoded = null;
    	try {
    	    decoded = BitmapFactory.decodeByteArray( data, 0, data.length );
    	} catch(Exception e) {
    	}
    	return decoded;
    }
    
    /**
     * Frees the bitmap's pixel memory, so the bitmap must not be drawn or passed here again
     * afterwards.
     */
    public static void destroyBitmap(Bitmap bmp) {
    	bmp.recycle();
    }
    
    /**
     * Shows a Facebook game-request dialog and reports the outcome to native code through
     * onFbInviteResult: true on success, false on cancel or error. The callback is registered on
     * callbackManager, so the result arrives only because onActivityResult forwards results to it.
     */
    public static void inviteFbFriends(String to, String title, String message) {
    	final GameActivity app = (GameActivity)mContext;
    	GameRequestContent content = new GameRequestContent.Builder().setMessage(message).setTitle(title).setTo(to).build();
    	GameRequestDialog gameRequestDialog = new GameRequestDialog(app);
    	
    	gameRequestDialog.registerCallback(app.callbackManager, new FacebookCallback<GameRequestDialog.Result>() {

			@Override
			public void onSuccess(GameRequestDialog.Result result) {
				app.onFbInviteResult(true);
			}

			@Override
			public void onCancel() {
				app.onFbInviteResult(false);
			}

			@Override
			public void onError(FacebookException error) {
				app.onFbInviteResult(false);
			}
    	});
    	
    	gameRequestDialog.show(content);
    }
    
    /**
     * From Ice Cream Sandwich on, reads the http.proxyHost system property; older versions ask
     * android.net.Proxy. When no proxy is set the result is an empty string rather than null.
     */
    public static String getProxyHost() {
    	String host = null;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		host = System.getProperty("http.proxyHost");
    	} else {
    		host = Proxy.getHost(mContext);
    	}
    	if (host == null) {
    		host = "";
    	}
    	return host;
    }
    
	/**
	 * Follows the same version split as getProxyHost. A missing property becomes 0, while the
	 * older Proxy.getPort returns -1 when no proxy is set, so callers can see either value for no
	 * proxy. A non-numeric property makes parseInt throw NumberFormatException.
	 */
	public static int getProxyPort() {
		int port;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			String sport = System.getProperty("http.proxyPort");
			if (sport == null) {
				sport = "0";
			}
			port = Integer.parseInt(sport);
		} else {
			port = Proxy.getPort(mContext);
		}
		return port;
    }

    
}
