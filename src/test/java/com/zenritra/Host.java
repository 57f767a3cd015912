package com.zenritra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.example.portal.PortalServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for the tests and the start, before each: the portal server stand-in on 127.0.0.1
 * with the SDK pointed at it, the device's id, the Play billing stand-in for the bind, media info.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

	public static final String DEVICE = "device-1";

	public static PortalServer server;
	public static PlayBillingStandIn billing;

	@Before
	public void setUpHost() throws Exception {
		server = new PortalServer();
		ZenriTra.serverUrl = server.url();
		ZenriTra.debug = false;
		Global.isSubscriptionProcessActif = false;
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		billing = new PlayBillingStandIn(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDownHost() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; fails after five seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Whether the server has received a call starting with this text. */
	public static boolean called(String start) {
		synchronized (server.calls) {
			return server.calls.stream().anyMatch(call -> call.startsWith(start));
		}
	}

	/** A game screen that has started the SDK for the partner, once its device is logged in. */
	public static Activity game(int partnerId) throws InterruptedException {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		InfinitAPI.init(game, "7", partnerId);
		await(() -> ZenriTra.getInstance().isUserLogged());
		return game;
	}

	/** Opens the web-view activity that an InfinitAPI launcher started from the game. */
	public static InfinitWebViewActivity open(Activity game) {
		InfinitWebViewActivity portal = Robolectric.buildActivity(InfinitWebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		shadowOf(portal).setIsTaskRoot(false);
		return portal;
	}

	public static WebView webView(Activity portal) {
		return portal.findViewById(id(portal, "zenritra_webview"));
	}

	static InfinitWebViewInterface bridge(Activity portal) {
		return (InfinitWebViewInterface) shadowOf(webView(portal)).getJavascriptInterface("InfinitAPI");
	}

	/** The message of the latest dialog, or null when none shows. */
	public static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		return ((TextView) dialog.findViewById(id(dialog.getContext(), "zenritra_dialog_message"))).getText().toString();
	}

	static int id(android.content.Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
