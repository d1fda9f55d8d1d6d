/*
 * Runs a one-time push check each time the service is created. `onCreate` builds a main-thread
 * handler, then starts a worker thread that gathers app and device fields and sends them as one
 * HTTP GET query. It skips the request when the stored user id is "0". Every outcome posts
 * `MSG_STOP_SERVICE`, and the handler turns that into a broadcast to `PushReceiver`. A 200 reply
 * is read whole and parsed as JSON. When its four text fields are non-empty, the interval is saved
 * to preferences and a `MSG_SHOW_NOTIFICATION` message is posted. The handler then shows a
 * notification, but only if the app's package is not at the top of the running task.
 */
package com.peldevik.gplay.texas;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.peldevik.apus.texas.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
	
	/**
	 * Created in onCreate, which runs on the main thread, so both message kinds are handled there;
	 * the worker thread only posts to it and needs it assigned before the thread starts.
	 */
	private Handler mHandler = null;
	private static final int MSG_STOP_SERVICE = 1;
	private static final int MSG_SHOW_NOTIFICATION = 2;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		TexasUtils.DebugLog("-- PushService : onCreate!!!");
		
		// Returns true for the two known codes; any other code returns false and falls through to
		// the Handler's default handling.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if(msg.what == MSG_STOP_SERVICE){
					sendBroadcastToStopService();
					return true;
				}
				if(msg.what == MSG_SHOW_NOTIFICATION){
					// These bundle keys must match the ones written in getShowInfo, or the
					// notification receives null fields.
					Bundle bundle = msg.getData();
					String notificationMsg = bundle.getString("notificationMsg");
					String eventInfoTitle = bundle.getString("eventInfoTitle");
					String eventInfoContent = bundle.getString("eventInfoContent");
					String url = bundle.getString("url");
					int type = bundle.getInt("type");
					showNotification(notificationMsg, eventInfoTitle, eventInfoContent, url, type);
					return true;
				}
				return false;
			}
		});
		
		// Runs on its own thread so the blocking HTTP call stays off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The argument order must match requestNotificationInfo's parameter list; note
				// that the resolution is passed as scr before the model.
				requestNotificationInfo(getAppId(), getPushUserId(), getUniqueId(), getNetType(), getGameVersion(), 
						getChannelId(), getPlatformId(), getResolution(), getMod(), getSysVersion());
			}
		}).start();
	}

	/**
	 * Sends an explicit broadcast with the shutdown action to PushReceiver; this is how every
	 * request path ends.
	 */
	private void sendBroadcastToStopService(){
		//停止不必要的Service
		Intent intentStopService = new Intent(this,PushReceiver.class);
		intentStopService.setAction("com.peldevik.apus.texas.conn.shutdown.service");
		sendBroadcast(intentStopService);
	}
	
	@Override
	public void onDestroy() {
		TexasUtils.DebugLog("--PushService onDestroy!!!");
		super.onDestroy();
	}
	
	/**
	 * Posts nothing when isRunningForeground is true. Type 0 reopens the app's launch activity
	 * with CLEAR_TOP, and type 1 opens url through a browsable VIEW intent. Both the notification
	 * id and the PendingIntent request code use the app_name resource id. A newer notice therefore
	 * replaces the previous one, and FLAG_UPDATE_CURRENT refreshes the existing PendingIntent.
	 */
	private void showNotification(String notificationMsg, String eventInfoTitle, String eventInfoContent, 
			String url, int type){
		if(!isRunningForeground()){
			NotificationManager mNotifiMger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification mNotification = new Notification(R.drawable.notify_icon, notificationMsg, 
					System.currentTimeMillis());
			// Auto-cancel removes the notice when it is tapped; the default sound is added to the
			// existing defaults.
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			mNotification.defaults = mNotification.defaults | Notification.DEFAULT_SOUND;
			Intent intent = null;
			if(type == 0){
				intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}else if(type == 1){
				intent = new Intent(Intent.ACTION_VIEW); 
				intent.addCategory(Intent.CATEGORY_BROWSABLE); 
				intent.setData(Uri.parse(url)); 
			}
			PendingIntent contentIntent = PendingIntent.getActivity(this, com.play.example.R.string.app_name, 
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.setLatestEventInfo(this, eventInfoTitle, eventInfoContent, contentIntent);
			mNotifiMger.notify(com.play.example.R.string.app_name, mNotification);
		}
	}
	
	private void requestNotificationInfo(String appId, String userId, String uniqueId, 
			String netType, String ver, String cid, String pid, String scr, String mod, String sysVer){
		String url = "";
		// "0" is the default that getPushUserId returns when no user id is stored, so the service
		// stops without contacting the server.
		if(Integer.valueOf(userId) == 0){
			mHandler.sendEmptyMessage(MSG_STOP_SERVICE);
		}else{
			url = "http://push.example:58082/push/pushcheck";
			// Only ver, mod and sysver are URL-encoded; the other fields are inserted as they are.
			// For example, a model of "Nexus 5" is sent as "Nexus+5".
			String params = String.format("appId=%s&userId=%s&devId=%s&network=%s&ver=%s&cid=%s&pid=%s&scr=%s&mod=%s&sysver=%s", 
					appId, userId, uniqueId, netType, URLEncoder.encode(ver), cid, pid, scr, URLEncoder.encode(mod), 
					URLEncoder.encode(sysVer));
			HttpClient mClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(String.format("%s?%s", url, params));
			try {
				HttpResponse response = mClient.execute(request);
				TexasUtils.DebugLog("response->"+response.toString()+",code:"+response.getStatusLine().getStatusCode());
				// Every path (200, any other status, or an exception) posts MSG_STOP_SERVICE. On
				// 200 it is posted after disposeResponse, so any show message queued there is
				// handled first on the same queue.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					disposeResponse(response);
					mHandler.sendEmptyMessage(MSG_STOP_SERVICE);
				}else{
					mHandler.sendEmptyMessage(MSG_STOP_SERVICE);
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(MSG_STOP_SERVICE);
				e.printStackTrace();
			} finally {
				// Releases the client's connections whether the request succeeded or threw.
				mClient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * readLine drops line breaks, so a multi-line body is joined into one string before parsing.
	 * Read errors are only logged, and no show message is posted in that case.
	 */
	private void disposeResponse(HttpResponse response){
		HttpEntity httpEntity = response.getEntity();
		InputStreamReader inReader = null;
		BufferedReader buffReader = null;
		try {
			inReader = new InputStreamReader(httpEntity.getContent());
			buffReader = new BufferedReader(inReader);
			String tmpStr = null;
			StringBuffer strBuff = new StringBuffer();
			while((tmpStr=buffReader.readLine())!=null){
				strBuff.append(tmpStr);
			}
			getShowInfo(strBuff.toString());
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(buffReader!=null){
				try {
					buffReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(inReader!=null){
				try {
					inReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void getShowInfo(String info){
		TexasUtils.DebugLog("--info->"+info);
		// An empty or null body is ignored. Missing keys give optString's "" and optInt's 0, so
		// type defaults to 0. A JSON parse error leaves all strings empty, and nothing is shown.
		if(info!=null && !info.equals("")){
			int type = 0;
			String notificationMsg = "";
			String eventInfoTitle = "";
			String eventInfoContent = "";
			String url = "";
			int interval = 3;
			try {
				JSONObject obj = new JSONObject(info);
				type = obj.optInt("type");
				notificationMsg = obj.optString("hint");
				eventInfoTitle = obj.optString("title");
				eventInfoContent = obj.optString("text");
				url = obj.optString("url");
				// Keeps 3 when the key is absent. For example,
				// {"type":1,"hint":"h","title":"t","text":"x","url":"u"} posts a type-1 notice and
				// saves interval 3.
				interval = obj.optInt("interval", interval);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// All four strings must be non-empty, even for type 0, which does not use url; type
			// itself is not checked here.
			if(!notificationMsg.equals("") && !eventInfoTitle.equals("") 
					&& !eventInfoContent.equals("") && !url.equals("")){
				// Stored under "interval" in the same "push_userId" preferences file that holds
				// userId, and only when a notice is posted.
				saveInterval(interval);
				Bundle bundle = new Bundle();
				bundle.putString("notificationMsg", notificationMsg);
				bundle.putString("eventInfoTitle", eventInfoTitle);
				bundle.putString("eventInfoContent", eventInfoContent);
				bundle.putString("url", url);
				bundle.putInt("type", type);
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_SHOW_NOTIFICATION;
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Reads an integer meta-data value from the manifest and returns it in decimal; it stays "" if
	 * the package lookup fails.
	 */
	private String getAppId(){
		String appId = "";
		try {
			ApplicationInfo mInfo = 
					getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if(mInfo!=null){
				appId = String.valueOf(((Integer)mInfo.metaData.get("TEXAS_APUS_PUSH_APPID")).intValue());
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appId;
	}
	
	private String getPushUserId(){
		SharedPreferences sp = getSharedPreferences("push_userId", MODE_PRIVATE);
		return sp.getString("userId", "0");
	}
	
	/**
	 * Joins the subscriber id and MAC with an underscore. String.format renders a null subscriber
	 * id as "null", giving for example "null_aabbccddeeff".
	 */
	private String getUniqueId(){
		TelephonyManager mTeleMger = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = mTeleMger.getSubscriberId();
		return String.format("%s_%s", imsi, getMacAddress());
	}
	
	/**
	 * Reads the wlan0 address file through a shell cat, joins its lines, trims them and strips
	 * colons, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". Returns "" on IOException.
	 */
	private String getMacAddress(){
		String macAddr = "";
		StringBuilder sb = new StringBuilder();
		try {
			Process mProcess = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
			InputStreamReader isr = new InputStreamReader(mProcess.getInputStream());
			LineNumberReader lnr = new LineNumberReader(isr);
			String line  = null;  
            while ((line = lnr.readLine()) != null)  
                sb.append(line);  
            lnr.close();
            mProcess.destroy();
            macAddr = sb.toString().trim();
            macAddr = macAddr.replaceAll(":", "");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return macAddr;
	}
	
	/**
	 * Returns "wifi", "2g", "3g", "4g", or "" when no network is connected or the mobile subtype
	 * is unknown.
	 */
	private String getNetType(){
		String netType = "";
		ConnectivityManager mConn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mActiveInfo = mConn.getActiveNetworkInfo();
		if (mActiveInfo != null && mActiveInfo.isAvailable() && mActiveInfo.isConnected()) {
			int type = mActiveInfo.getType();
			if (ConnectivityManager.TYPE_WIFI == type) {
				netType = "wifi";
			} else {
				if (TelephonyManager.NETWORK_TYPE_GPRS == mActiveInfo.getSubtype()
						|| TelephonyManager.NETWORK_TYPE_CDMA == mActiveInfo.getSubtype()
						|| TelephonyManager.NETWORK_TYPE_EDGE == mActiveInfo.getSubtype()
						|| TelephonyManager.NETWORK_TYPE_1xRTT == mActiveInfo.getSubtype()
						|| TelephonyManager.NETWORK_TYPE_IDEN == mActiveInfo.getSubtype()) {
					netType = "2g";
				} else if (TelephonyManager.NETWORK_TYPE_UMTS == mActiveInfo.getSubtype()
						|| TelephonyManager.NETWORK_TYPE_HSDPA == mActiveInfo.getSubtype()
						|| TelephonyManager.NETWORK_TYPE_HSUPA == mActiveInfo.getSubtype()
						|| TelephonyManager.NETWORK_TYPE_HSPA == mActiveInfo.getSubtype()
						|| TelephonyManager.NETWORK_TYPE_EVDO_0 == mActiveInfo.getSubtype()
						|| TelephonyManager.NETWORK_TYPE_EVDO_A == mActiveInfo.getSubtype()) {
					netType = "3g";
				} else {
					// Any known mobile subtype not listed in the two groups above, LTE for
					// example, is reported as "4g".
					if (mActiveInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
						netType = "4g";
					} 
				}
			}
		}
		return netType;
	}
	
	/**
	 * Returns the version name, the literal string "null" when the package has none, or Java null
	 * when the package lookup fails.
	 */
	public String getCurrentVersion(){
		String versionName=null;
		PackageManager pm = this.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				if (pi.versionName == null) {
					versionName = "null";
				} else {
					versionName = pi.versionName;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	private String getGameVersion(){
		return getCurrentVersion();
	}
	
	private String getChannelId(){
		String mChannel = "";
		try {
			ApplicationInfo appInfo = getPackageManager()
					.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Bundle.getInt yields 0 for a missing key, so an absent entry is sent as "0".
			int id = appInfo.metaData.getInt("DOU_CHANNEL_ID");
			mChannel = String.valueOf(id);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return mChannel;
	}
	
	public int getPlatformId_() {
		int pid=0;
		try {
			PackageManager mPackMgr = getPackageManager();
			ApplicationInfo appInfo = mPackMgr.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Falls back to 0 when the key is absent; the method also returns 0 if the package
			// lookup fails.
			pid = appInfo.metaData.getInt("DZ_PLATFORM_ID",0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		return pid;
	}
	
	private String getPlatformId(){
		return ""+getPlatformId_();
	}
	
	private String getMod(){
		return android.os.Build.MODEL;
	}
	
	private String getSysVersion(){
		return android.os.Build.VERSION.RELEASE;
	}
	
	@SuppressWarnings("deprecation")
	private String getResolution(){
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		return width + "x" + height;
	}
	
	private void saveInterval(int interval){
		SharedPreferences sp = getSharedPreferences("push_userId", MODE_PRIVATE);
		sp.edit().putInt("interval", interval).commit();
	}
	
	/**
	 * Foreground means the top task's activity class name starts with the fixed package prefix. It
	 * returns false when no task information is available.
	 */
	public boolean isRunningForeground()    
	{    
		String packageName = "com.peldevik.gplay.texas";  
		String topActivityClassName=getTopActivityName(this);    
		if (packageName != null && topActivityClassName != null ) {    
			if (topActivityClassName.startsWith(packageName)) {    
				return true;
			}    
		}    
		return false;    
	}    

	
	/**
	 * Asks for one running task and returns its top activity's class name, or null when the list
	 * is null or empty.
	 */
	public String getTopActivityName(Context context){    
		String topActivityClassName=null;  
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1) ;  
		if(runningTaskInfos != null && !runningTaskInfos.isEmpty()){  
			ComponentName topActivity=runningTaskInfos.get(0).topActivity;
			topActivityClassName=topActivity.getClassName();  
		}  
		return topActivityClassName;  
	}  
	  
	
	public  String getPackageName(Context context) {  
        return context.getPackageName();  
    }  
}
