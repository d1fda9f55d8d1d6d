/*
 * Stand-in for the CMGE overseas SDK (stubs/): what a payment answers.
 */
package com.peldevik.overseas.sdk.payment.common.entity;

public class PayCallbackInfo {
	public int statusCode;
}
