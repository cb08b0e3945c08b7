/*
 * Wraps an in-app billing helper for a native game layer, which learns about each outcome only
 * through the static native callbacks at the end. start creates the helper, and once asynchronous
 * setup succeeds it queries inventory for the skus added with addSku. Inventory results, purchase
 * outcomes and consumptions all arrive in listener fields, which forward them to native code.
 * Owned purchases are cached by sku: they are added from inventory and from successful purchases,
 * and removed on successful consumption. After destroy nulls the helper, each listener and the
 * retry handler return early. The hosting activity must forward its activity results through
 * handleActivityResult so a purchase flow can finish.
 */
package com.cyvinia.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.cyvinia.inapp.util.IabHelper;
import com.cyvinia.inapp.util.IabResult;
import com.cyvinia.inapp.util.Inventory;
import com.cyvinia.inapp.util.Purchase;
import com.cyvinia.inapp.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InApp {
	/**
	 * Request code passed to launchPurchaseFlow; the result comes back through
	 * handleActivityResult.
	 */
	private static final int RC_REQUEST = 23456;
	/**
	 * Message code the handler uses to rerun a failed inventory query.
	 */
	private static final int REQUERY_INVENTORY = 34567;

	private IabHelper mHelper;
	private String mPackageName;
	private boolean mIsSignatureValid = false;
	private List<String> mAdditionalSkuList = new ArrayList<String>();
	private Context mContext;
	// owned purchases by sku, kept until they are consumed
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public InApp(Context context, String packageName, boolean isSignatureValid) {
		mContext = context;
		// The prefixed name is the log tag for all logging here, for example "pkg" becomes
		// "(InApp) pkg".
		mPackageName = "(InApp) " + packageName;
		// Gates verifyDeveloperPayload: when false, every completed purchase is reported to native
		// code as failed.
		mIsSignatureValid = isSignatureValid;
	}

	public void addSku(String sku) {
		// The same list object is passed to every inventory query, including retries, so skus
		// added before setup finishes are still covered.
		mAdditionalSkuList.add(sku);
	}

	public void start(String base64PublicKey) {
		// Repeat calls are ignored while a helper exists; after destroy a new helper can be
		// started.
		if (mHelper != null)
			return;
		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(mContext, base64PublicKey);
		mHelper.enableDebugLogging(true, mPackageName);
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(mPackageName, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(mPackageName, "Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(mPackageName, "Problem setting up In-app Billing: "
							+ result);
					return;
				}
				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;
				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(mPackageName, "Setup successful. Querying inventory.");
				try {
					// The true flag also requests sku details, which the inventory listener reads
					// for price and description.
					mHelper.queryInventoryAsync(true, mAdditionalSkuList,
							mGotInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					// Unlike a failed query result, this path schedules no retry, so inventory
					// stays unqueried until something else triggers it.
					Log.e(mPackageName,
							"QueryInventoryAsync: Error querying inventory. Another async operation in progress.");
				}
			}
		});
	}

	public void buySku(String productId, String developerPayload) {
		if (mHelper == null)
			return;
		try {
			// The payload is rebuilt the same way in verifyDeveloperPayload, so both must keep
			// producing the same string.
			String strPayload = getPayload(productId);
			Log.d(mPackageName, "buySku: " + productId);
			// The context must be an Activity; a ClassCastException falls into the generic catch
			// and is reported as a failure.
			mHelper.launchPurchaseFlow((Activity) mContext, productId,
					RC_REQUEST, mPurchaseFinishedListener, strPayload);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Log.e(mPackageName,
					"LaunchPurchaseFlow: Error launching purchase flow. Another async operation in progress.");
			// false tells native code the failure was not a user cancellation.
			nativePurchaseFailed(false);
		} catch (Exception e) {
			Log.e(mPackageName, "LaunchPurchaseFlow: " + e.toString());
			nativePurchaseFailed(false);
		}
	}

	public void consumeSku(String productId) {
		if (mHelper == null)
			return;
		try {
			// Only cached purchases can be consumed; for an unknown sku nothing happens and native
			// code gets no callback.
			Purchase p = getPurchase(productId);
			if (p != null) {
				mHelper.consumeAsync(p, mConsumeFinishedListener);
			}
		} catch (IabHelper.IabAsyncInProgressException e) {
			Log.e(mPackageName,
					"ConsumeAsync: Error consuming gas. Another async operation in progress.");
		} catch (Exception e) {
			Log.e(mPackageName, "ConsumeAsync: " + e.toString());
		}
	}

	public void destroy() {
		try {
			if (mHelper != null) {
				// Nulling the helper makes later public calls no-ops and makes pending listeners
				// return early.
				mHelper.disposeWhenFinished();
				mHelper = null;
			}
		} catch (Exception e) {
			Log.e(mPackageName, "Dispose: " + e.toString());
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		boolean res = false;
		// Pass on the activity result to the helper for handling
		if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(mPackageName, "onActivityResult handled by IABUtil ("
					+ requestCode + ", " + resultCode + ", " + data);
			// The purchase outcome is delivered through mPurchaseFinishedListener; here it is only
			// logged.
			if (resultCode != Activity.RESULT_OK)
			{
				Log.d(mPackageName, "Purchase unsuccessful."); 
			}                                                              
			res = true;
		}
		return res;
	}

	private void addPurchase(Purchase p) {
		// A second purchase of the same sku replaces the earlier entry.
		mPurchaseMap.put(p.getSku(), p);
	}

	private Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void erasePurchase(String sku) {
		if (mPurchaseMap.containsKey(sku))
			mPurchaseMap.remove(sku);
	}

	private static final int REQUERY_INVENTORY_DELAY = 5000;

	// Listener that's called when we finish querying the items and subscriptions
	// we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(mPackageName, "Query inventory finished.");
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.e(mPackageName, "Failed to query inventory: " + result);
				// Schedules a retry after 5000 ms via mHandler; this repeats on each failure until
				// a query succeeds or the helper is destroyed.
				mHandler.sendEmptyMessageDelayed(REQUERY_INVENTORY,
						REQUERY_INVENTORY_DELAY);
				Log.d(mPackageName, "Start query inventory again in "
						+ REQUERY_INVENTORY_DELAY / 1000 + " seconds.");
				return;
			}

			Log.d(mPackageName, "Query inventory was successful.");

			boolean purchased = false;
			for (String s : mAdditionalSkuList) {
				Purchase p = inventory.getPurchase(s);

				// Recomputed for each sku, so each callback's flag reflects only that sku.
				purchased = (p != null);
				if (p != null) {
					addPurchase(p);
				}
				SkuDetails skd = inventory.getSkuDetails(s);
				// A sku without details triggers no nativeUpdated call even if it is owned, though
				// its purchase is still cached above.
				if (skd != null) {
					String sku_price = skd.getPrice();
					String sku_desc =skd.getDescription(); 

					// Empty strings rather than null are passed for skus that are not owned.
					String strSignature = "";
					String strOrigJSON = "";
					if (p != null) {
						strSignature = p.getSignature();
						strOrigJSON = p.getOriginalJson();
					}

					nativeUpdated(s, sku_price, sku_desc, strSignature,
							strOrigJSON, purchased);
				}
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(mPackageName, "Purchase finished: " + result + ", purchase: "
					+ purchase);
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				Log.e(mPackageName, "Error purchasing: " + result);
				// cancelled is true only for the helper's user-cancelled response code.
				nativePurchaseFailed(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED);
				return;
			}

			// A purchase failing this check is not cached, so it cannot be consumed through
			// consumeSku.
			if (!verifyDeveloperPayload(purchase)) {
				Log.e(mPackageName,
						"Error purchasing. Authenticity verification failed.");
				nativePurchaseFailed(false);
				return;
			}

			Log.d(mPackageName, "Purchase successful.");
			// Caching lets a later consumeSku for this sku find the purchase.
			addPurchase(purchase);
			nativePurchaseFinished(purchase.getSku(), purchase.getSignature(),
					purchase.getOriginalJson());
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(mPackageName, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isSuccess()) {
				Log.d(mPackageName, "Consumption successful. Provisioning.");
				String sku = purchase.getSku();
				// After removal, consumeSku for the same sku does nothing until it is bought again
				// or reloaded from inventory.
				erasePurchase(sku);
				nativeConsumeFinished(sku);
			} else {
				Log.e(mPackageName, "Error while consuming: " + result);
			}
		}
	};

	private String getUniqId() {
		Activity activity = (Activity) mContext;
		final String androidId = Settings.Secure.getString(
				activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Values are joined without separators: model, OS release, manufacturer, then the Android
		// ID.
		String id = Build.MODEL + Build.VERSION.RELEASE
				+ Build.MANUFACTURER + androidId;
		return id;
	}

	private String getPayload(String productId) {
		String strPayload = productId + getUniqId();
		return strPayload;
	}

	private boolean verifyDeveloperPayload(Purchase p) {
		if (mIsSignatureValid) {
			String payload = p.getDeveloperPayload();
			String curPayload = getPayload(p.getSku());

			// Matches only when the stored payload equals productId plus the current device
			// string; a null payload fails.
			return payload != null && payload.equals(curPayload);
		}
		return false;
	}

	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper, so InApp must be
	 * created on a thread that has one.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Retries still pending after destroy are dropped here.
			if (mHelper == null)
				return;
			switch (msg.what) {
			case REQUERY_INVENTORY:
				try {
					mHelper.queryInventoryAsync(true, mAdditionalSkuList,
							mGotInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					Log.e(mPackageName,
							"QueryInventoryAsync: Error querying inventory. Another async operation in progress.");
				} catch (Exception e) {
					Log.e(mPackageName, "QueryInventoryAsync: " + e.toString());
				}
				break;
			}
		}
	};

	/**
	 * Native callbacks implemented outside Java; purchased is true when the inventory holds a
	 * purchase for the sku.
	 */
	public static native void nativeUpdated(String sku, String price,
			String description, String signature, String orig_json,
			boolean purchased);

	public static native void nativePurchaseFinished(String sku,
			String signature, String orig_json);

	public static native void nativeConsumeFinished(String sku);

	public static native void nativePurchaseFailed(boolean cancelled);
}
