/*
 * Covers the quick charge through the SDK and the Xsolla flow. In that flow a token is fetched
 * from a local GameServer and the pay station opens in a ShopWebView dialog or in ShopWebActivity.
 * Only tests that need the server create it, and stopServer stops it after each; without it the
 * token request fails.
 */
package com.peldevik.gplay.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends ConsoleTestCase {
	private GameServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private static String shownUrl(ViewGroup root) {
		return shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl();
	}

	/**
	 * True if any progress dialog shown during the test is still on screen, which catches a
	 * spinner left by the token request.
	 */
	private static boolean spinnerShowing() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void quickChargeAnswersUnpaid() throws Exception {
		console.start();
		console.line("TexasSdkHelper.fastCharge 1001 p1 alice");
		// The callback info names the pack id; an unpaid answer is logged as a failed recharge.
		assertTrue(logs("CmgeSdk").get(logs("CmgeSdk").size() - 1).endsWith("roleId:1001 roleName:alice feePointId:p1 product:Recharge"
				+ " callbackInfo:{\"feepoint\":2,\"pkgid\":\"p1\"}"));
		assertTrue(logs("texas").contains("jdoe -- Recharge: fail!"));
	}

	@Test
	public void twoQuickChargesFromTheGameThreadChargeEachPack() throws Exception {
		console.start();
		// Both charges come from a non-UI thread, the way the game thread would call them.
		Thread game = new Thread(() -> {
			TexasSdkHelper.fastCharge(1001, "p1", "alice");
			TexasSdkHelper.fastCharge(1001, "p2", "alice");
		});
		game.start();
		game.join();
		console.settle();
		List<String> pays = logs("CmgeSdk");
		// Each pack reaches the SDK in call order, p1 then p2, as its last two log lines.
		assertTrue(pays.get(pays.size() - 2).contains("feePointId:p1 "));
		assertTrue(pays.get(pays.size() - 1).contains("feePointId:p2 "));
	}

	@Test
	public void xsollaPaymentShowsThePayStationForTheServersToken() throws Exception {
		server = new GameServer();
		console.start();
		console.line("TexasSdkHelper.goXsollaPayment 1001");
		Dialog shop = ShadowDialog.getLatestDialog();
		assertTrue(shop instanceof ShopWebView);
		String url = shownUrl((ViewGroup) shop.findViewById(android.R.id.content));
		assertTrue(url, url.startsWith("https://secure.xsolla.com/paystation2/?access_token="));
		// The token after '=' is looked up in the server's issued tokens, which record the user id
		// and live mode.
		assertEquals("1001 live", server.tokens.get(url.substring(url.indexOf('=') + 1)));
		assertFalse(spinnerShowing());
	}

	@Test
	public void xsollaPaymentStartedTwiceLeavesNoSpinner() throws Exception {
		server = new GameServer();
		console.start();
		TexasSdkHelper.goXsollaPayment(1001);
		// Two starts back to back must not leave a spinner behind.
		TexasSdkHelper.goXsollaPayment(1001);
		console.settle();
		assertFalse(spinnerShowing());
	}

	@Test
	public void failedTokenRequestToastsNetworkError() throws Exception {
		console.start();
		console.line("TexasSdkHelper.goXsollaPayment 1001");
		// With no server the request fails, so a network toast shows, no spinner remains and no
		// shop opens.
		assertEquals("Please check you network!", ShadowToast.getTextOfLatestToast());
		assertFalse(spinnerShowing());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ShopWebView);
	}

	@Test
	public void shopActivityShowsTheSandboxPayStation() throws Exception {
		console.start();
		// The extras abc and true make ShopWebActivity load the sandbox URL with that token.
		console.line("AppActivity.gotoShopActivity abc true");
		ShopWebActivity shop = (ShopWebActivity) console.activities.peek().get();
		assertEquals("https://sandbox-secure.xsolla.com/paystation2/?access_token=abc",
				shownUrl((ViewGroup) shop.findViewById(android.R.id.content)));
	}
}
