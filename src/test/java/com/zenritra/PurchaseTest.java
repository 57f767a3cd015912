/*
 * Drives a buy from the portal page through each store and checks what reaches the portal server,
 * the dialogs and the toasts. buy opens the portal activity and asks its page bridge to buy. For
 * Google Play, buyScreen reads back the buy screen that Robolectric recorded, and finishBuyScreen
 * ends it. Amazon's PurchasingManager answers by itself on a background thread, so those tests
 * await the outcome. billing.setPaid and PurchasingManager.answerNextPurchase pick each store's
 * answer before the buy; without them Google cancels and Amazon fails.
 */
package com.zenritra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.android.vending.billing.PlayBillingStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowToast;

/** Google Play and Amazon: the page's buy, through the store, to the server and back. */
public class PurchaseTest extends Host {

	/** Opens the portal for the partner, then buys from the page in the store. */
	private static InfinitWebViewActivity buy(int partnerId, String store) throws Exception {
		// Partner 1 is used here for Google Play buys and partner 2 for Amazon Appstore buys.
		InfinitAPI.launchHomeView(game(partnerId));
		InfinitWebViewActivity portal = open(ZenriTra.getInstance().getContext());
		await(() -> true);
		bridge(portal).buy(store);
		return portal;
	}

	/** The result of the Play Store's buy screen that the last buy opened. */
	private static Intent buyScreen(InfinitWebViewActivity portal) {
		// Robolectric keeps the IntentSender the activity started. Its PendingIntent holds the
		// Intent that PlayBillingStandIn built in getBuyIntent, so the returned Intent carries
		// RESPONSE_CODE and, for a paid buy, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
		return shadowOf(((RoboIntentSender) shadowOf(portal).getLastIntentSenderRequest().intentSender).getPendingIntent()).getSavedIntent();
	}

	/** The buy screen closes with its result, as the Play Store would. */
	private static void finishBuyScreen(InfinitWebViewActivity portal, Intent result) {
		// Reuses the request code of the last IntentSender start, so onActivityResult sees the
		// same request. resultCode maps RESPONSE_CODE 0 to RESULT_OK; anything else, such as the
		// unpaid 1, maps to RESULT_CANCELED.
		portal.onActivityResult(shadowOf(portal).getLastIntentSenderRequest().requestCode, PlayBillingStandIn.resultCode(result), result);
	}

	/**
	 * Billing is unpaid here, so the buy screen answers 1, a cancel.
	 */
	@Test
	public void unpaidGooglePurchaseSendsNothingAndLetsANewBuyStart() throws Exception {
		InfinitWebViewActivity portal = buy(1, "GooglePlay");
		Object first = shadowOf(portal).getLastIntentSenderRequest();
		bridge(portal).buy("GooglePlay");
		// A second buy while the first screen is open starts no new screen: the last request is
		// still the same object.
		assertSame(first, shadowOf(portal).getLastIntentSenderRequest());
		finishBuyScreen(portal, buyScreen(portal));
		// The cancelled screen shows no dialog, and the next buy opens a new screen.
		assertNull(dialogMessage());
		bridge(portal).buy("GooglePlay");
		assertNotSame(first, shadowOf(portal).getLastIntentSenderRequest());
		assertFalse(called("subscribe"));
	}

	/**
	 * The form's google_purchase_infos begins with %7B%22, the URL-encoded {", so the purchase
	 * JSON is sent as a whole. The payload U1 is the user id the portal server gives its first
	 * device.
	 */
	@Test
	public void paidGoogleSubscriptionReachesTheServerAndShowsItsMessage() throws Exception {
		billing.setPaid(true);
		InfinitWebViewActivity portal = buy(1, "GooglePlay");
		finishBuyScreen(portal, buyScreen(portal));
		await(() -> dialogMessage() != null);
		assertTrue(dialogMessage().startsWith("Thank you! Your subscription through GooglePlay is active"));
		assertTrue(called("subscribe user_id=U1&game_id=7&store=GooglePlay&renewable=1&google_purchase_infos=%7B%22"));
		JSONObject purchase = new JSONObject(Global.googlePurchaseInfos);
		assertEquals("infinitsub_1month", purchase.getString("productId"));
		assertEquals("U1", purchase.getString("developerPayload"));
		// Once the server has answered, the user is renewable and the subscription process flag is
		// cleared.
		assertTrue(ZenriTra.getInstance().isUserRenewable());
		assertFalse(Global.isSubscriptionProcessActif);
	}

