package com.zenritra;

import android.app.Activity;
import android.content.DialogInterface;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The portal SDK: the game's start, the device's login at the portal server and the user's data,
 * the server calls that purchases, surveys, ads and scores make, and the SDK's alerts.
 */
public class ZenriTra {

	private final static String TAG = "ZenriTra";
	private final static String TRACKING_ID = "UA-00000000-1";

	public static boolean debug = false;
	/** The portal server: each call posts its form to this address + the action's name. */
	public static String serverUrl = "https://api.portal.example/";

	private static ZenriTra instance;
	private static String gameId;

	private Activity context;
	private Tracker tracker;
	private long sdkStartTime;
	private int partnerId;
	private int webViewFlag;
	private String storeName;
	private String code = "";
	private String message = "";

	private volatile boolean userLogged = false;
	private boolean virginFirstLogin = false;
	private boolean userRenewable = false;
	private String userName;
	private String userEmail;
	private String userAge;
	private String userGender;
	private String userID;
	private String userStartSubscription;
	private String userEndSubscription;
	private String userStatus = "";
	private String productSKU;

	public static synchronized ZenriTra getInstance() {
		if (instance == null)
			instance = new ZenriTra();
		return instance;
	}

	public static String getGameId() {
		return gameId;
	}

	/** Starts the SDK for the game and logs the device in at the server on a thread of its own. */
	void init(Activity context, String gameId, int partnerId) {
		this.context = context;
		ZenriTra.gameId = gameId;
		this.partnerId = partnerId;
		sdkStartTime = System.currentTimeMillis();
		tracker = GoogleAnalytics.getInstance(context).getTracker(TRACKING_ID);
		userLogged = false;
		final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		new Thread() {
			@Override
			public void run() {
				login(deviceId);
			}
		}.start();
	}

	private void login(String deviceId) {
		JSONObject answer = post("login", "device_id", deviceId, "game_id", gameId, "partner_id", String.valueOf(partnerId));
		if (!isSuccess(answer))
			return;
		userName = answer.optString("user_name");
		userEmail = answer.optString("user_email");
		userAge = answer.optString("user_age");
		userGender = answer.optString("user_gender");
		userID = answer.optString("user_id");
		userStartSubscription = answer.optString("user_start_sub");
		userEndSubscription = answer.optString("user_end_sub");
		userStatus = answer.optString("user_status");
		userRenewable = answer.optString("user_renewable").equals("1");
		virginFirstLogin = answer.optBoolean("virgin_first_login");
		productSKU = answer.optString("product_sku");
		userLogged = true;
	}

	/**
	 * Posts the form fields (name, value, name, value...) to the server's action. Returns its JSON
	 * answer, or null when the server can't be reached or read.
	 */
	private JSONObject post(String action, String... fields) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < fields.length; i += 2) {
				if (i > 0)
					form.append('&');
				form.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + action).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			JSONObject answer = new JSONObject(in.next());
			in.close();
			return answer;
		} catch (Exception e) {
			if (debug) Log.e(TAG, "Call to " + action + " failed: " + e);
			return null;
		}
	}

	private static boolean isSuccess(JSONObject answer) {
		return answer != null && answer.optString("code").startsWith("200");
	}

	/** Keeps the answer's code and message for getCode and getMessage. */
	private boolean keepAnswer(JSONObject answer) {
		code = answer == null ? "0" : answer.optString("code");
		message = answer == null ? "The server can't be reached. Please try again later." : answer.optString("message");
		return isSuccess(answer);
	}

	/** Sends the store's purchase to the server; called off the UI thread. */
	public void subscribeClient() {
		keepAnswer(post("subscribe", "user_id", userID, "game_id", gameId, "store", storeName,
				"renewable", Global.subscriptionRenewable ? "1" : "0",
				"google_purchase_infos", Global.googlePurchaseInfos, "google_purchase_signature", Global.googlePurchaseSignature,
				"amazon_purchase_token", Global.amazonPurchaseToken, "amazon_user_id", Global.amazonUserId));
	}

	/** Ends the user's IPX subscription at the server; called off the UI thread. */
	public boolean unsubscribeIPX() {
		return keepAnswer(post("unsubscribe", "user_id", userID, "game_id", gameId));
	}

	/** Tells the server that a survey was completed, which earns the user a free game. */
	public void updateFreeGamesLeft() {
		new Thread() {
			@Override
			public void run() {
				post("freegame", "user_id", userID, "game_id", gameId);
			}
		}.start();
	}

	void sendScore(final int score) {
		new Thread() {
			@Override
			public void run() {
				post("score", "user_id", userID, "game_id", gameId, "score", String.valueOf(score));
			}
		}.start();
	}

	/** Fetches the portal's ad from the server and shows it in the custom alert. */
	public void displayAd() {
		new Thread() {
			@Override
			public void run() {
				final JSONObject answer = post("ad", "user_id", userID, "game_id", gameId);
				if (isSuccess(answer))
					context.runOnUiThread(new Runnable() {
						public void run() {
							showCustomAlertMessage(answer.optString("message"), answer.optString("title"));
						}
					});
			}
		}.start();
	}

	public void showCustomAlertMessage(String message, String title) {
		String ok = context.getString(context.getResources().getIdentifier("zenritra_ok", "string", context.getPackageName()));
		new InfinitCustomDialog.Builder(context.getApplicationContext())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create().show();
	}

	public void showCustomToastMessage(String message) {
		Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	public Activity getContext() {
		return context;
	}

	public Tracker getTracker() {
		return tracker;
	}

	public long getSdkStartTime() {
		return sdkStartTime;
	}

	public int getPartnerId() {
		return partnerId;
	}

	public int getWebViewFlag() {
		return webViewFlag;
	}

	void setWebViewFlag(int webViewFlag) {
		this.webViewFlag = webViewFlag;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public boolean isUserLogged() {
		return userLogged;
	}

	public boolean isVirginFirstLogin() {
		return virginFirstLogin;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public String getUserAge() {
		return userAge;
	}

	public String getUserGender() {
		return userGender;
	}

	public String getUserID() {
		return userID;
	}

	public String getUserStartSubscription() {
		return userStartSubscription;
	}

	public String getUserEndSubscription() {
		return userEndSubscription;
	}

	public String getUserStatus() {
		return userStatus;
	}

	public boolean isUserRenewable() {
		return userRenewable;
	}

	public void setUserRenewable(boolean userRenewable) {
		this.userRenewable = userRenewable;
	}

	public String getProductSKU() {
		return productSKU;
	}
}
