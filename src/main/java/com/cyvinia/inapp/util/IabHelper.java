/*
 * Binds to the Play store's billing service and runs the version 3 in-app calls over it. Setup
 * checks support; an inventory query pages through owned purchases and then fetches catalogue
 * details in batches; a purchase hands a buy intent to an activity and later takes its result; a
 * consume spends a purchase token. The string mAsyncOperation is the lock shared by all of these:
 * flagStartAsync sets it, flagEndAsync clears it, and a second operation started meanwhile throws.
 * Queries and consumes run on a plain thread and come back through finishAsync, which posts to the
 * main looper. The query, purchase and consume calls use mService, so startSetup must have
 * connected first.
 */
package com.cyvinia.inapp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing, version 3 of the Play billing API, over the store's IInAppBillingService. One
 * asynchronous operation runs at a time; the listeners are called on the main thread. Purchases
 * count only when their signature verifies with the base64 public key.
 */
public class IabHelper {
	/**
	 * Codes from 0 up come from the store; the negative ones are made here for failures the store
	 * never reports, such as a broken binder call or a bad signature.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Passed as the version to every service call, and isBillingSupported must answer OK for it
	 * during setup.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	// getSkuDetails takes at most this many SKUs a call
	private static final int SKU_DETAILS_BATCH = 20;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Thrown by flagStartAsync when the lock is already held; nothing is started and no listener
	 * is called.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Bound to the main looper whatever thread builds the helper, so finishAsync always lands
	 * listener calls on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Name of the running operation, or null when idle; set by flagStartAsync, cleared by
	 * flagEndAsync, and quoted in the message of a refused start.
	 */
	private String mAsyncOperation = null;
	/**
	 * Set when disposeWhenFinished is called mid-operation, so flagEndAsync disposes as soon as
	 * the lock clears.
	 */
	private boolean mDisposeAfterAsync = false;
	/**
	 * Once true, a late service connection is ignored and finishAsync drops the listener call.
	 */
	private boolean mDisposed = false;
	/**
	 * Request code of the purchase screen in flight; handleActivityResult accepts a result only
	 * for this code and only while mPurchaseListener is set.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Keeps the application context, which outlives any activity the helper is built from, for
	 * binding, the package name and package manager calls.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Binding is asynchronous: on success the listener hears back later from onServiceConnected;
	 * on failure it hears back right here, before startSetup returns.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				// Clears mService when the store process goes away; later calls then hit a null
				// service and end in their catch blocks as -1001 or -1004 failures.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				// A dispose that ran before the bind completed means the listener must not hear
				// back.
				if (mDisposed)
					return;
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Any non-zero answer, or a RemoteException mapped to -1001, reaches the
					// listener as a failure with the not-supported message.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
			}
		};
		// Pinned to the store's package so only its billing service can take the bind.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The service query is checked first so a device without the service fails at once with
		// code 3; mServiceConn is nulled so disposeWhenFinished won't unbind a connection that
		// never bound.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * The SKU list is copied before the thread starts, so the caller may change its list
	 * afterwards. Details are fetched only when owned purchases came back OK, so a purchase that
	 * fails verification ends the query with -1003 and no details. The listener gets inv even on
	 * failure, holding whatever was added before the error.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		final List<String> skus = new ArrayList<String>(moreSkus);
		final Inventory inv = new Inventory();
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = queryPurchases(inv);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, skus);
					}
					result = new IabResult(response, "Inventory refresh");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				finishAsync(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Success does not end the operation: the lock stays held and the listener is kept until
	 * handleActivityResult receives the screen's answer. Any earlier failure releases the lock and
	 * calls the listener at once with a null purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (Exception e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to start the purchase flow: " + e);
		}
		// Released before the listener runs, so the listener may start another operation.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Takes the purchase screen's answer. Returns false for results of other requests.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the code saved by launchPurchaseFlow with a listener still pending counts, so a
		// repeated or foreign result changes no state.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Listener and lock are cleared before the result is examined, so every branch below ends
		// the operation exactly once.
		mPurchaseListener = null;
		flagEndAsync();
		Purchase purchase = null;
		IabResult result;
		// Cancel is checked first, then any other non-OK result or missing data, then the store's
		// RESPONSE_CODE in the extras; only after those three is the signed data read.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (getResponseCode(data.getExtras()) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(getResponseCode(data.getExtras()), "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// A missing key, data or signature fails here with -1003; a signature that
				// verifies over JSON that won't parse gives -1002.
				if (verifyPurchase(purchaseData, signature)) {
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} else {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
				}
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Sends purchase.getToken() to the store on a background thread; the store's code goes to the
	 * listener with the same purchase object, on the main thread through finishAsync.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consume of " + purchase.getSku());
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming " + purchase.getSku() + ": " + e);
				}
				final IabResult finalResult = result;
				finishAsync(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Unbinds from the store now, or when the running operation ends. No listener is called after.
	 */
	public void disposeWhenFinished() {
		// Mid-operation only the flag is set; finishAsync's flagEndAsync then disposes before its
		// own mDisposed check, so that operation's listener is dropped too.
		if (mAsyncOperation != null) {
			mDisposeAfterAsync = true;
			return;
		}
		mDisposed = true;
		// Dropping the pending purchase listener makes a later handleActivityResult return false.
		mPurchaseListener = null;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
	}

