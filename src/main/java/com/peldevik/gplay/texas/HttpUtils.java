/*
 * Builds a JSON body holding the user id and the sandbox flag, posts it to the fixed token URL
 * with a new Apache client, and returns the response body as a UTF-8 string only on HTTP 200. Any
 * other status, or any exception while sending or reading, ends in null, so callers must treat
 * null as a failed request.
 */
package com.peldevik.gplay.texas;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
	private static final String XSOLLA_TOKEN_URL = "http://pay.example:58082/xsolla/token";

	/**
	 * Asks the game server for an Xsolla access token for the user.
	 * @return the server's answer, such as {"token":"..."}, or null when the request fails
	 */
	public static String sentXsollaPost(int userId, boolean isSandBox) throws JSONException {
		// JSONException is declared because these puts run before the try; failures during the
		// request itself are only printed below.
		JSONObject params = new JSONObject();
		params.put("userId", userId);
		params.put("sandbox", isSandBox);

		HttpClient mClient = new DefaultHttpClient();
		HttpPost request = new HttpPost(XSOLLA_TOKEN_URL);
		try {
			request.setEntity(new StringEntity(params.toString(), "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			HttpResponse response = mClient.execute(request);
			TexasUtils.DebugLog("xsolla token code:" + response.getStatusLine().getStatusCode());
			// A non-200 status falls through to the null return, the same as a network error.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
