/*
 * Stand-in for the native game behind JavaCallCpp (stubs/): a Robolectric shadow that answers its
 * native methods, prints each call with its arguments and keeps the calls for tests to read.
 */
package com.peldevik.gplay.texas;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JavaCallCpp.class)
public class ShadowJavaCallCpp {
	public static final List<String> calls = new ArrayList<String>();

	private static void record(String method, Object... args) {
		StringBuilder call = new StringBuilder("JavaCallCpp." + method + "(");
		for (int i = 0; i < args.length; i++) {
			call.append(i > 0 ? ", " : "").append(args[i] instanceof String ? "\"" + args[i] + "\"" : args[i]);
		}
		call.append(")");
		System.out.println(call);
		synchronized (calls) {
			calls.add(call.toString());
		}
	}

	@Implementation
	protected static void loginCallBack(int state, String userId, String userName, String timestamp, String sign,
			String extra1, String extra2) {
		record("loginCallBack", state, userId, userName, timestamp, sign, extra1, extra2);
	}

	@Implementation
	protected static void loginFinish() {
		record("loginFinish");
	}

	@Implementation
	protected static void exit() {
		record("exit");
	}

	@Implementation
	protected static void GetFBUserinfoCallBack(String fbId, String name, String extra1, String extra2) {
		record("GetFBUserinfoCallBack", fbId, name, extra1, extra2);
	}

	@Implementation
	protected static void updateInviteFriendsCount() {
		record("updateInviteFriendsCount");
	}
}
