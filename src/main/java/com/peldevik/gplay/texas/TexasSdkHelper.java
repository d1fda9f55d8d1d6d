/*
 * Connects native game calls to the platform SDK, Facebook and an Xsolla shop page on Android. The
 * public static entry points store their arguments in static fields, then post a runnable to the
 * activity's UI thread. That runnable calls HandMethod on the singleton with a Signal. HandMethod
 * opens the SDK login or payment, a Facebook user-info request or an invite dialog, and reports
 * results back through JavaCallCpp. The Xsolla path shows a spinner on the UI thread, fetches a
 * token on a worker thread and hands the reply to xsollaHandler. init must run first, because the
 * static entry points use mActivity.
 */
package com.peldevik.gplay.texas;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.peldevik.overseas.sdk.CmgeSdkManager;
import com.peldevik.overseas.sdk.ILoginCallback;
import com.peldevik.overseas.sdk.LoginResult;
import com.peldevik.overseas.sdk.payment.CmgePayListener;
import com.peldevik.overseas.sdk.payment.common.entity.PayCallbackInfo;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.play.example.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TexasSdkHelper {
	/**
	 * Created on the first getInstance call. Most state lives in static fields, so every instance
	 * and static method shares it.
	 */
	private static TexasSdkHelper instance = null;
	private static final int chargeWhat = 100;
	private static AppActivity mActivity;
	/**
	 * Order data written by fastCharge and read by the FAST_CHARGE branch of HandMethod. userId is
	 * also read by goXsollaThread for the Xsolla request.
	 */
	static int userId;
	static String userName;
	static String timestamp;
	static String feePointId;
	static String callbackinfo;
	static int type;
	
	/**
	 * Written by publishInfoToFB and read later inside its UI-thread runnable.
	 */
	static int fbShareType = 0;
	static int fbShareId = 0;
	
	/**
	 * Set to false by goXsollaPayment, and read by the worker thread and xsollaHandler to pick the
	 * ShopWebView mode.
	 */
	static boolean isSandBox = false;
	
	/**
	 * Every message falls to the default case, so this handler does nothing with what it receives.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}
	};
	
	/**
	 * Commands for HandMethod. FAST_LOGIN and SHOWVIEW share one branch, while NORMAL_CHARGE and
	 * PUBLISH_TO_FB reach the default case and do nothing.
	 */
	enum Signal    
	{   
		FAST_LOGIN,    
		SHOWVIEW,    
		FAST_CHARGE,    
		NORMAL_CHARGE,
		GET_FBUSERINFO,
		PUBLISH_TO_FB, 
		INVITEFRIENDS_FB  
	};

	static public TexasSdkHelper getInstance() {
		if (instance == null) {
			instance = new TexasSdkHelper();
		}
		return instance;
	}


	/**
	 * sdk初始化
	 * 
	 */
	public void init(AppActivity activity) {
		// Stored statically, so a later init replaces the activity used by every entry point.
		mActivity  = activity;
		TexasUtils.DebugLog("init !!!!!!");
	}
	
	
	/**
	 * SDK回收
	 */
	public void recycle() {
		
		TexasUtils.DebugLog("recycle !!!!!!");
		// Tells the SDK that the game is quitting, passing the stored activity.
		exitSDK();
		
	}
	
	//sdk 拉取登陆界面
	public static void loginFast(int showVedio)
	{
		//0: 登陆后进入视频界面  其他: 直接完成登陆
		AppActivity.setVedioState(showVedio);
		
		// HandMethod reads the video state when the runnable runs, not when loginFast was called,
		// so a later setVedioState call can change which path this login takes.
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				TexasSdkHelper.getInstance().HandMethod(Signal.SHOWVIEW, AppActivity.getVedioState());														
			}
		});
	}
	
	//sdk 拉取登陆界面
	public static void showLoginView(int showVedio)
	{
		//0: 登陆后进入视频界面  其他: 直接完成登陆
		AppActivity.setVedioState(showVedio);
		// Does the same as loginFast.
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				TexasSdkHelper.getInstance().HandMethod(Signal.SHOWVIEW, AppActivity.getVedioState());														
			}
		});
	}
	
	//sdk 快速充值界面
	public static void fastCharge(final int userId, final String pkgid, final String userName)
	{
		// These statics carry the order to the FAST_CHARGE branch, which runs later on the UI
		// thread; the runnable sets them again to its own order, so a second call before that
		// runs does not change the first.
		TexasSdkHelper.userId = userId;
		feePointId = pkgid;

		type = 0;
		TexasSdkHelper.userName = userName;
		// For example, pkgid "p1" gives {"feepoint":2,"pkgid":"p1"}, which is passed to the SDK
		// pay call as its callback data.
		callbackinfo = "{\"feepoint\":2,\"pkgid\":\"" + pkgid + "\"}";
		TexasUtils.DebugLog("TexasSdkHelper.userId :"+ TexasSdkHelper.userId + 
				"feePointId:" + feePointId + callbackinfo);
		final String order = callbackinfo;
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				TexasSdkHelper.userId = userId;
				feePointId = pkgid;
				TexasSdkHelper.userName = userName;
				callbackinfo = order;
				TexasSdkHelper.getInstance().HandMethod(Signal.FAST_CHARGE, 0);
													
			}
		});
	}
	
	//exit sdk
	public static void exitSDK()
	{
		CmgeSdkManager.getInstance().onGameQuit(mActivity);
	}
    
	public void HandMethod(Signal signal, int showVedio)    
	{       
		switch(signal)        
		{   	                
			case FAST_LOGIN:   
			case SHOWVIEW:
				{
		    		// The callback handles only two states: 0 is a successful login and -2 exits
		    		// the game. Any other state is ignored, so native code gets no call.
		    		CmgeSdkManager.getInstance().launchLoginActivity(mActivity, new ILoginCallback() { 
					    @Override 
					    public void callback(int state, String desc, LoginResult res) { 
					        if (state == 0){ 
					            TexasUtils.DebugLog("LoginCallback uid:"+res.userId+"username:"+res.userName +"timestamp:"+ res.timestamp +"isVIP:"+res.isVIP);
					            TexasUtils.DebugLog("LoginCallback isNewAccount:"+res.isNewAccount
					            			+"supportSmsPrices:"+res.supportSmsPrices	);
					            
					            
					            // The SDK's timestamp is turned into a string and kept in the
					            // static field before it is passed to native code.
					            timestamp = String.valueOf(res.timestamp);
					            JavaCallCpp.loginCallBack(state, res.userId, res.userName, timestamp, res.sign, "", "");
					            
					            // A stored state of 0 opens the video activity. Any other value
					            // finishes the login at once.
					            if(AppActivity.getVedioState() == 0)	//进入视频界面
					            {
					            	AppActivity.gotoVedioActivity();
					            }
					            else	//直接完成登陆
					            {
					            	JavaCallCpp.loginFinish();
					            }
					        }
					        else if(state == -2)
					        {
					        	JavaCallCpp.exit();
					        }
					    }
					}
						);
				}
				break;
			case FAST_CHARGE:
				TexasUtils.DebugLog("TexasSdkHelper.userId :"+ userId);
				// The first two arguments are fixed. The user id is sent as a string and
				// feePointId as the product id. The outcome is only logged and never reported back
				// to native code.
				CmgeSdkManager.getInstance().pay(mActivity, "0", "texasServer", String.valueOf(userId), 
						userName, feePointId, "Recharge", callbackinfo, new CmgePayListener(){ 
					@Override 
					public void onPayFinish(PayCallbackInfo callbackinfo) { 
						// Inside this method the name callbackinfo refers to the SDK's result
						// parameter, not the static order field, which it shadows.
						int statusCode = callbackinfo.statusCode; 
						if (statusCode == 0){ 
		    
							 TexasUtils.DebugLog("Recharge: ok!");
						}
						 else{
							 TexasUtils.DebugLog("Recharge: fail!");
						 // 充值失败 
						}
					}
				});
				break;
			case GET_FBUSERINFO:
			{
			    	TexasUtils.DebugLog("facebook hand get userinfo");
			    	// If no Facebook session is open, nothing happens and native code gets no
			    	// callback.
			    	if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {  
			            // If the user is logged in, fetch the user info
			    		Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			    			 @Override
			                 public void onCompleted(GraphUser me, Response response) {
			                     // Drops the reply if the request failed (no user) or the active session
			                     // changed while the request was in flight.
			                     if (me != null && response.getRequest().getSession() == Session.getActiveSession()) {
				    				    TexasUtils.DebugLog("facebook fetchUserInfo Complete!");
				    				    TexasUtils.DebugLog("facebook fetchUserInfo Complete fb:"+me.getId() +"name:"+me.getName());
				    				    
				    				    // Native code is called only when both the id and the name
				    				    // are present.
				    				    if (me.getName() != null && me.getId() != null ) {	    					
				    				    	JavaCallCpp.GetFBUserinfoCallBack(me.getId(), me.getName(), "", "");
										}
				    				    
				    				    TexasUtils.DebugLog("facebook fetchUserInfo Complete end");
			                    	 }
			                     }
			    		});
			    		TexasUtils.DebugLog("facebook hand get executeAsync");
			    		// Returns at once. onCompleted runs later, when the Graph reply arrives.
			    		request.executeAsync();
			    		TexasUtils.DebugLog("facebook hand get userinfo end");
			    	}
			    	
			    }
				break;
			case INVITEFRIENDS_FB:
				{
					
					
					// With an open session the dialog is shown at once. Otherwise a session is
					// opened first, and mFacebookCallback shows the dialog once the state becomes
					// opened.
					if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {  
						sendRequestDialog();
					}
					else
					{
						Session session = Session.getActiveSession();
			            // A session that exists but is neither opened nor closed is opened for
			            // reading. A null or closed session is replaced through openActiveSession,
			            // with the login UI allowed.
			            if (session != null && !session.isOpened() && !session.isClosed()) {	            
			                session.openForRead(new Session.OpenRequest(mActivity)
			                                            .setCallback(mFacebookCallback));
			            } else {
			            	Session.openActiveSession(mActivity, true, mFacebookCallback);
			            }
					}
				}
		    	
				break;
			default:
				break;
		}         
	} 	
	
	/**
	 * xsolla sdk接口调用
	 */
	public static void goXsollaPayment(int _userId) {
		userId = _userId;
		isSandBox = false;
		
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				//显示loading窗口
				if (spinner != null && spinner.isShowing()) {
					return;		// a payment is already waiting for its token
				}
				// The spinner cannot be cancelled, so it stays up until xsollaHandler dismisses
				// it, which every branch of the handler does.
				spinner = new ProgressDialog(mActivity);  
				spinner.requestWindowFeature(Window.FEATURE_NO_TITLE); 
				spinner.setMessage(mActivity.getString(R.string.com_facebook_loading)); 
				spinner.setCancelable(false);	
				spinner.show();
				// Started only after the spinner is showing, so the handler's dismiss call finds a
				// dialog to close.
				goXsollaThread();		//新建线程来跑Xsolla
			}
		});
	}
	
	
	public static void goXsollaThread() {
		new Thread(new Runnable() {
			public void run() {
				// a potentially time consuming task
				try {
					
					// Runs off the UI thread and reads the static userId and isSandBox as they are
					// when the thread runs. A JSONException is reported as what -1.
					String jsonString = HttpUtils.sentXsollaPost(userId, isSandBox);

					TexasUtils.DebugLog("xsolla respose :" + jsonString);
					Message msg = new Message();
					msg.what = 0;
					msg.obj = jsonString;
					
					// The handler's no-argument constructor binds it to the looper of the thread
					// that initialized this class. handleMessage runs there.
					xsollaHandler.sendMessage(msg);
				} catch (JSONException e) {
					Message msg = new Message();
					msg.what = -1;
					xsollaHandler.sendMessage(msg);
				}
				
			}
		}).start();
	}
	
	
	/**
	 * Shared by goXsollaPayment, dispLoadingView and xsollaHandler. Each new dialog replaces the
	 * reference held here.
	 */
	static private ProgressDialog spinner;
	//显示加载窗口
	private static void dispLoadingView()
	{
		//android 异步框架
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				spinner = new ProgressDialog(mActivity);  
				spinner.requestWindowFeature(Window.FEATURE_NO_TITLE); 
				spinner.show();
				
			}
		});
	}
	//关闭加载窗口
	private static void dismissLoadingView()
	{
		// Requires a spinner to have been created already.
		spinner.dismiss();
	}
	
	//客户端发起xsolla支付
	private static void goXsollaPayment_(int userId, boolean isSandBox) {
		// Fetches the token and opens the shop on the calling thread, in one step, instead of
		// splitting the work between goXsollaThread and xsollaHandler.
		String jsonString = null;
		try {
			jsonString = HttpUtils.sentXsollaPost(userId, isSandBox);
			TexasUtils.DebugLog("xsolla respose :" + jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(mActivity, "Please check you network!",Toast.LENGTH_SHORT).show();
		}
		
		if(jsonString != null)
		{
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				String token = jsonObject.getString("token");
				if(token != null)
				{
					ShopWebView wb = new ShopWebView(mActivity, token, isSandBox);
				    wb.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mActivity, "Please check you network!",Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(mActivity, "Please check you network!",Toast.LENGTH_SHORT).show();
		}
	}

	private static Handler xsollaHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Handles three cases: what 0 carries the reply string, -1 marks a failed request, and
			// any other value only closes the spinner.
			case 0:
				//close loading view
				spinner.dismiss();
				String jsonString = (String) msg.obj;
				
				if(jsonString != null)
				{
					try {
						JSONObject jsonObject = new JSONObject(jsonString);
						// For a reply such as {"token":"abc"}, ShopWebView opens with "abc". If
						// the key is missing, getString throws and the network toast is shown
						// instead.
						String token = jsonObject.getString("token");
						if(token != null)
						{
							ShopWebView wb = new ShopWebView(mActivity, token, isSandBox);
						    wb.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(mActivity, "Please check you network!",Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(mActivity, "Please check you network!",Toast.LENGTH_SHORT).show();
				}
				
				break;
			case -1:
				//Error respose
				spinner.dismiss();
				Toast.makeText(mActivity, "Please check you network!",Toast.LENGTH_SHORT).show();
				break;
				
			default:
				spinner.dismiss();

				break;
			}
		}

	};
	
	
	public static void fetchUserInfo() 
	{
		TexasUtils.DebugLog("fetchUserInfo enter");
		// Posts to the UI thread, and HandMethod then starts the Graph request from there.
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				TexasSdkHelper.getInstance().HandMethod(Signal.GET_FBUSERINFO, 0);
			}
		});
	}

	
	
	
	
	
	
	
    //FaceBook start
    private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Only opened states act. For the others, including errors, the callback does nothing.
            if (state.isOpened()) {
            	TexasUtils.DebugLog("mFacebookCallback - open");                    	
            	Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            		@Override
            		public void onCompleted(GraphUser user, Response response) {
            			// The dialog is shown however the me request ends. The user data it
            			// returns is not used.
            			sendRequestDialog();
            		}
            	});
            	request.executeAsync();
            }
        }
    };
    
    
    private void sendRequestDialog() {
        Bundle params = new Bundle();
	    params.putString("title",     "Mania Texas Porker");
	    params.putString("message",   "Please come and play Mania Texas Porker !");

        WebDialog requestsDialog = (
            new WebDialog.RequestsDialogBuilder(mActivity,
                Session.getActiveSession(),
                params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                        FacebookException error) {
                        if (error != null) {
                            // A cancellation by the user shows no message. Any other error shows a
                            // network toast.
                            if (error instanceof FacebookOperationCanceledException) {
                                // 用户取消, 不提示
                            } else {
                                Toast.makeText(mActivity.getApplicationContext(), 
                                    "Network Error", 
                                    Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            final String requestId = values.getString("request");
                            // A request id in the result means at least one invite was sent. Only
                            // then is the native invite count updated.
                            if (requestId != null) {
                                Toast.makeText(mActivity.getApplicationContext(), 
                                    "Request sent",  
                                    Toast.LENGTH_SHORT).show();
                                JavaCallCpp.updateInviteFriendsCount();
                            }
                        }
                    }

                })
                .build();
        requestsDialog.show();
    }

      
    
    //发布到 Facebook
    public static void publishInfoToFB(int shareType, int shareId)
    {
    	// Kept in static fields that the runnable reads when it runs. If a second call lands
    	// before the first runnable runs, both runnables share the newer values.
    	fbShareType = shareType;
    	fbShareId = shareId;
    	
    	mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AppActivity.getAppActivity().facebookShare(fbShareType, fbShareId);
			}
		});
    } 
    public static void InviteFriendsToFB()
    {
    	TexasUtils.DebugLog("InviteFriendsToFB enter");
    	mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				TexasSdkHelper.getInstance().HandMethod(Signal.INVITEFRIENDS_FB, 0);
			}
		});
    }
    
	
	
	
	
	
	
	// FaceBook end	
    
    
	//google rate start
    public static void googleRateMyApp() 
    {    	
    	mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				googleRateMyApp_();
			}
		});
    	
    }
    
    public static void googleRateMyApp_() {
	    String str ="market://details?id=" + mActivity.getPackageName();
	    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
	    
	    // This intent replaces the market-scheme one built above, so the store page for this
	    // package opens through a web address.
	    rateIntent = new Intent(Intent.ACTION_VIEW, 
	                 Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.getPackageName()));

	
	    mActivity.startActivity(rateIntent);
    }
	//google rate end
}
