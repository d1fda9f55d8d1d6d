package com.peldevik.gplay.texas;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows Xsolla's pay station for the token in the extras xsolla_token and xsolla_is_sandbox.
 */
public class ShopWebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String token = getIntent().getStringExtra("xsolla_token");
		boolean isSandBox = getIntent().getBooleanExtra("xsolla_is_sandbox", false);
		setContentView(ShopWebView.createWebView(this, token, isSandBox));
	}
}