	// Verified purchases go into the inventory; one that fails verification fails the whole query.
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		boolean verificationFailed = false;
		String continueToken = null;
		// The store pages owned purchases: each page's INAPP_CONTINUATION_TOKEN is passed to the
		// next call, and a null or empty token ends the loop. A failing page returns its code at
		// once and later pages are not read.
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (purchases == null || signatures == null)
				return IABHELPER_BAD_RESPONSE;
			// The lists pair by index: entry i of the data list is signed by entry i of the
			// signature list. A later purchase of the same SKU replaces an earlier one in the map.
			for (int i = 0; i < purchases.size(); i++) {
				if (verifyPurchase(purchases.get(i), signatures.get(i))) {
					Purchase p = new Purchase(purchases.get(i), signatures.get(i));
					inv.mPurchaseMap.put(p.getSku(), p);
				} else {
					verificationFailed = true;
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		// A bad purchase doesn't stop the loop: all pages are read and all verified purchases
		// kept, and only then is -1003 returned.
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Looks up every owned SKU plus the extra ones, without duplicates, twenty per call. Example:
	 * 45 SKUs give batches 0 to 19, 20 to 39 and 40 to 44, the last ending at Math.min(60, 45). A
	 * failing batch returns at once, keeping details from earlier batches.
	 */
	private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
		for (String sku : moreSkus) {
			if (!skus.contains(sku))
				skus.add(sku);
		}
		for (int i = 0; i < skus.size(); i += SKU_DETAILS_BATCH) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST",
					new ArrayList<String>(skus.subList(i, Math.min(i + SKU_DETAILS_BATCH, skus.size()))));
			Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = getResponseCode(details);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
			if (list == null)
				return IABHELPER_BAD_RESPONSE;
			// Only SKUs listed in DETAILS_LIST get an entry; a requested SKU the answer leaves out
			// is simply absent from mSkuMap.
			for (String json : list) {
				SkuDetails d = new SkuDetails(json);
				inv.mSkuMap.put(d.getSku(), d);
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Checks an RSA SHA1 signature over the UTF-8 bytes of the JSON string exactly as received,
	 * with the X.509 public key decoded from base64. Any exception, such as invalid base64, is
	 * logged and counts as a failed check rather than being thrown.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		if (TextUtils.isEmpty(mPublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			logDebug("Purchase verification failed: missing data.");
			return false;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
				return true;
		} catch (Exception e) {
			logDebug("Purchase verification error: " + e);
		}
		logDebug("Purchase signature verification FAILED for " + signedData);
		return false;
	}

	// RESPONSE_CODE comes as an Integer or a Long; a missing one means OK.
	private static int getResponseCode(Bundle b) {
		// A null bundle is treated like a missing code and reads as OK.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		// Any other type, such as a String, gives -1002.
		return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
	}

	/**
	 * Throws before any state changes, so the running operation keeps the lock.
	 */
	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncOperation != null)
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	private void flagEndAsync() {
		mAsyncOperation = null;
		// Runs the dispose that was deferred while the lock was held.
		if (mDisposeAfterAsync)
			disposeWhenFinished();
	}

	/**
	 * Posted work runs in order on the main thread; the lock clears first so the listener may
	 * start the next operation, and a dispose pending or done by then skips the listener.
	 */
	private void finishAsync(final Runnable callback) {
		mMainHandler.post(new Runnable() {
			public void run() {
				flagEndAsync();
				if (!mDisposed)
					callback.run();
			}
		});
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}
}
