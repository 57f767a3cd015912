/*
 * Wraps the Play Store's in-app billing service in asynchronous steps that report through listener
 * callbacks. startSetup binds the service, then checks in-app and subscription support before
 * storing the binder in service. launchPurchaseFlow needs that stored binder: it asks for a buy
 * intent, records the request code, item type and listener, and opens the buy screen. The host
 * activity must pass its onActivityResult arguments to handleActivityResult, which matches the
 * request code, builds a GoogleIapPurchase from the returned JSON and signature, and calls the
 * recorded listener. consumeAsync and dispose also use the stored service, and dispose unbinds it
 * and clears it.
 */
package com.zenritra;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * Google Play in-app billing (version 3) over the Play Store's billing service: setup, purchase
 * through the Play Store's buy screen, result parsing and consumption.
 */
public class GoogleIapHelper {

	private final static String TAG = "GoogleIapHelper";
	/**
	 * Billing API version sent with every service call; setup fails unless the service supports it
	 * for "inapp".
	 */
	private final static int API_VERSION = 3;
	// Response codes of the billing service.
	private final static int RESPONSE_USER_CANCELED = 1;
	private final static int RESPONSE_BILLING_UNAVAILABLE = 3;
	/**
	 * Local code for remote calls or screen launches that fail; it reaches the same listeners as
	 * the service's own codes.
	 */
	private final static int RESPONSE_ERROR = 6;

	/**
	 * Called from onServiceConnected, or at once from startSetup when the bind is refused.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(GoogleIapResult result);
	}

	/**
	 * purchase is null whenever the result is not a success, both for launch failures and for
	 * failed or cancelled buy screens.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(GoogleIapResult result, GoogleIapPurchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(GoogleIapPurchase purchase, GoogleIapResult result);
	}

	private final Context context;
	/**
	 * Bound to the main looper so consumeAsync can report from its worker thread on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLog = false;
	/**
	 * Set only after the in-app check passes, and cleared on disconnect or dispose; while it is
	 * null, purchases are answered with billing unavailable.
	 */
	private IInAppBillingService service;
	private ServiceConnection serviceConnection;
	/**
	 * Result of the "subs" check; stays false if setup failed or never ran.
	 */
	private boolean subscriptionsSupported = false;

	// The purchase waiting for the buy screen's result.
	private int requestCode = -1;
	/**
	 * Recorded at launch because handleActivityResult reads only the result Intent, yet
	 * GoogleIapPurchase needs the type.
	 */
	private String purchasingItemType;
	private OnIabPurchaseFinishedListener purchaseListener;

	public GoogleIapHelper(Context context) {
		// The application context is kept so that bind and unbind use one context that does not
		// depend on the caller's activity.
		this.context = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	/** Binds the Play Store's billing service and checks what it supports. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Kept in a field so dispose can unbind the same connection.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
				if (connected == null) {
					listener.onIabSetupFinished(new GoogleIapResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					// In-app support is required: a nonzero code ends setup with that code and
					// leaves service null, so later purchases report unavailable.
					int response = connected.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
					if (response != 0) {
						listener.onIabSetupFinished(new GoogleIapResult(response, "In-app billing version 3 not supported."));
						return;
					}
					// Subscription support is optional: a nonzero code only leaves
					// subscriptionsSupported false.
					subscriptionsSupported = connected.isBillingSupported(API_VERSION, context.getPackageName(), "subs") == 0;
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new GoogleIapResult(RESPONSE_ERROR, "RemoteException while setting up in-app billing."));
					return;
				}
				// Stored only after the required check, so a non-null service means setup passed.
				service = connected;
				if (debugLog) Log.d(TAG, "Setup done, subscriptions: " + subscriptionsSupported);
				listener.onIabSetupFinished(new GoogleIapResult(0, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Launches then report billing unavailable until onServiceConnected stores a
				// service again.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// bindService returns false when no matching service can be bound; the listener is then
		// told at once.
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			// Cleared so dispose won't unbind a connection that was never bound.
			serviceConnection = null;
			listener.onIabSetupFinished(new GoogleIapResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public boolean subscriptionsSupported() {
		return subscriptionsSupported;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, "inapp", requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, "subs", requestCode, listener, extraData);
	}

	/**
	 * Opens the Play Store's buy screen for the item; the result comes back through the activity's
	 * onActivityResult and handleActivityResult. extraData is the developer payload.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Without a completed setup the listener is answered synchronously and no purchase state
		// is recorded.
		if (service == null) {
			listener.onIabPurchaseFinished(new GoogleIapResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
			return;
		}
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// Any code other than 0 goes to the listener unchanged.
			if (response != 0) {
				listener.onIabPurchaseFinished(new GoogleIapResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Recorded before the screen opens, because its result arrives later through
			// handleActivityResult, which needs all three.
			this.requestCode = requestCode;
			purchasingItemType = itemType;
			purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException | RemoteException e) {
			listener.onIabPurchaseFinished(new GoogleIapResult(RESPONSE_ERROR, "Failed to open the purchase screen."), null);
		}
	}

	/** Reads the buy screen's result; false when the request code isn't this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The activity can offer every result here and handle the rest itself when false comes
		// back.
		if (requestCode != this.requestCode)
			return false;
		// Reset so a second delivery with the same request code is not handled twice.
		this.requestCode = -1;
		// A missing data Intent counts as code 0. For example, back pressed gives RESULT_CANCELED
		// with code 0, which becomes 1 and "User canceled."; RESULT_OK without data reaches the
		// NullPointerException below and becomes 6.
		int response = data == null ? 0 : data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode != Activity.RESULT_OK && response == 0)
			response = RESPONSE_USER_CANCELED;
		GoogleIapPurchase purchase = null;
		if (response == 0) {
			try {
				// Missing or malformed purchase JSON throws, which turns a reported success into
				// code 6 with no purchase.
				purchase = new GoogleIapPurchase(purchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			} catch (JSONException | NullPointerException e) {
				response = RESPONSE_ERROR;
			}
		}
		purchaseListener.onIabPurchaseFinished(new GoogleIapResult(response, response == 0 ? "Success"
				: response == RESPONSE_USER_CANCELED ? "User canceled." : "Problem purchasing item."), purchase);
		return true;
	}

	/** Consumes a bought item on a thread of its own; the listener is called on the UI thread. */
	public void consumeAsync(final GoogleIapPurchase purchase, final OnConsumeFinishedListener listener) {
		// consumePurchase is a blocking remote call, so it runs off the caller's thread; the
		// purchase token names what to consume.
		new Thread() {
			@Override
			public void run() {
				int response;
				try {
					response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = RESPONSE_ERROR;
				}
				final GoogleIapResult result = new GoogleIapResult(response, response == 0 ? "Successful consume of sku." : "Error consuming sku.");
				// Posted to the main looper so listeners may touch the UI.
				handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}.start();
	}

	public void dispose() {
		// After a refused bind, serviceConnection is null and no unbind is attempted; afterwards
		// purchases report unavailable until startSetup runs again.
		if (serviceConnection != null)
			context.unbindService(serviceConnection);
		serviceConnection = null;
		service = null;
		purchaseListener = null;
	}
}
