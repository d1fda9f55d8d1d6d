/*
 * Drives the Facebook share, invite and user-info paths, either with a login saved in the SDK's
 * own token cache or with none. Dialog contents are checked through the URL that the latest
 * WebDialog loaded. Dialog results are simulated by handing fbconnect URLs to that dialog's
 * WebViewClient, and native callbacks are read from ShadowJavaCallCpp.calls.
 */
package com.peldevik.gplay.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.widget.WebDialog;
import com.peldevik.apus.texas.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FacebookTest extends ConsoleTestCase {

	/** A Facebook login cached earlier, the SDK's own way. */
	private static void cacheLogin() {
		Bundle token = new Bundle();
		SharedPreferencesTokenCachingStrategy.putToken(token, "cached-token");
		// The token expires an hour from now, so it is still valid when the console starts.
		SharedPreferencesTokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 3600000));
		SharedPreferencesTokenCachingStrategy.putLastRefreshDate(token, new Date());
		SharedPreferencesTokenCachingStrategy.putPermissions(token, Arrays.asList("public_profile"));
		SharedPreferencesTokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
		// Each test that uses this calls it before console.start().
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
	}

	/**
	 * Reads the private webView field of the most recent dialog, which these tests expect to be a
	 * WebDialog.
	 */
	private static WebView dialogWebView() throws Exception {
		Field webView = WebDialog.class.getDeclaredField("webView");
		webView.setAccessible(true);
		return (WebView) webView.get(ShadowDialog.getLatestDialog());
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void shareWithCachedLoginShowsFeedDialogWithTheMatchTexts() throws Exception {
		cacheLogin();
		console.start();
		// With first argument 2 the match texts are used; the second argument, 29, selects text
		// number 2 and names the picture 29.jpg.
		console.line("TexasSdkHelper.publishInfoToFB 2 29");
		Uri url = Uri.parse(shadowOf(dialogWebView()).getLastLoadedUrl());
		assertTrue(url.getPath().endsWith("/dialog/feed"));
		assertEquals(string(R.string.share_match_name_no_2), url.getQueryParameter("name"));
		assertEquals(string(R.string.share_match_description_no_2), url.getQueryParameter("description"));
		assertEquals(string(R.string.share_match_caption), url.getQueryParameter("caption"));
		assertEquals(string(R.string.share_link_url), url.getQueryParameter("link"));
		assertEquals(string(R.string.share_icon_url) + "29.jpg", url.getQueryParameter("picture"));
	}

	@Test
	public void shareWithoutLoginChoosesTextsAndStartsFacebookLogin() throws Exception {
		console.start();
		AppActivity activity = AppActivity.getAppActivity();
		TexasSdkHelper.publishInfoToFB(2, 28);
		// Without a session the texts are still chosen and kept on the activity, and the SDK's
		// login activity is started for a result.
		assertEquals(string(R.string.share_match_name_no_1), activity.s_Name);
		assertEquals("com.facebook.LoginActivity", shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		TexasSdkHelper.publishInfoToFB(2, 7);
		assertEquals(string(R.string.share_match_description_no_3), activity.s_Description);
		TexasSdkHelper.publishInfoToFB(1, 7);
		// First argument 1 picks the cup texts, whose caption is one of two strings, so either is
		// accepted.
		assertTrue(activity.s_Caption.equals(string(R.string.share_cup_caption_1)) || activity.s_Caption.equals(string(R.string.share_cup_caption_2)));
	}

	@Test
	public void inviteSentUpdatesTheCountAndCancelDoesNothing() throws Exception {
		cacheLogin();
		console.start();
		console.line("TexasSdkHelper.InviteFriendsToFB");
		WebView webView = dialogWebView();
		// The invite dialog's title is the fixed game name.
		assertEquals("Mania Texas Porker", Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("title"));
		// A success URL carrying a request id stands for a sent invite.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "fbconnect://success?request=42");
		console.settle();
		assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
		// A sent invite shows a toast and makes exactly one native call, to update the invite
		// count.
		assertEquals(Arrays.asList("JavaCallCpp.updateInviteFriendsCount()"), ShadowJavaCallCpp.calls);

		ShadowJavaCallCpp.calls.clear();
		console.line("TexasSdkHelper.InviteFriendsToFB");
		webView = dialogWebView();
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "fbconnect://cancel");
		console.settle();
		// Cancel adds no toast: the count stays at the one toast from the sent invite, and no
		// native call is made.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(Collections.emptyList(), ShadowJavaCallCpp.calls);
	}

	@Test
	public void userInfoWithoutSessionRequestsNothing() throws Exception {
		console.start();
		console.line("TexasSdkHelper.fetchUserInfo");
		// With no session the helper logs its entry but never reaches the async request.
		assertTrue(logs("texas").contains("jdoe -- facebook hand get userinfo"));
		assertFalse(logs("texas").contains("jdoe -- facebook hand get executeAsync"));
		assertEquals(Collections.emptyList(), ShadowJavaCallCpp.calls);
	}

	@Test
	public void failedUserInfoRequestCallsNothing() throws Exception {
		cacheLogin();
		console.start();
		// Called directly rather than through a console line, then settled so the async request
		// can finish before the checks.
		TexasSdkHelper.fetchUserInfo();
		console.settle();
		assertTrue(logs("texas").contains("jdoe -- facebook hand get executeAsync"));
		assertEquals(Collections.emptyList(), ShadowJavaCallCpp.calls);
	}
}