	/**
	 * In debug the buy uses the test product and sends renewable=0.
	 */
	@Test
	public void debugBuysAndConsumesTheTestItemBeforeSendingIt() throws Exception {
		ZenriTra.debug = true;
		billing.setPaid(true);
		InfinitWebViewActivity portal = buy(1, "GooglePlay");
		finishBuyScreen(portal, buyScreen(portal));
		await(() -> called("subscribe user_id=U1&game_id=7&store=GooglePlay&renewable=0&"));
		JSONObject purchase = new JSONObject(Global.googlePurchaseInfos);
		assertEquals("android.test.purchased", purchase.getString("productId"));
		// PlayBillingStandIn forgets a token on its first consume. A token sold in this test that
		// now gives 8 instead of 0 shows the app already consumed it.
		assertEquals(8, billing.consumePurchase(3, portal.getPackageName(), purchase.getString("purchaseToken")));
	}

	@Test
	public void purchaseForSomeoneElseFailsAuthenticity() throws Exception {
		billing.setPaid(true);
		InfinitWebViewActivity portal = buy(1, "GooglePlay");
		Intent result = buyScreen(portal);
		JSONObject purchase = new JSONObject(result.getStringExtra("INAPP_PURCHASE_DATA"));
		// The payload is changed to another user, U2, after the purchase JSON was signed. Both the
		// payload and the signature then no longer match the buying user U1.
		finishBuyScreen(portal, result.putExtra("INAPP_PURCHASE_DATA", purchase.put("developerPayload", "U2").toString()));
		assertEquals("Authenticity verification failed.", dialogMessage());
		// Neither a subscribe call nor an active subscription process may follow the failed check.
		assertFalse(called("subscribe") || Global.isSubscriptionProcessActif);
	}

	@Test
	public void amazonSubscriptionReachesTheServerAndTheTracker() throws Exception {
		// PurchasingManager answers on its own thread, hence the awaits below.
		PurchasingManager.answerNextPurchase(PurchaseRequestStatus.SUCCESSFUL, Receipt.ItemType.SUBSCRIPTION);
		buy(2, "AmazonAppStore");
		await(() -> dialogMessage() != null);
		assertTrue(dialogMessage().startsWith("Thank you! Your subscription through AmazonAppStore is active"));
		// The Google fields go empty; the Amazon token and user id come from PurchasingManager's
		// receipt and response.
		assertTrue(called("subscribe user_id=U1&game_id=7&store=AmazonAppStore&renewable=1&google_purchase_infos=&google_purchase_signature=&amazon_purchase_token="
				+ Global.amazonPurchaseToken + "&amazon_user_id=amzn1.account."));
		assertTrue(String.join("\n", ZenriTra.getInstance().getTracker().hits).contains("| item infinitsub_1month Infinit subscription"));
	}

	@Test
	public void amazonFailureOrAnEntitlementShowsTheErrorToast() throws Exception {
		// No answer is set, so PurchasingManager answers FAILED.
		InfinitWebViewActivity portal = buy(2, "AmazonAppStore");
		await(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Purchase error", ShadowToast.getTextOfLatestToast());
		// A SUCCESSFUL answer for an ENTITLED item, not a SUBSCRIPTION, must also end in the error
		// toast and send nothing.
		PurchasingManager.answerNextPurchase(PurchaseRequestStatus.SUCCESSFUL, Receipt.ItemType.ENTITLED);
		bridge(portal).buy("AmazonAppStore");
		await(() -> ShadowToast.shownToastCount() == 2);
		assertFalse(called("subscribe"));
	}
}
