/*
 * Drives the SDK end to end against the portal server from Host. Each test starts a game activity
 * through Host.game, which waits for the background login. It then opens the web-view activity
 * that an InfinitAPI launcher queued and checks its loaded URL, views and dialogs, and the calls
 * the server recorded. Entries in server.users are edited between steps to steer the next login or
 * answer, and stopping the server covers the unreachable paths.
 */
package com.zenritra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.portal.PortalServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The SDK's start and login, and the portal screen's jobs from the InfinitAPI launchers. */
public class PortalTest extends Host {

	private static String url(Activity portal) {
		// The last URL passed to the web view's loadUrl, as Robolectric's shadow records it.
		return shadowOf(webView(portal)).getLastLoadedUrl();
	}

	private static void back(Activity portal) {
		// A full press, down then up, as a device sends it.
		portal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		portal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void initLogsTheDeviceInWithTheServersUserFields() throws Exception {
		game(5);
		ZenriTra sdk = ZenriTra.getInstance();
		// The expected call is the action name, a space and the exact form body, so the order of
		// post's fields is checked too.
		assertTrue(called("login device_id=device-1&game_id=7&partner_id=5"));
		assertEquals(server.users.get(DEVICE).get("user_email"), sdk.getUserEmail());
		assertEquals("U1 F infinitsub_1month true", sdk.getUserID() + " " + sdk.getUserStatus() + " " + sdk.getProductSKU() + " " + sdk.isVirginFirstLogin());
		// A second login of the same device no longer reports the first-login flag.
		game(5);
		assertEquals("U1 false", sdk.getUserID() + " " + sdk.isVirginFirstLogin());
		server.stop();
		// With the server stopped, init resets the logged flag, and the failed login never sets it
		// back.
		InfinitAPI.init(sdk.getContext(), "7", 5);
		Thread.sleep(500);
		assertFalse(sdk.isUserLogged());
	}

	@Test
	public void pagesCarryTheQuietLoginAndShowWhenLoaded() throws Exception {
		Activity game = game(1);
		InfinitAPI.launchHomeView(game);
		assertTrue(url(open(game)).startsWith("https://url1.portal.example?webview=1&quietLogin="));

		InfinitAPI.launchLeaderboardView(game);
		InfinitWebViewActivity portal = open(game);
		String url = url(portal);
		// The newline check requires the base64 payload to be encoded without line wrapping.
		assertTrue(url.startsWith("https://url1.portal.example/games/7-detail.html?webview=1&quietLogin=") && url.endsWith("#leaderboardGAME") && !url.contains("\n"));
		// 11 is the length of "quietLogin=", so the payload runs from there to the fragment mark.
		String payload = url.substring(url.indexOf("quietLogin=") + 11, url.indexOf('#'));
		JSONObject user = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE)));
		assertEquals(server.users.get(DEVICE).get("user_name"), user.getString("user_name"));
		assertEquals("U1", user.getString("user_id"));
		assertEquals("7", user.getString("game_id"));

		WebView page = webView(portal);
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 50);
		// The page stays hidden below 100 percent and shows at 100, which also sends a launch-time
		// hit to the tracker.
		assertEquals(View.GONE, page.getVisibility());
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		assertEquals(View.VISIBLE, page.getVisibility());
		List<String> hits = ZenriTra.getInstance().getTracker().hits;
		assertTrue(hits.get(hits.size() - 1).startsWith("timing Launch times | "));
	}

	@Test
	public void partner4WaitsForTheLoginThenShowsThePage() throws Exception {
		Activity game = game(4);
		PortalServer gone = new PortalServer();
		gone.stop();
		// A stopped server gives an address that nobody answers, so the next login fails for
		// partner 4.
		ZenriTra.serverUrl = gone.url();
		InfinitAPI.init(game, "7", 4);
		InfinitAPI.launchHomeView(game);
		InfinitWebViewActivity portal = open(game);
		Thread.sleep(300);
		await(() -> true);
		// While the device is not logged in, partner 4's page shows the wait screen instead of the
		// web view.
		assertNotNull(portal.findViewById(id(portal, "zenritra_wait_title")));

		ZenriTra.serverUrl = server.url();
		// Once the server is back, a new init lets the login finish, and the activity then builds
		// the web view on its own.
		InfinitAPI.init(game, "7", 4);
		await(() -> webView(portal) != null);
		assertTrue(url(portal).startsWith("https://url4.portal.example?webview=1&quietLogin="));
	}

	@Test
	public void firstLoginOfTheDeviceShowsTheSyncPage() throws Exception {
		Activity game = game(1);
		InfinitAPI.launchAccountView(game);
		InfinitWebViewActivity portal = open(game);
		await(() -> "Sychronisation".contentEquals(((TextView) portal.findViewById(id(portal, "zenritra_wait_title"))).getText()));
		// infinitWebView is private, so reflection reads the page loaded behind the sync wait
		// screen.
		java.lang.reflect.Field field = InfinitWebViewActivity.class.getDeclaredField("infinitWebView");
		field.setAccessible(true);
		assertEquals("https://url9.portal.example/sync.html?webview=1", shadowOf((WebView) field.get(portal)).getLastLoadedUrl());
	}

	@Test
	public void accountOfAnIpxUserCloses() throws Exception {
		Activity game = game(1);
		server.users.get(DEVICE).put("user_status", "C");
		// Status C set at the server reaches the SDK only through the next login, hence the second
		// game call.
		game(1);
		InfinitAPI.launchAccountView(game);
		InfinitWebViewActivity portal = open(game);
		await(portal::isFinishing);
	}

	@Test
	public void backWalksBackFromADetailPageElseCloses() throws Exception {
		Activity game = game(1);
		InfinitAPI.launchHomeView(game);
		InfinitWebViewActivity portal = open(game);
		String home = url(portal);
		// The page loads, then a link opens a game's detail page, as the web engine would do.
		shadowOf(webView(portal)).pushEntryToHistory(home);
		shadowOf(webView(portal)).pushEntryToHistory("https://url1.portal.example/games/8-detail.html");
		// The first back goes back one history entry; the second, with no history left, finishes
		// the activity.
		back(portal);
		assertFalse(portal.isFinishing());
		assertEquals(home, webView(portal).getUrl());
		back(portal);
		assertTrue(portal.isFinishing());
	}

	@Test
	public void receivedSurveyIsShownAndEarnsAFreeGameThenAnAdShows() throws Exception {
		Activity game = game(1);
		InfinitAPI.launchHomeView(game);
		InfinitWebViewActivity portal = open(game);
		await(() -> true);
		// The first launchAd goes through the survey, which adds a free game at the server and
		// opens no dialog; the second brings up the ad alert.
		bridge(portal).launchAd();
		await(() -> "1".equals(server.users.get(DEVICE).get("free_games")));
		assertNull(dialogMessage());
		bridge(portal).launchAd();
		await(() -> "Subscribe to play every game of the portal without ads.".equals(dialogMessage()));
	}

	@Test
	public void unsubscribeAnswersTheServersYesOrNoWithItsMessage() throws Exception {
		Activity game = game(1);
		InfinitAPI.launchHomeView(game);
		InfinitWebViewActivity portal = open(game);
		// The bridge call returns after the server answers, so the result and dialog are checked
		// right away; the dialog text is the activity's own, while getMessage keeps the server's
		// reason.
		assertFalse(bridge(portal).unsubscribe());
		assertEquals("Error during the unsubscription. Please try again later.", dialogMessage());
		assertEquals("You have no subscription to cancel.", ZenriTra.getInstance().getMessage());
		server.users.get(DEVICE).put("user_status", "S");
		assertTrue(bridge(portal).unsubscribe());
		assertEquals("Your subscription is cancelled.", dialogMessage());
		server.stop();
		// With the server gone, keepAnswer falls back to its own unreachable message.
		assertFalse(bridge(portal).unsubscribe());
		assertEquals("The server can't be reached. Please try again later.", ZenriTra.getInstance().getMessage());
	}
}
