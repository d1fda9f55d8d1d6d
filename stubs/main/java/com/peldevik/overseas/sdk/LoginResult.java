/*
 * Stand-in for the CMGE overseas SDK (stubs/): what a login answers.
 */
package com.peldevik.overseas.sdk;

public class LoginResult {
	public String userId;
	public String userName;
	public long timestamp;
	public String sign;
	public boolean isVIP;
	public boolean isNewAccount;
	public String supportSmsPrices;
}
