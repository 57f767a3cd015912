package com.amazon.inapp.purchasing;

import java.util.UUID;

/**
 * Stand-in for Amazon's in-app purchasing library (v1): answers each purchase on a background
 * thread, unpaid (FAILED), unless a test's own answerNextPurchase sets the next answer.
 */
public final class PurchasingManager {

	private static BasePurchasingObserver observer;
	private static final String userId = "amzn1.account." + UUID.randomUUID();
	private static PurchaseResponse.PurchaseRequestStatus nextStatus;
	private static Receipt.ItemType nextItemType;

	private PurchasingManager() {
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	/** The user id comes with each purchase response. */
	public static String initiateGetUserIdRequest() {
		return UUID.randomUUID().toString();
	}

	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = UUID.randomUUID().toString();
		final PurchaseResponse.PurchaseRequestStatus status;
		final Receipt.ItemType itemType;
		synchronized (PurchasingManager.class) {
			status = nextStatus == null ? PurchaseResponse.PurchaseRequestStatus.FAILED : nextStatus;
			itemType = nextItemType;
			nextStatus = null;
			nextItemType = null;
		}
		final BasePurchasingObserver answered = observer;
		new Thread() {
			@Override
			public void run() {
				Receipt receipt = status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
						? new Receipt(sku, itemType, UUID.randomUUID().toString()) : null;
				answered.onPurchaseResponse(new PurchaseResponse(requestId, userId, receipt, status));
			}
		}.start();
		return requestId;
	}

	/** For tests only: the answer to the next purchase request (the item type when SUCCESSFUL). */
	public static synchronized void answerNextPurchase(PurchaseResponse.PurchaseRequestStatus status, Receipt.ItemType itemType) {
		nextStatus = status;
		nextItemType = itemType;
	}
}
