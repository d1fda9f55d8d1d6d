package com.peldevik.gplay.texas;

public class UpdateHelper {

	/**
	 * @param url the download url of the apk
	 * @return the file name at the end of the url
	 */
	public static String getApkFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
