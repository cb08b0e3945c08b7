/*
 * Tests the billing path from the engine's native calls through InApp and IabHelper against the
 * PlayStore test host, whose owned list and purchase screen each test sets. Two RSA key pairs are
 * made once per class: purchases signed by KEYS verify and those signed by OTHER_KEYS don't. The
 * start helper installs a fresh InApp in the activity's mInApp field, clears engineCalls and
 * starts it with a public key, so assertions see only the calls made after that.
 */
package com.cyvinia.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.cyvinia.cowerdefense.GameActivity;
import com.cyvinia.host.Engine;
import com.cyvinia.host.PlayStore;
import com.cyvinia.host.Shadows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Purchases through InApp and IabHelper as GameActivity joins them. Paid purchases are this test's
 * alone: signed by a key made here, checked by an InApp that it starts with that key.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private static final KeyPair KEYS = keys();
	private static final KeyPair OTHER_KEYS = keys();
	private GameActivity activity;

	@Before
	public void launch() throws Exception {
		activity = Engine.launch().get();
	}

	@Test
	public void fromTheStartCatalogueSkusAreReportedAndPurchasesAreCancelled() throws Exception {
		// The activity's own InApp is used here: the unknown SKU gets no nativeUpdated line, the
		// buy is reported as nativePurchaseFailed(true), and the consume adds nothing.
		GameActivity.nativePurchaseAddSku("gold_small");
		GameActivity.nativePurchaseAddSku("no_ads");
		GameActivity.nativePurchaseAddSku("bogus");
		GameActivity.nativePurchaseStart();
		Engine.settle(activity);
		GameActivity.nativePurchaseBuySku("gold_small", "payload");
		GameActivity.nativePurchaseConsumeSku("gold_small");
		Engine.settle(activity);
		assertEquals(Arrays.asList("setUpBreakpad(" + activity.getFilesDir() + ")",
				"nativeUpdated(gold_small, $0.99, 100 gold coins, , , false)",
				"nativeUpdated(no_ads, $2.99, Removes the ads, , , false)",
				"nativePurchaseFailed(true)"), Shadows.engineCalls);
	}

	@Test
	public void paidPurchaseIsFinishedAndConsumedOnce() throws Exception {
		PlayStore.screen = paid(KEYS.getPrivate(), null);
		start(KEYS);
		// With a null payload the screen echoes the payload InApp asked with, so the purchase
		// verifies under KEYS.
		GameActivity.nativePurchaseBuySku("gold_small", "ignored");
		Engine.settle(activity);
		String[] bought = PlayStore.owned.get(0);
		GameActivity.nativePurchaseConsumeSku("gold_small");
		Engine.settle(activity);
		// The second consume finds nothing to spend and adds no engine call, as the two-entry list
		// confirms.
		GameActivity.nativePurchaseConsumeSku("gold_small");
		Engine.settle(activity);
		assertEquals(Arrays.asList("nativePurchaseFinished(gold_small, " + bought[1] + ", " + bought[0] + ")",
				"nativeConsumeFinished(gold_small)"), Shadows.engineCalls);
		assertTrue(PlayStore.owned.isEmpty());
	}

	@Test
	public void purchasesThatDoNotVerifyFailAndCannotBeConsumed() throws Exception {
		// another device's payload, then a signature by another key
		for (PlayStore.PurchaseScreen screen : Arrays.asList(paid(KEYS.getPrivate(), "gold_smallOtherDevice"),
				paid(OTHER_KEYS.getPrivate(), null))) {
			PlayStore.owned.clear();
			PlayStore.screen = screen;
			start(KEYS);
			GameActivity.nativePurchaseBuySku("gold_small", "");
			Engine.settle(activity);
			// Neither purchase is reported as finished, and the consume that follows must not
			// spend it: the store still owns it.
			GameActivity.nativePurchaseConsumeSku("gold_small");
			Engine.settle(activity);
			assertEquals(Arrays.asList("nativePurchaseFailed(false)"), Shadows.engineCalls);
			assertEquals(1, PlayStore.owned.size());
		}
	}

	@Test
	public void failedInventoryIsRetriedUntilItSucceedsAndNotAfterDestroy() throws Exception {
		// an owned purchase that does not verify fails the query
		PlayStore.owned.add(purchase(OTHER_KEYS.getPrivate(), "no_ads", "any"));
		// The owned purchase fails verification, so no nativeUpdated appears and InApp tries again
		// after five seconds.
		start(KEYS, "no_ads", "bogus");
		fiveSecondsLater();
		assertTrue(Shadows.engineCalls.isEmpty());
		String[] owned = purchase(KEYS.getPrivate(), "no_ads", "any");
		PlayStore.owned.set(0, owned);
		// Once the retry sees a valid signature, the owned SKU is reported with its signature, its
		// JSON and true; the unknown SKU is absent.
		fiveSecondsLater();
		// owned, with its signature and JSON; no details, no report
		assertEquals(Arrays.asList("nativeUpdated(no_ads, $2.99, Removes the ads, " + owned[1] + ", " + owned[0] + ", true)"),
				Shadows.engineCalls);

		PlayStore.owned.set(0, purchase(OTHER_KEYS.getPrivate(), "no_ads", "any"));
		InApp inApp = start(KEYS, "no_ads");
		// Destroying before the retry time must stop the retry even though the purchase would now
		// verify.
		inApp.destroy();
		PlayStore.owned.set(0, purchase(KEYS.getPrivate(), "no_ads", "any"));
		fiveSecondsLater();
		assertTrue(Shadows.engineCalls.isEmpty());
	}

	// a new InApp in GameActivity's place, started with the public key of keys
	private InApp start(KeyPair keys, String... skus) throws Exception {
		InApp inApp = new InApp(activity, "test", true);
		// Replacing mInApp makes the static native calls reach this InApp.
		ReflectionHelpers.setField(activity, "mInApp", inApp);
		for (String sku : skus)
			inApp.addSku(sku);
		// Cleared before start, so calls from earlier launches don't count.
		Shadows.engineCalls.clear();
		inApp.start(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		Engine.settle(activity);
		return inApp;
	}

	private void fiveSecondsLater() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Engine.settle(activity);
	}

	// the purchase screen answering paid, owning what it sold; payload null: the one asked for
	private static PlayStore.PurchaseScreen paid(final PrivateKey key, final String payload) {
		return new PlayStore.PurchaseScreen() {
			public Intent answer(String sku, String askedPayload) throws Exception {
				String[] purchase = purchase(key, sku, payload != null ? payload : askedPayload);
				// Added before answering, so the store owns the item as soon as the screen
				// returns.
				PlayStore.owned.add(purchase);
				return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase[0])
						.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
			}
		};
	}

	private static String[] purchase(PrivateKey key, String sku, String payload) throws Exception {
		String json = new JSONObject().put("orderId", "order-" + sku).put("productId", sku)
				.put("purchaseToken", "token-" + sku).put("developerPayload", payload).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(json.getBytes("UTF-8"));
		// Signed the way verifyPurchase checks: SHA1withRSA over the UTF-8 JSON, then base64
		// without line breaks.
		return new String[] { json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP) };
	}

	private static KeyPair keys() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
