/*
 * Stand-in for the CMGE overseas SDK (stubs/): the login callback.
 */
package com.peldevik.overseas.sdk;

public interface ILoginCallback {
	void callback(int state, String desc, LoginResult res);
}
