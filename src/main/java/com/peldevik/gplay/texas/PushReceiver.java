package com.peldevik.gplay.texas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts PushService when the repeating alarm fires and stops it when the service asks to be shut down.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		TexasUtils.DebugLog("PushReceiver onReceive:" + action);
		if ("com.peldevik.apus.texas.conn.alarm.action".equals(action)) {
			context.startService(new Intent(context, PushService.class));
		} else if ("com.peldevik.apus.texas.conn.shutdown.service".equals(action)) {
			context.stopService(new Intent(context, PushService.class));
		}
	}
}
