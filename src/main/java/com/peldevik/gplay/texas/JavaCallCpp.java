package com.peldevik.gplay.texas;

/**
 * Calls from Java into the native game; the methods are implemented in the game's native library.
 */
public class JavaCallCpp {

	public static native void loginCallBack(int state, String userId, String userName, String timestamp,
			String sign, String extra1, String extra2);

	public static native void loginFinish();

	public static native void exit();

	public static native void GetFBUserinfoCallBack(String fbId, String name, String extra1, String extra2);

	public static native void updateInviteFriendsCount();
}
