/*
 * getBuyIntent keeps the SKU and payload in sBuying for answer to hand to the screen, so with a
 * screen set, answer needs getBuyIntent called first.
 */
package com.cyvinia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service (API v3), a host part: billing is supported, SKU
 * details come from catalogue.json beside this file, the owned list starts empty and every
 * purchase screen is answered "cancelled", i.e. unpaid. Only test code sets another screen.
 */
public class PlayStore extends IInAppBillingService.Stub {
	public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String PURCHASE = "com.android.vending.billing.PURCHASE";

	/** Answers a purchase screen for the SKU and developer payload with the result's data. */
	public interface PurchaseScreen {
		Intent answer(String sku, String payload) throws Exception;
	}

	/** null: the user cancels each purchase. */
	public static PurchaseScreen screen = null;
	/** Owned purchases: their INAPP_PURCHASE_DATA JSON and signature. */
	public static final List<String[]> owned = new CopyOnWriteArrayList<String[]>();
	// the SKU and developer payload of the newest buy intent
	private static String[] sBuying;
	private final Application mApp;
	private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();

	PlayStore(Application app) throws Exception {
		mApp = app;
		BufferedReader in = new BufferedReader(new InputStreamReader(
				PlayStore.class.getClassLoader().getResourceAsStream("catalogue.json"), "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			mCatalogue.put(new JSONObject(line).getString("productId"), line);
		}
	}

	/** Makes the store the service that the billing intent binds to, unpaid and owning nothing. */
	public static void install(Application app) throws Exception {
		screen = null;
		owned.clear();
		Intent bind = new Intent(BIND).setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), new PlayStore(app));
	}

	/** Answers the purchase screen if that is what the activity started; false for others. */
	public static boolean answer(Activity activity, Intent started) throws Exception {
		if (!PURCHASE.equals(started.getAction()))
			return false;
		Intent data = screen == null ? null : screen.answer(sBuying[0], sBuying[1]);
		shadowOf(activity).receiveResult(started, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				data == null ? new Intent().putExtra("RESPONSE_CODE", 1) : data);
		return true;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" counts as supported here, whereas the Play Store also answers 0 for "subs"
		// from API 3.
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalogue.containsKey(sku))
				details.add(mCatalogue.get(sku));
		}
		Bundle result = response(0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
		if (!mCatalogue.containsKey(sku))
			return response(4); // ITEM_UNAVAILABLE
		for (String[] purchase : owned) {
			if (purchase[0].contains("\"productId\":\"" + sku + "\""))
				return response(7); // ITEM_ALREADY_OWNED
		}
		sBuying = new String[] { sku, payload };
		Bundle result = response(0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApp, 0,
				new Intent(PURCHASE), PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	/**
	 * The continuation token is ignored and all owned purchases come in one bundle, where the Play
	 * Store may split a long list with INAPP_CONTINUATION_TOKEN.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle result = response(0);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (String[] purchase : owned) {
			if (purchase[0].contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
				owned.remove(purchase);
				return 0;
			}
		}
		return 8; // ITEM_NOT_OWNED
	}

	public int stub(int apiVersion, String packageName, String type) {
		return 3;
	}

	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
			String type, String payload) {
		// This always fails with 3, unlike the Play Store, which gives subscription buy intents
		// here from API 5.
		return response(3);
	}

	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String payload,
			Bundle extraParams) {
		return getBuyIntent(apiVersion, packageName, sku, type, payload);
	}

	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
			Bundle extraParams) {
		// This gives only purchases still owned, whereas the Play Store's history also lists
		// consumed ones.
		return getPurchases(apiVersion, packageName, type, continuationToken);
	}

	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
		return isBillingSupported(apiVersion, packageName, type);
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
