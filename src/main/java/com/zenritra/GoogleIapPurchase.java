package com.zenritra;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play returns it: its item type ("inapp" or "subs"), the purchase JSON and
 * its signature. The payload and the token are read from the JSON.
 */
public class GoogleIapPurchase {

	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String developerPayload;
	private final String token;

	GoogleIapPurchase(String itemType, String originalJson, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = originalJson;
		this.signature = signature;
		JSONObject json = new JSONObject(originalJson);
		developerPayload = json.optString("developerPayload");
		token = json.optString("purchaseToken");
	}

	public String getItemType() {
		return itemType;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}
}
