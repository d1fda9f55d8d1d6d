/*
 * Stand-in for the CMGE overseas SDK (stubs/), a sign-in and billing service that is not rebuilt here.
 * Login is a plain dialog: an account gets a user id kept on this device, a timestamp and a sign
 * (MD5 of the three); an empty account answers -1, Quit answers -2. Pay always answers unpaid. The
 * floating account button and quit only log what they are asked.
 */
package com.peldevik.overseas.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;

import com.peldevik.overseas.sdk.payment.CmgePayListener;
import com.peldevik.overseas.sdk.payment.common.entity.PayCallbackInfo;

import java.math.BigInteger;
import java.security.MessageDigest;

public class CmgeSdkManager {
	private static final String TAG = "CmgeSdk";
	private static CmgeSdkManager instance = null;

	public static CmgeSdkManager getInstance() {
		if (instance == null) {
			instance = new CmgeSdkManager();
		}
		return instance;
	}

	public void launchLoginActivity(final Activity activity, final ILoginCallback callback) {
		Log.d(TAG, "launchLoginActivity");
		final EditText account = new EditText(activity);
		account.setHint("Account");
		new AlertDialog.Builder(activity)
			.setTitle("CMGE login")
			.setView(account)
			.setCancelable(false)
			.setPositiveButton("Log in", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String name = account.getText().toString().trim();
					if (name.length() == 0) {
						callback.callback(-1, "empty account", null);
					} else {
						callback.callback(0, "login success", login(activity, name));
					}
				}
			})
			.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.callback(-2, "quit", null);
				}
			})
			.show();
	}

	private LoginResult login(Context context, String name) {
		SharedPreferences accounts = context.getSharedPreferences("cmge_accounts", Context.MODE_PRIVATE);
		LoginResult res = new LoginResult();
		res.isNewAccount = !accounts.contains(name);
		if (res.isNewAccount) {
			accounts.edit().putString(name, String.valueOf(100001 + accounts.getAll().size())).commit();
		}
		res.userId = accounts.getString(name, null);
		res.userName = name;
		res.timestamp = System.currentTimeMillis() / 1000;
		res.sign = md5(res.userId + res.userName + res.timestamp);
		res.supportSmsPrices = "";
		return res;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void pay(Activity activity, String amount, String serverId, String roleId, String roleName,
			String feePointId, String productName, String callbackInfo, CmgePayListener listener) {
		Log.d(TAG, "pay serverId:" + serverId + " roleId:" + roleId + " roleName:" + roleName + " feePointId:"
				+ feePointId + " product:" + productName + " callbackInfo:" + callbackInfo);
		PayCallbackInfo info = new PayCallbackInfo();
		info.statusCode = -1;
		listener.onPayFinish(info);
	}

	public void showDragonController(Context context, int x, int y) {
		Log.d(TAG, "showDragonController x:" + x + " y:" + y + " context:" + context);
	}

	public void hideDragonController(Context context) {
		Log.d(TAG, "hideDragonController context:" + context);
	}

	public void onGameQuit(Activity activity) {
		Log.d(TAG, "onGameQuit activity:" + activity);
	}
}
