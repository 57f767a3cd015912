package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service, for GoogleIapHelper's bind in the start and the
 * tests. Its buy screen answers "user cancelled" (1) unless a test's own setPaid(true) makes it
 * sell: response 0, the purchase JSON and its signature. consumePurchase takes a token it sold.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {

	private static KeyPair keys;

	private final Context context;
	private final Set<String> sold = new HashSet<String>();
	private boolean paid = false;

	public PlayBillingStandIn(Context context) {
		this.context = context;
	}

	/** For tests only: whether the next buy screens end in a purchase. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/** The Activity result code that the buy screen of this intent gives. */
	public static int resultCode(Intent buyScreen) {
		return buyScreen.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && (type.equals("inapp") || type.equals("subs")) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent result = new Intent("com.android.vending.billing.PURCHASE");
		result.putExtra("RESPONSE_CODE", paid ? 0 : 1);
		if (paid) {
			try {
				String token = UUID.randomUUID().toString();
				JSONObject purchase = new JSONObject();
				purchase.put("productId", sku);
				purchase.put("purchaseToken", token);
				purchase.put("developerPayload", developerPayload);
				String json = purchase.toString();
				result.putExtra("INAPP_PURCHASE_DATA", json);
				result.putExtra("INAPP_DATA_SIGNATURE", sign(json));
				sold.add(token);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, result, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return sold.remove(purchaseToken) ? 0 : 8;
	}

	/** SHA1withRSA under a key made for this run, as the Play Store signs with the app's key. */
	private static synchronized String sign(String data) throws Exception {
		if (keys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keys = generator.generateKeyPair();
		}
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}
}
