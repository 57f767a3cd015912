/*
 * Hosts a portal page in a WebView, builds its URL from the current user's state, and runs in-app
 * purchases through Google Play billing or the Amazon purchasing observer depending on partner id.
 * onCreate calls generateUrl, which either builds the URL at once for generateWebView to load, or
 * shows a wait layout while a background thread polls for login and then posts code 4 (sync page)
 * or 5 (generateWebView) to mHandler. Purchase callbacks store receipt data in Global and call
 * buyProduct, whose thread reports to the server and posts code 1; purchase failures post code 2.
 * Pollfish callbacks set isSurveyAvailable, which launchAd reads to choose between a survey and an
 * ad.
 */
package com.zenritra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.google.analytics.tracking.android.Transaction;
import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.main.PollFish;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class InfinitWebViewActivity extends Activity implements PollfishSurveyReceivedListener, PollfishSurveyCompletedListener, PollfishOpenedListener{

	/**
	 * Background threads post empty messages with integer codes 1 to 5 through this handler;
	 * handleMessage below interprets those codes on the activity side.
	 */
	private InfinitWebViewHandler mHandler;

	private final static String IGTAG = "ZenriTra";
	private final static String AMZTAG = "Amazon AppStore IAP";
	private final static String GPTAG = "Google Play IAP";
	
	/**
	 * The anonymous instance from onCreate is replaced by the layout's WebView in generateWebView;
	 * only the code 4 sync path loads a page into the onCreate instance.
	 */
	private WebView infinitWebView;
	private ProgressBar progressBar;
	/**
	 * Shown during page loads after the first one, once isInitCompleted is true.
	 */
	private ProgressBar centralProgressBar;
	
	private AmazonPurchaseObserver amazonPurchaseObserver;
	private GoogleIapHelper googleIapHelper;
	
	/**
	 * Must be set through setStore before launchBuyProcess, which compares it with "GooglePlay"
	 * and "AmazonAppStore"; buyProduct also sends it as the store name.
	 */
	private String store;
	/**
	 * Written by generateUrl, in the deferred case from a background thread, and read when a page
	 * is loaded.
	 */
	private String url;

	/**
	 * Set when Pollfish reports a survey and cleared as soon as launchAd shows it, so each
	 * received survey is shown at most once.
	 */
	private boolean isSurveyAvailable = false;
	/**
	 * Flips to true when the first page reaches full progress; from then on updateProgressBar
	 * drives centralProgressBar instead of progressBar.
	 */
	private boolean isInitCompleted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Returning true from onCheckIsTextEditor makes the view report itself as a text editor,
		// so the input method will open the soft keyboard for fields in the page.
		infinitWebView = new WebView(this) {
			@Override 
			public boolean onCheckIsTextEditor() {
				return true;
			}
		};
		
		mHandler = new InfinitWebViewHandler(this);

		// generateUrl must run first because generateWebView loads url; in the deferred case it
		// installs the wait layout and its thread later reaches generateWebView through code 5.
		generateUrl();
		
		// This is the negation of generateUrl's deferred condition, so the view is built here only
		// when url was completed synchronously.
		if(ZenriTra.getInstance().getPartnerId() != 4 && ZenriTra.getInstance().getWebViewFlag() != 2)
		{
			generateWebView();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The helper is only created in generateWebView's default partner branch, so it stays null
		// for partners 2 and 4 or when no view was generated; it is nulled after dispose.
		if(googleIapHelper != null){
			if (ZenriTra.debug) Log.d(GPTAG, "Destroying GoogleIapHelper.");
			googleIapHelper.dispose();
		}
		googleIapHelper = null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Global.isWebViewShown is true exactly between onStart and onStop.
		Global.isWebViewShown = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Global.isWebViewShown = false;
	}

	/* Keyboard keys listener */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean used = false;
		// Back navigates inside the WebView only on pages whose URL ends with detail.html or
		// contains paypal and that have history; every other case falls through to the Activity
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && infinitWebView.canGoBack()
				&& (infinitWebView.getUrl().endsWith("detail.html") || infinitWebView.getUrl().contains("paypal")))
		{
			used = true;
			infinitWebView.goBack();
		} else {
			used = super.onKeyDown(keyCode, event);
		}
		return used;
	}
	
	void setStore(String store)
	{
		this.store = store;
	}
	
	private void generateUrl()
	{
		// Deferred branch for partner id 4 or webview flag 2: the wait layout is shown and URL
		// building waits for login on a separate thread.
		if(ZenriTra.getInstance().getPartnerId() == 4 || ZenriTra.getInstance().getWebViewFlag() == 2) {
			setContentView(getResources().getIdentifier("zenritra_wait_login", "layout", getPackageName()));
			new Thread() {
				@Override
			    public void run() {

					// Polls every 100 ms until the user is logged in; an interruption is only
					// logged and polling continues.
					while(!ZenriTra.getInstance().isUserLogged())
					{
						try {
							sleep(100);
						} catch (InterruptedException e) {
							if (ZenriTra.debug) Log.e(IGTAG,"TreadSleep error while launching webview: "+e.getMessage());
						}
					}

					// On a first login the sync page is loaded by handler code 4 instead of going
					// through generateWebView.
					if(ZenriTra.getInstance().isVirginFirstLogin()) {
						url = "https://url9.portal.example/sync.html?webview=1";
						mHandler.sendEmptyMessage(4);
					} else {
						// With webview flag 2 and either partner id 4 or user status "C", the
						// activity closes without loading anything.
						if(ZenriTra.getInstance().getWebViewFlag() == 2 
								&& (ZenriTra.getInstance().getPartnerId() == 4 || ZenriTra.getInstance().getUserStatus().equals("C")))
							finish();
						else {
							switch(ZenriTra.getInstance().getWebViewFlag())
							{
								case 1:
									url = "https://url"+ZenriTra.getInstance().getPartnerId()+".portal.example?webview=1";
									break;
								case 2:
									url = "https://url"+ZenriTra.getInstance().getPartnerId()+".portal.example/account.html?webview=1";
									break;
								case 3:
									url = "https://url"+ZenriTra.getInstance().getPartnerId()+".portal.example/games/"+ZenriTra.getGameId()+"-detail.html?webview=1";
									break;
							}
							
							// No login check is needed here because the loop above only exits once
							// the user is logged in.
							url += "&quietLogin=" + generateEncodedLoginDatas();					

							if(ZenriTra.getInstance().getWebViewFlag() == 3 )
								url += "#leaderboardGAME";
							
							// Code 5 makes handleMessage call generateWebView, which touches views
							// and so is not called from this thread.
							mHandler.sendEmptyMessage(5);
						}
					}
			    }
			}.start();
		}
		else
		{
			// Flag 2 cannot reach this switch because it always takes the deferred branch above.
			switch(ZenriTra.getInstance().getWebViewFlag())
			{
				case 1:
					url = "https://url"+ZenriTra.getInstance().getPartnerId()+".portal.example?webview=1";
					break;
				case 3:
					url = "https://url"+ZenriTra.getInstance().getPartnerId()+".portal.example/games/"+ZenriTra.getGameId()+"-detail.html?webview=1";
						break;
			
			}
			// Login data is only appended for a logged-in user, so an anonymous visitor gets the
			// bare page URL.
			if (ZenriTra.getInstance().isUserLogged()) {
				url += "&quietLogin=" + generateEncodedLoginDatas();					
			}

			if(ZenriTra.getInstance().getWebViewFlag() == 3 )
				url += "#leaderboardGAME";
		}
	}
	
	/**
	 * Collects the user's fields into a map, replaces the null-guarded ones with empty strings,
	 * and serializes the map as a JSON object, which is then Base64-encoded for the quietLogin
	 * query parameter; the renewable flag becomes "1" or "0".
	 */
	private String generateEncodedLoginDatas() {
		// Creation of the user information object
		Map<String, String> userInfos = new HashMap<String, String>();
		userInfos.put("user_name", ZenriTra.getInstance().getUserName());
		userInfos.put("user_email", ZenriTra.getInstance().getUserEmail());
		userInfos.put("user_age", ZenriTra.getInstance().getUserAge());
		userInfos.put("user_gender", (ZenriTra.getInstance().getUserGender() == null ? "" : ZenriTra.getInstance().getUserGender()));
		userInfos.put("user_id", (ZenriTra.getInstance().getUserID() == null ? "" : ZenriTra.getInstance().getUserID()));
		userInfos.put("user_locale", Locale.getDefault().toString());
		userInfos.put("user_start_sub", (ZenriTra.getInstance().getUserStartSubscription() == null ? "" : ZenriTra.getInstance().getUserStartSubscription()));
		userInfos.put("user_end_sub", (ZenriTra.getInstance().getUserEndSubscription() == null ? "" : ZenriTra.getInstance().getUserEndSubscription()));
		userInfos.put("user_status", ZenriTra.getInstance().getUserStatus());
		userInfos.put("user_renewable", (ZenriTra.getInstance().isUserRenewable() ? "1" : "0"));
		userInfos.put("game_id", ZenriTra.getGameId());
		
		// Json parsing and encoding
		JSONObject json = new JSONObject(userInfos);						
		// URL_SAFE uses - and _ in place of + and /, and NO_WRAP drops line breaks, so the value
		// can sit in a query string; getBytes uses the platform default charset.
		return Base64.encodeToString(json.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void generateWebView()
	{
		// Replaces any current content, including the wait layout in the deferred path.
		setContentView(getResources().getIdentifier("zenritra_web_view", "layout", getPackageName()));
		
		// Reassigns the field to the layout's WebView, so the instance created in onCreate is no
		// longer referenced here.
		infinitWebView = (WebView) findViewById(getResources().getIdentifier("zenritra_webview", "id", getPackageName()));
		
		infinitWebView.getSettings().setJavaScriptEnabled(true);
		infinitWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		infinitWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Stays hidden until updateProgressBar sees the first load reach the bar's maximum.
		infinitWebView.setVisibility(View.GONE);

		//progress bar for loading the page normally
		progressBar = (ProgressBar)findViewById(getResources().getIdentifier("infinit_webview_progressbar", "id", getPackageName()));
		progressBar.setIndeterminate(false);
		// updateProgressBar detects the end of the first load by comparing progress with this
		// maximum of 100.
		progressBar.setMax(100);
		
		//progress bar for loading a page to the next
		centralProgressBar = (ProgressBar)findViewById(getResources().getIdentifier("zenritra_webview_progressbar2", "id", getPackageName()));		
		
		// Setup the IAP
		switch(ZenriTra.getInstance().getPartnerId())
		{
			// Partner 2 uses Amazon purchasing, partner 4 sets up no billing, and every other
			// partner gets the Google helper plus Pollfish.
			case 2:
				amazonPurchaseObserver = new AmazonPurchaseObserver(this);
				// The observer is registered before the user-id request so it is in place for the
				// responses.
				PurchasingManager.registerObserver(amazonPurchaseObserver);
				PurchasingManager.initiateGetUserIdRequest();
				break;
			case 4:
				break;
			default:
				
				googleIapHelper = new GoogleIapHelper(this);
				
				// Debug logging is enabled regardless of ZenriTra.debug.
				googleIapHelper.enableDebugLogging(true);
				
				// Setup runs asynchronously and its outcome is only logged; nothing else in this
				// class waits for it.
				googleIapHelper.startSetup(new GoogleIapHelper.OnIabSetupFinishedListener() {
					
					@Override
					public void onIabSetupFinished(GoogleIapResult result) {
						if(ZenriTra.debug) Log.d(GPTAG, "Setup finished.");
						if (!result.isSuccess()) {
							if(ZenriTra.debug) Log.d(GPTAG, "problem setting up in-app billing: " + result);
				        }else{
				        	if(ZenriTra.debug) Log.d(GPTAG, "Setup successful.");
				        }
					}
				});			
				
				// Partner 3 initialises Pollfish with its own key; the others share one.
				if (ZenriTra.getInstance().getPartnerId() == 3){
					PollFish.init(this, "POLLFISH_API_KEY_PARTNER_3", Position.TOP_RIGHT, 0);
				} else{
					PollFish.init(this, "POLLFISH_API_KEY", Position.TOP_RIGHT, 0);
				}
		}
		
		infinitWebView.setWebViewClient(new InfinitWebViewClient(this));
		infinitWebView.setWebChromeClient(new InfinitWebChromeClient(this));
		// Page scripts reach the interface object under the name InfinitAPI.
		infinitWebView.addJavascriptInterface(new InfinitWebViewInterface(this), "InfinitAPI");

		// Launch webview
		if(ZenriTra.debug) Log.d(IGTAG,"Launching webview with url: "+url);
		// Logged at error level regardless of ZenriTra.debug.
		Log.e(IGTAG,"Cache mode : "+infinitWebView.getSettings().getCacheMode());
		infinitWebView.loadUrl(url);
		
		// Close the launcher activity if it is still open
		if(Global.appLauncher != null)
		{
			// The launcher reference is cleared after finishing so it is finished only once.
			Global.appLauncher.finish();
			Global.appLauncher = null;		
		}
		
		// set up the progress bar
		progressBar.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * First-load phase: e.g. progress 40 sets the bar to 40; at 100 it sends the launch timing,
	 * shows the WebView, hides the bar and switches phase. Later loads show the central spinner
	 * until progress reaches its maximum.
	 */
	void updateProgressBar(int progress)
	{		
		if(!isInitCompleted)
		{
			progressBar.setProgress(progress);
			if(progress == progressBar.getMax()){
				// Launch time in milliseconds, measured from the SDK start time to the end of the
				// first page load.
				Long launchTime = System.currentTimeMillis() - ZenriTra.getInstance().getSdkStartTime();
				ZenriTra.getInstance().getTracker().sendTiming("Launch times", launchTime, "WebView launch time", null);
				infinitWebView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				isInitCompleted = true;
			}
		}else{
			centralProgressBar.setVisibility(View.VISIBLE);
			if(progress == centralProgressBar.getMax()){
				centralProgressBar.setVisibility(View.GONE);
			}
		}
	}
	
	/*
	 * PRIVATE METHODS 
	 */
	
	/*
	 * Call to Infinit IAP server to store purchasing details.
	 */

	private void buyProduct()
	{
		// Start a thread to call our server and inform about the purchasing details
		new Thread() {
			public void run() {
				// subscribeClient runs on this thread, and code 1 is posted only after it returns
				// so handleMessage can read the server's code and message.
				ZenriTra.getInstance().setStoreName(store);
				ZenriTra.getInstance().subscribeClient();
				mHandler.sendEmptyMessage(1);
			}
		}.start();
	}
	
	/*
	 * Buy management called from the Webview
	 */
	
	void launchBuyProcess()
	{
		// Every buy attempt is tracked, tagged with the store and the game id.
		ZenriTra.getInstance().getTracker().sendEvent("BuyButton", "Buy with "+store, "GameId: "+ZenriTra.getGameId(), null);
		
		if(store.equals("GooglePlay")){
			
			// The user ID is passed as developer payload and checked against the returned purchase
			// in mGooglePurchaseFinishedListener; Global.subscriptionRenewable records whether a
			// subscription flow was used.
			if(googleIapHelper.subscriptionsSupported()){
				if(ZenriTra.debug){
					Global.subscriptionRenewable = false;
					// Debug builds buy the static test product as a one-time item, which is later
					// consumed.
					googleIapHelper.launchPurchaseFlow(this, "android.test.purchased", "inapp", 12345, mGooglePurchaseFinishedListener, ZenriTra.getInstance().getUserID());
				}else{
					Global.subscriptionRenewable = true;
					googleIapHelper.launchSubscriptionPurchaseFlow(this, ZenriTra.getInstance().getProductSKU(), 12345, mGooglePurchaseFinishedListener, ZenriTra.getInstance().getUserID());
				}
			}else{
				Global.subscriptionRenewable = false;
				// Without subscription support a one-time product is bought, which goes through
				// consumption before buyProduct.
				googleIapHelper.launchPurchaseFlow(this, "zenritra1month", 12345, mGooglePurchaseFinishedListener, ZenriTra.getInstance().getUserID());
			}
		} else if (store.equals("AmazonAppStore")) {
			// The response arrives asynchronously in AmazonPurchaseObserver.onPurchaseResponse;
			// debug builds request a fixed SKU instead of the configured product.
			Global.subscriptionRenewable = true;
			if(ZenriTra.debug)
				PurchasingManager.initiatePurchaseRequest("infinitsub_1week_0.99");
			else
				PurchasingManager.initiatePurchaseRequest(ZenriTra.getInstance().getProductSKU());
		}
	}
	
	void launchAd()
	{
		if(isSurveyAvailable) {
			PollFish.show();
			isSurveyAvailable = false;
		} else {
			ZenriTra.getInstance().displayAd();
		}
	}
	
	boolean unsubscribeFromIPX()
	{
		// The unsubscription call runs on the calling thread and its result is returned; the
		// alerts are posted with runOnUiThread so this method can run off the UI thread.
		if(ZenriTra.getInstance().unsubscribeIPX())
		{
			runOnUiThread(new Runnable() {
                 public void run() {
                     ZenriTra.getInstance().showCustomAlertMessage(ZenriTra.getInstance().getMessage(), InfinitWebViewActivity.this.getApplicationContext().getString(getResources().getIdentifier("zenritra_subscription", "string", getPackageName())));
                 }
            });
			return true;
		}
		else
		{
			runOnUiThread(new Runnable() {
                 public void run() {
                     ZenriTra.getInstance().showCustomAlertMessage("Error during the unsubscription. Please try again later.", InfinitWebViewActivity.this.getApplicationContext().getString(getResources().getIdentifier("zenritra_subscription", "string", getPackageName())));
                 }
            });
			return false;
		}
	}
	
	/**
	 * HANDLER 
	 */
	@SuppressLint("SetJavaScriptEnabled")
	void handleMessage(Message msg)
	{
		// Codes: 1 server reply to a subscription, 2 purchase failure toast, 3 Amazon purchase
		// ready for buyProduct, 4 first-login sync page, 5 build the main WebView.
		switch(msg.what)
		{
			case 1:
	            // Purchase informations successully sent to the server
	            if(ZenriTra.getInstance().getCode().startsWith("200"))
	            {
	            	// A server code starting with "200" counts as success and marks the user
	            	// renewable; the non-cancelable dialog is shown on the ZenriTra context
	            	// activity.
	            	ZenriTra.getInstance().setUserRenewable(true);
					ZenriTra.getInstance().getContext().runOnUiThread(new Runnable() {
		                 public void run() {
				        	 InfinitCustomDialog.Builder customBuilder = new InfinitCustomDialog.Builder(getApplicationContext());
				        	 customBuilder.setTitle(getApplicationContext().getString(getResources().getIdentifier("zenritra_subscription", "string", getPackageName())))
				             .setMessage(ZenriTra.getInstance().getMessage())
				             .setPositiveButton(getApplicationContext().getString(getResources().getIdentifier("zenritra_ok", "string", getPackageName())), new DialogInterface.OnClickListener() {
				                 public void onClick(DialogInterface dialog, int which) {
				                     dialog.dismiss();
				                 }
				             });
				        	
		                    Dialog alert = customBuilder.create();
		                    alert.setCancelable(false);
		                    alert.show();
		                }
	            	});	            	
	            }
	            else
	            {
					ZenriTra.getInstance().getContext().runOnUiThread(new Runnable() {
		                 public void run() {
		                     ZenriTra.getInstance().showCustomAlertMessage(ZenriTra.getInstance().getMessage(), InfinitWebViewActivity.this.getApplicationContext().getString(getResources().getIdentifier("zenritra_subscription", "string", getPackageName())));
		                    }
	            	});
	            }
	            // The subscription-in-progress flag is cleared whatever the server answered.
	            Global.isSubscriptionProcessActif = false;
	            break;
	        case 2:
	            // Purchase failure, inform the user
				ZenriTra.getInstance().getContext().runOnUiThread(new Runnable() {
	                 public void run() {
		                 ZenriTra.getInstance().showCustomToastMessage(InfinitWebViewActivity.this.getString(getResources().getIdentifier("zenritra_errorpurchase", "string", getPackageName())));
		              }
	            });
            	// Cleared here as well, since failures from the Amazon observer end at this code.
            	Global.isSubscriptionProcessActif = false;
	            break;
	        case 3:
	            // Call to the Infinit IAP server to store purchase informations
	            buyProduct();
	            break;
	        case 4:
	            // Synchronization
         		((TextView)findViewById(getResources().getIdentifier("zenritra_wait_title", "id", getPackageName()))).setText("Sychronisation");
         		((TextView)findViewById(getResources().getIdentifier("zenritra_wait_message", "id", getPackageName()))).setText("Sychronisation en cours...");

         		// The WebView from onCreate is configured by hand because generateWebView is not
         		// called in this path; the wait layout stays on screen while it loads, and no
         		// chrome client is set.
         		infinitWebView.getSettings().setJavaScriptEnabled(true);
         		infinitWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
         		infinitWebView.addJavascriptInterface(new InfinitWebViewInterface(this), "InfinitAPI");
         		infinitWebView.setWebViewClient(new InfinitWebViewClient(this));
         		
         		if(ZenriTra.debug) Log.d(IGTAG,"Launching webview with url: "+url);
        		Log.e(IGTAG,"Cache mode : "+infinitWebView.getSettings().getCacheMode());
        		infinitWebView.loadUrl(url);
        		break;
	        case 5:
	            // Post synchronization
	        	generateWebView();
	            break;
		}
	}
	
	/*
	 * GooglePlay IAP Version 3 BILLING 
	 */
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// handleActivityResult returns true when the helper recognised the result as its purchase
		// flow; anything else goes to the default handling.
		if (ZenriTra.debug) Log.d(GPTAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		// Pass on the activity result to the helper for handling
		if (!googleIapHelper.handleActivityResult(requestCode, resultCode, data)) {
		    // not handled, so pass it on
			super.onActivityResult(requestCode, resultCode, data);
		}else {
		    if (ZenriTra.debug) Log.d(GPTAG, "onActivityResult handled by googleIapHelper.");
		}	
	}
    
 // Callback for when a purchase is finished
 	GoogleIapHelper.OnIabPurchaseFinishedListener mGooglePurchaseFinishedListener = new GoogleIapHelper.OnIabPurchaseFinishedListener() {

 		public void onIabPurchaseFinished(final GoogleIapResult result, GoogleIapPurchase purchase) {
			if (ZenriTra.debug) Log.d(GPTAG, "Purchase finished: " + result + ", purchase: " + purchase);

 			// On failure the flag is cleared and the event tracked; response code 1 skips the user
 			// alert.
 			if (result.isFailure()) {
				if (ZenriTra.debug) Log.d(GPTAG, "Error purchasing: " + result);
				Global.isSubscriptionProcessActif = false;
				if(result.getResponse() != 1)
				{
					runOnUiThread(new Runnable() {
			             public void run() {
						    ZenriTra.getInstance().showCustomAlertMessage(result.getMessage(), InfinitWebViewActivity.this.getApplicationContext().getString(getResources().getIdentifier("zenritra_errorpurchase", "string", getPackageName())));
						 }
					 });
				}
				ZenriTra.getInstance().getTracker().sendEvent("Google Play IAPv3", result.getMessage(), "GameId: "+ZenriTra.getGameId(), null);
 				return;
 			}

 			// The returned payload must equal the user ID sent at launch; on a mismatch nothing is
 			// provisioned.
 			if (!purchase.getDeveloperPayload().equals(ZenriTra.getInstance().getUserID())) {
 				if (ZenriTra.debug) Log.d(GPTAG, "Error purchasing. Authenticity verification failed.");
 				Global.isSubscriptionProcessActif = false;
 				if(result.getResponse() != 1)
 				{
 					runOnUiThread(new Runnable() {
 			             public void run() {
 			            	ZenriTra.getInstance().showCustomAlertMessage("Authenticity verification failed.", InfinitWebViewActivity.this.getApplicationContext().getString(getResources().getIdentifier("zenritra_errorpurchase", "string", getPackageName())));
 						 }
 					 });
 					ZenriTra.getInstance().getTracker().sendEvent("Google Play IAPv3", "Authenticity verification failed.", "GameId: "+ZenriTra.getGameId(), null);
 				}
 				return;
 			}

 			if (ZenriTra.debug) Log.d(GPTAG, "Purchase successful.");
 			// One-time items are consumed first, and buyProduct runs from the consume callback;
 			// subscriptions go straight to buyProduct.
 			if (purchase.getItemType().equals("inapp")) {
 				// Not a subscription, so consume it
 				if (ZenriTra.debug) Log.d(GPTAG, "Purchase is not subscription. Starting gas consumption.");
				googleIapHelper.consumeAsync(purchase, mGoogleConsumeFinishedListener);
 			}else {
				// The purchase JSON and signature are stored in Global before buyProduct starts
				// its server call.
				Global.googlePurchaseInfos = purchase.getOriginalJson();
				Global.googlePurchaseSignature = purchase.getSignature();
				ZenriTra.getInstance().getTracker().sendEvent("Google Play IAPv3", "Subscription successfully purchased.", "GameId: "+ZenriTra.getGameId(), null);
 				buyProduct();
 			}
 		}
 	};
	
 	// Called when consumption is complete
 	GoogleIapHelper.OnConsumeFinishedListener mGoogleConsumeFinishedListener = new GoogleIapHelper.OnConsumeFinishedListener() {
 		public void onConsumeFinished(GoogleIapPurchase purchase, final GoogleIapResult result) {
			if (ZenriTra.debug) Log.d(GPTAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

 			// Success mirrors the subscription path above: store the receipt in Global, track,
 			// then buyProduct.
 			if (result.isSuccess()) {
 				if (ZenriTra.debug) Log.d(GPTAG, "Consumption successful. Provisioning.");
 				
				Global.googlePurchaseInfos = purchase.getOriginalJson();
				Global.googlePurchaseSignature = purchase.getSignature();
				ZenriTra.getInstance().getTracker().sendEvent("Google Play IAPv3", "Item successfully purchased.", "GameId: "+ZenriTra.getGameId(), null);
				buyProduct();
 			}
 			else {
				if (ZenriTra.debug) Log.d(GPTAG, "Error while consuming: " + result);
				runOnUiThread(new Runnable() {
		             public void run() {
		            	ZenriTra.getInstance().showCustomAlertMessage(result.getMessage(), InfinitWebViewActivity.this.getApplicationContext().getString(getResources().getIdentifier("zenritra_errorpurchase", "string", getPackageName())));
					 }
				 });
 				ZenriTra.getInstance().getTracker().sendEvent("Google Play IAPv3", result.getMessage(), "GameId: "+ZenriTra.getGameId(), null);
 				// Only the failure branch clears the flag; on success it stays set until code 1 is
 				// handled.
 				Global.isSubscriptionProcessActif = false;
 			}
 			
 			Log.d(GPTAG, "End consumption flow.");
 		}
 	};
	
	/*
	 * AmazonAppStore IN-APP BILLING 
	 */
 	
	private class AmazonPurchaseObserver extends BasePurchasingObserver {

		/**
		 * Receives Amazon purchasing callbacks for the activity it was created with.
		 */
		AmazonPurchaseObserver(Activity context) {
			super(context);
		}

		/**
		 * Called after {@link PurchasingManager#initiatePurchaseRequest(String)}
		 * is called. The response is processed on a background thread.
		 */
		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			if (ZenriTra.debug) Log.d(AMZTAG, "onPurchaseResponse recieved");
			if (ZenriTra.debug) Log.d(AMZTAG, "PurchaseRequestStatus: " + purchaseResponse.getPurchaseRequestStatus());
			// Processing moves to a new thread that reports back only through mHandler codes.
			asyncPurchase(purchaseResponse);
		}
		
		/**
		 * Only params[0] is read.
		 */
		private void asyncPurchase(final PurchaseResponse... params)
		{
			new Thread() {
				@Override
			    public void run() {
					PurchaseResponse purchaseResponse = params[0];
					// Only a SUCCESSFUL subscription receipt leads to code 3; the other listed
					// outcomes post code 2, and an unlisted item type returns without posting any
					// code.
					switch (purchaseResponse.getPurchaseRequestStatus()) {
					case SUCCESSFUL:
						final Receipt receipt = purchaseResponse.getReceipt();
						if (ZenriTra.debug) Log.d(AMZTAG, "itemType: " + receipt.getItemType());
						switch (receipt.getItemType()) {
						case SUBSCRIPTION:
							ZenriTra.getInstance().getTracker().sendEvent("Amazon AppStore IAP", "Item purchased", "GameId: "+ZenriTra.getGameId(), null);
							if (ZenriTra.debug) Log.d(AMZTAG, "Token: " + receipt.getPurchaseToken());
							if (ZenriTra.debug) Log.d(AMZTAG, "ProductId: " + receipt.getSku());
							if (ZenriTra.debug) Log.d(AMZTAG, "userId: " + purchaseResponse.getUserId());
							// Amounts are in micros, so 3000000 records 3.00 for one item, with
							// the request id as transaction id.
							Transaction myTrans = new Transaction.Builder(purchaseResponse.getRequestId(), 3000000)
							.setAffiliation("Amazon AppStore")
							.setShippingCostInMicros(0)
							.build();
							myTrans.addItem(new Transaction.Item.Builder(receipt.getSku(), "Infinit subscription", 3000000, 1).setProductCategory("Subscription").build());
							ZenriTra.getInstance().getTracker().sendTransaction(myTrans);
							// Token and user id are stored in Global before code 3 triggers
							// buyProduct.
							Global.amazonPurchaseToken = receipt.getPurchaseToken();
							Global.amazonUserId = purchaseResponse.getUserId();
							mHandler.sendEmptyMessage(3);
							return;

						case ENTITLED:
							ZenriTra.getInstance().getTracker().sendEvent("Amazon AppStore IAP", "Item type not Subscription", "GameId: "+ZenriTra.getGameId(), null);
							mHandler.sendEmptyMessage(2);
							return;

						case CONSUMABLE:
							ZenriTra.getInstance().getTracker().sendEvent("Amazon AppStore IAP", "Item type not Subscription", "GameId: "+ZenriTra.getGameId(), null);
							mHandler.sendEmptyMessage(2);
							return;

						default:
							return;
						}

					case ALREADY_ENTITLED:
						ZenriTra.getInstance().getTracker().sendEvent("Amazon AppStore IAP", "Already Entitled", "GameId: "+ZenriTra.getGameId(), null);
						mHandler.sendEmptyMessage(2);
						return;

					case FAILED:
						// Purchase failed.
						ZenriTra.getInstance().getTracker().sendEvent("Amazon AppStore IAP", "Purchase failed", "GameId: "+ZenriTra.getGameId(), null);
						mHandler.sendEmptyMessage(2);
						return;

					case INVALID_SKU:
						ZenriTra.getInstance().getTracker().sendEvent("Amazon AppStore IAP", "Item unavailable", "GameId: "+ZenriTra.getGameId(), null);
						mHandler.sendEmptyMessage(2);
						return;

					default:
						ZenriTra.getInstance().getTracker().sendEvent("Amazon AppStore IAP", "Default error", "GameId: "+ZenriTra.getGameId(), null);
						mHandler.sendEmptyMessage(2);
						return;
					}
			    }
			}.start();
		}
	}
	

	@Override
	public void onPollfishOpened() {
		// Calls hide as soon as Pollfish reports it has opened.
		PollFish.hide();
	}

	@Override
	public void onPollfishSurveyCompleted() {
		// A completed survey refreshes the count of free games left.
		ZenriTra.getInstance().updateFreeGamesLeft();
	}

	@Override
	public void onPollfishSurveyReceived() {
		// The survey is hidden on arrival and only marked available; launchAd shows it on the next
		// ad request.
		PollFish.hide();
		isSurveyAvailable = true;
	}
}
