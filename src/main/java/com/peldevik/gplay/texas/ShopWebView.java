package com.peldevik.gplay.texas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog that shows Xsolla's pay station for an access token.
 */
public class ShopWebView extends Dialog {
	private static final String PAY_STATION_URL = "https://secure.xsolla.com/paystation2/?access_token=";
	private static final String SANDBOX_PAY_STATION_URL = "https://sandbox-secure.xsolla.com/paystation2/?access_token=";

	public ShopWebView(Activity activity, String token, boolean isSandBox) {
		super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createWebView(activity, token, isSandBox));
	}

	/**
	 * A WebView with JavaScript on that keeps links inside and loads the pay station for the token.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static WebView createWebView(Context context, String token, boolean isSandBox) {
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		String url = (isSandBox ? SANDBOX_PAY_STATION_URL : PAY_STATION_URL) + token;
		TexasUtils.DebugLog("xsolla pay station:" + url);
		webView.loadUrl(url);
		return webView;
	}
}
