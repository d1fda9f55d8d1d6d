/*
 * Hosts the game's GL view and gives the game static and instance entry points for platform
 * features: the sensitive-word filter, Facebook sharing, a repeating local alarm, SMS, device and
 * manifest metadata, version lookup, APK install and launching the video, profile and shop
 * screens. onCreateView runs TexasSdkHelper init and stores the static instance and word filter
 * that most static helpers read, so those helpers only work after the view has been created. The
 * wake lock and the Facebook UiLifecycleHelper are built in onCreate and then driven by the
 * matching lifecycle callbacks. Facebook sharing stores its texts in the shared s_ fields first,
 * then publishes once a session is open.
 */
package com.peldevik.gplay.texas;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.peldevik.apus.texas.R;
import com.peldevik.overseas.sdk.CmgeSdkManager;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity {
	/**
	 * Set in onCreateView and never cleared, so static helpers that go through it fail if called
	 * before the view exists.
	 */
	private static AppActivity instance = null;
	private TexasWordsFilter wordsFilterUtil;
	/**
	 * Playback state kept only through setVedioState and getVedioState; this class never reads it
	 * itself.
	 */
	private static int mShowVedio = 0;
	private SharedPreferences sp;
	/**
	 * Static so the alarm thread, gotoCameraActivity and getUserId all see the last id passed in.
	 */
	private static int userId = 0;


	PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;
    
    
    /**
     * Share texts and URLs filled by facebookShare and read later by both publish paths, possibly
     * after an asynchronous login.
     */
    String s_Name,s_Description,s_Caption,s_PictureUrl,s_LinkUrl;
    
    private UiLifecycleHelper uiHelper;

	@SuppressLint("Wakelock")
	@Override
    protected void onCreate(Bundle savedInstanceState){  
		   TexasUtils.DebugLog("AppActivity：onCreate");
		   super.onCreate(savedInstanceState);
	       // The screen stays bright while the lock is held, and ON_AFTER_RELEASE keeps it lit a
	       // little longer after release; it is held only from onResume to onPause.
	       wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyActivity");
	       // A null status callback is passed, so session changes reach this class only through
	       // mFacebookCallback on explicit open requests.
	       uiHelper = new UiLifecycleHelper(this, null);
	       uiHelper.onCreate(savedInstanceState);
	       
	}
	

    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        TexasUtils.DebugLog("AppActivity：onResume");
        super.onResume();
        wakeLock.acquire();
        uiHelper.onResume();
    }

    @Override
    protected void onPause() {
    	TexasUtils.DebugLog("AppActivity：onPause");
    	// The floating SDK controller is hidden whenever the activity leaves the foreground,
    	// whatever ChangeDragonController last asked for.
    	CmgeSdkManager.getInstance().hideDragonController(getBaseContext());
        super.onPause();
		// Pairs with the acquire in onResume; by default the wake lock is reference-counted, so an
		// extra release without an acquire would throw.
		wakeLock.release();
		uiHelper.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	TexasUtils.DebugLog("AppActivity：onDestroy");
    	// Undoes the TexasSdkHelper init done in onCreateView.
    	TexasSdkHelper.getInstance().recycle();
        super.onDestroy();
        uiHelper.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result on lets the helper finish native share dialogs started through
        // trackPendingDialogCall; the outcome is only logged.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("Activity", String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("Activity", "Success!");
            }
        });
    }
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// Runs before the surface view is built, so the SDK helper is ready before any game code
		// can call into this activity.
		TexasSdkHelper.getInstance().init(this);
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// TestCpp should create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		
		instance = this;
		wordsFilterUtil =  new TexasWordsFilter(this);
		
		return glSurfaceView;
	}
	
	/**
	 * The id is stored right away, but the preferences write and the alarm setup run on a new
	 * thread, so they finish after this returns.
	 */
	public void registerNotification(int _userId) {
		TexasUtils.DebugLog("registerNotification");
		userId = _userId;
        new Thread(new Runnable(){
			@Override
			public void run() {
				doRegisterAlarm();
			}
        }).start();
    }
	
    private void doRegisterAlarm(){
    	TexasUtils.DebugLog("doRegisterAlarm");
    	sp = this.getSharedPreferences("push_userId", Context.MODE_PRIVATE);
		// commit writes synchronously, which is one reason this runs on the worker thread and not
		// the caller's.
		sp.edit().putString("userId", String.valueOf(getUserId())).commit();
		
		// The interval is in hours and falls back to 1 when never stored; nothing in this class
		// writes the key.
		int interval = sp.getInt("interval", 1);
		TexasUtils.DebugLog("interval:"+interval);
    	registerAlarm(interval);
    }
    
    /**
     * 注册重复出发的定时
     */
    private void registerAlarm(int interval){
    	TexasUtils.DebugLog("registerAlarm");
    	AlarmManager mAlarmMger = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent mIntent = new Intent(this, PushReceiver.class);
        mIntent.setAction("com.peldevik.apus.texas.conn.alarm.action");
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, mIntent, 0);
        // Cancelling the matching PendingIntent first means repeated registrations replace the
        // alarm instead of stacking.
        mAlarmMger.cancel(mPendingIntent);
        Calendar mCalendar = Calendar.getInstance(Locale.getDefault());
        mCalendar.set(Calendar.HOUR_OF_DAY, 0); 
        mCalendar.set(Calendar.MINUTE, 0);
        // Only the hour and minute are reset, so the first trigger is today's midnight plus the
        // current seconds, already past, and AlarmManager then fires it soon. With interval 3 it
        // repeats every three hours of wall-clock time, and RTC does not wake a sleeping device.
        mAlarmMger.setRepeating(AlarmManager.RTC, mCalendar.getTimeInMillis(), interval * AlarmManager.INTERVAL_HOUR, mPendingIntent);
    }
    
    public void facebookLogin(){
    }

	/**
	 * Used only when sharing had to open a session: once it opens, a "me" request runs and its
	 * completion publishes the pending share, whatever the request's result.
	 */
	private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (state.isOpened()) {
            	TexasUtils.DebugLog("mFacebookCallback - open");
                Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                    	publishFeedDialogEnter();
                    }
                }).executeAsync();
            }
        }
    };
    
    /**
     * shareType 1 picks one of two cup texts at random. Any other type picks match texts by
     * ShareId: 28, 29, or a third set for every other id. The picture URL appends the id, so
     * ShareId 28 gives share_icon_url followed by "28.jpg".
     */
    public void facebookShare(int shareType,int ShareId){
		TexasUtils.DebugLog("shareType: "+shareType+"--ShareId: "+ShareId);
		
        if (shareType==1) {
        	Random r = new Random();
			if (r.nextBoolean()) {
				s_Name = getString(R.string.share_cup_name_1);
				s_Description = getString(R.string.share_cup_description_1);
				s_Caption = getString(R.string.share_cup_caption_1);
			}else {
				s_Name = getString(R.string.share_cup_name_2);
				s_Description = getString(R.string.share_cup_description_2);
				s_Caption = getString(R.string.share_cup_caption_2);
			}
		}else  {
			if (ShareId==28) {
				s_Name = getString(R.string.share_match_name_no_1);
				s_Description = getString(R.string.share_match_description_no_1);
			}else if (ShareId==29) {
				s_Name = getString(R.string.share_match_name_no_2);
				s_Description = getString(R.string.share_match_description_no_2);
			}else {
				s_Name = getString(R.string.share_match_name_no_3);
				s_Description = getString(R.string.share_match_description_no_3);
			}
			s_Caption = getString(R.string.share_match_caption);
		}
        
        s_PictureUrl = getString(R.string.share_icon_url)+ShareId+".jpg";
        s_LinkUrl = getString(R.string.share_link_url);
        
        TexasUtils.DebugLog("s_Name: "+s_Name+"s_Description: "+s_Description+"s_Caption: "+s_Caption+"s_PictureUrl: "+s_PictureUrl+"s_LinkUrl: "+s_LinkUrl);
         
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
            publishFeedDialogEnter();
        }else  {
        	Session session = Session.getActiveSession();
        	
        	// A session that exists but is neither open nor closed is reused for a read open. A
        	// null or closed session is replaced through openActiveSession, with the login UI
        	// allowed.
        	if (session != null && !session.isOpened() && !session.isClosed()) {
				session.openForRead(new Session.OpenRequest(this).setCallback(mFacebookCallback));
			} else {
				 Session.openActiveSession(getAppActivity(), true , mFacebookCallback);
			}
		}
    } 
    
	
	public void publishFeedDialogEnter(){
		 // The native share dialog is used when the installed Facebook app can show it; otherwise
		 // a web feed dialog is shown.
		 if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			 publishShareDialog();
		}else  {
			publishFeedDialog();
		}
	}
	
    // using the native Facebook share dialog
	private void publishShareDialog(){
		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
        .setName(s_Name)
        .setDescription(s_Description)
        .setCaption(s_Caption)
        .setPicture(s_PictureUrl)
        .setLink(s_LinkUrl)
        .build();
		
		// Tracking the pending call is what lets onActivityResult route the dialog's result back
		// through uiHelper.
		uiHelper.trackPendingDialogCall(shareDialog.present());
	}
	
    // using Facebook Feed Dialog
    private void publishFeedDialog() {
    	Bundle params = new Bundle();
        params.putString("name", s_Name);
        params.putString("caption", s_Caption);
        params.putString("description", s_Description);
        params.putString("link", s_LinkUrl);
        params.putString("picture", s_PictureUrl);

        WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(getAppActivity(),
                Session.getActiveSession(), params))
        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                // A user cancel arrives as FacebookOperationCanceledException and is ignored. A
                // null error with no post_id, such as the dialog being closed, also shows nothing.
                if (error == null) {
                	// When the story is posted, report success.
                    final String postId = values.getString("post_id");
                    if (postId != null) {
                        Toast.makeText(getAppActivity(), "publish success", Toast.LENGTH_SHORT).show();
                    }
                } else if (!(error instanceof FacebookOperationCanceledException)) {
                	// Generic, ex: network error
                    Toast.makeText(getAppActivity().getApplicationContext(),
                            "Error posting story",
                            Toast.LENGTH_SHORT).show();
                }
            }
        })
        .build();
        feedDialog.show();
    }
	
    /**
     * Same static instance as getAppActivity, typed as Object for callers that only need a
     * reference.
     */
    public static Object getInstance() {  
        return instance;
    }  
    
	public static AppActivity getAppActivity() {
		return instance;
	}
	
    public TexasWordsFilter getWordsFilter() {  
        return wordsFilterUtil;
    }
    /**
     * 硬过滤敏感词
     * @param info 需过滤的词汇
     * @return String 替换后的字符串
     */
    public static String  getFilterWords(String info){
    	// Depends on the word filter created in onCreateView.
    	return instance.getWordsFilter().getFilterString(info);
    }

    public static int getUserId() {  
        return userId;
    }  
    
    /**
	 * 设置播放状态
	 */
    public static void setVedioState(int vedio) {  
        mShowVedio = vedio;
    }  
    /**
     * 获取播放状态
     */
    public static int getVedioState() {  
        return mShowVedio;
    }
    
    public static void sendSmsTo(String phoneNumber,String string){
		 SmsManager manage = SmsManager.getDefault();
		 // divideMessage splits text longer than one SMS into parts, which are sent as one
		 // multipart message without delivery callbacks.
		 ArrayList<String> all = manage.divideMessage(string);
		 manage.sendMultipartTextMessage(phoneNumber, null, all, null, null);
    }
    
    public String getDediceName(){
		return Build.MODEL;
    }
    
    /**
     * Joins the device id, SIM serial and subscriber id with commas; any of them that is null
     * appears as the text "null".
     */
    public String getUniqueUserSerial(){
    	TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();  
  
        String simSerial = tm.getSimSerialNumber();  
          
        String imsi = tm.getSubscriberId();
        
        return imei+","+simSerial+","+imsi;
    	
    }
    
    /**
     * This and the next three getters read one integer manifest meta-data key each and give 0 when
     * the package lookup fails or the key is absent.
     */
    public int getDouGameId(){
    	int id = 0;
    	try {
			ApplicationInfo appInfo=getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA); 
			id = appInfo.metaData.getInt("DOU_GAME_ID") ; 
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} 
		return id;
    }
    
    public int getDouChannelId(){
    	int id = 0;
    	try {
			ApplicationInfo appInfo=getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA); 
			id = appInfo.metaData.getInt("DOU_CHANNEL_ID") ; 
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} 
		return id;
    }
    
    public int getPlatformId(){
    	int id = 0;
    	try {
			ApplicationInfo appInfo=getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA); 
			id = appInfo.metaData.getInt("DZ_PLATFORM_ID") ; 
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} 
		return id;
    }
    
    public int getReleaseMode(){
    	int id = 0;
    	try {
			ApplicationInfo appInfo=getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA); 
			id = appInfo.metaData.getInt("DZ_TEXAS_RELEASE") ; 
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} 
		return id;
    }
    
    /**
     * Gives null when the package lookup fails, and the text "null" when the package has no
     * version name.
     */
    public String getCurrentVersion(){
    	String versionName=null;
    	PackageManager pm = getPackageManager();
    	PackageInfo pi;
		try {
			pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				versionName = pi.versionName==null?"null":pi.versionName;
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
    }
    
    //游戏中直接播放某个视频
    public static Object gotoVedioActivity( ) {
    	 Intent in = new Intent(getContext(),PlayvodActivity.class);
    	 getContext().startActivity(in);
    	 return null;
    }
  //图像相关
    public Object gotoCameraActivity(int _userId) {
    	// Stores the id first so getUserId reports it while the profile screen is open.
    	userId = _userId;
   	 Intent in = new Intent(getContext(),UserInfoActivity.class);
   	 getContext().startActivity(in);
   	 return null;
    }

	 //xsolla充值
    public Object gotoShopActivity(String token,boolean isSandBox) {
    	// The Xsolla token and sandbox flag travel as intent extras for ShopWebActivity to read.
    	Intent intent = new Intent(getContext(), ShopWebActivity.class);
    	intent.putExtra("xsolla_token", token);
    	intent.putExtra("xsolla_is_sandbox", isSandBox);
		getContext().startActivity(intent);
    	 return null;
    }
    
    
    public static void installApkFile(String url) {
    	// The file name comes from the download URL, so it must match what the downloader saved
    	// under the APK directory.
    	String fileName = TexasUtils.getApkPath() + UpdateHelper.getApkFileName(url);
    	TexasUtils.DebugLog("installApkFile!" +fileName);
		File file = new File(fileName);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// Viewing the file with the APK MIME type hands it to the system package installer.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive"); 
		getContext().startActivity(intent);
    }
    
    
    /**
     * Buckets ids into groups of 100000: 0 to 99999 gives 0, and 250000 fails edges 100000 and
     * 200000, then is below 300000, giving 2. Negative ids give 0.
     */
    public static int getDir(int userId){
       	int dir = 0;
    	for(int i = 0; i < 200000; i++){
			long edge = (i + 1)*100000;
			if(userId < edge){
				dir = i;
				break;
			}
		}
    	return dir;
    }
    
    
	enum handtype{
		HAND_SHOW_DRAGON,
		HAND_HIDE_DRAGON
	}
	
	/**
	 * Posts to the UI thread because the SDK controller is a view; type 1 shows it and any other
	 * value hides it.
	 */
	public static void ChangeDragonController(final int type)
	{
		 TexasUtils.DebugLog("showDragonController enter type" +type);
		 instance.runOnUiThread(new Runnable()
			{
				public void run()
				{	
					if (type == 1)
					{
						instance.HandMethod(handtype.HAND_SHOW_DRAGON);
					}
					else
					{
						instance.HandMethod(handtype.HAND_HIDE_DRAGON);
					}
						
				}
			});
	}
	
	public void HandMethod(handtype type)
	{
		switch (type)
		{
		case HAND_SHOW_DRAGON:
			 // Shows the controller at offsets 0 and 300 on the base context; onPause hides it
			 // again.
			 CmgeSdkManager.getInstance().showDragonController(getBaseContext(), 0, 300);
			break;
		case HAND_HIDE_DRAGON:
			CmgeSdkManager.getInstance().hideDragonController(getBaseContext());
			break;
		}
	}
    
    /**
     * Gives the file's last-modified time in epoch milliseconds, or 0 when the path does not
     * exist.
     */
    public static long getFilelastModifiedTime(String pth){
        
        long modifiedTime = 0;
        
        File headFile = new File(pth);  
        if(headFile.exists()){
             modifiedTime = headFile.lastModified();
             TexasUtils.DebugLog("getFilelastModifiedTime file medify time" + modifiedTime); 
        }else{
            TexasUtils.DebugLog("getFilelastModifiedTime file is not exit:pth" + pth); 
        } 

         return modifiedTime;
    }

 
}
