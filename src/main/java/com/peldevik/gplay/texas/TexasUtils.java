/*
 * Provides logcat output with one fixed tag, and builds directories on external storage. The
 * layout is a temp directory under the storage root, holding rec and apk subdirectories. Each path
 * getter rebuilds its path on every call, creates any missing directory and caches the result in a
 * static field. It returns null when no storage is mounted or a directory cannot be made.
 */
package com.peldevik.gplay.texas;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class TexasUtils extends Application {
	
	private static final String tempDir = "/texasTemp/";
	private static final String recDir = "/rec/";
	private static final String apkDir = "/apk/";
	
	private static String tempPath = "";
	private static String recPath = "";
	private static String apkPath = "";
	
	private static TexasUtils instance= null;
	
    private TexasUtils(){    	
    }
    /**
     * Builds the single instance through the private constructor on first use. Callers get it
     * typed as Object.
     */
    public static Object getInstance (){    	
    	if (instance == null){    		
    		instance = new TexasUtils();
    	}
    	    	
    	return instance;
    }
    
    public static boolean hasSdcard() {
        // A read-only mount has a different state string, so it counts as having no card.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  
    }
    public static boolean createPath(String path) {
        boolean ret = false;
        File file = new File(path);
        if (!file.exists()) {
            // mkdir creates only the last path element. The subdirectory getters therefore call
            // getBasePath first to make the parent.
            ret = file.mkdir();
            if (ret) {
                Log.d("common tool ", "create dir " + path + " succ!");    
            } else {
                Log.d("common tool ", "create dir " + path + " error!");
            }
        } else {
            ret = true;
        }
        
        return ret;
    }
    public static String getBasePath() {
    	if (hasSdcard()) {
    	    tempPath = Environment.getExternalStorageDirectory().getAbsolutePath() + TexasUtils.tempDir;
    	    if(!createPath(tempPath))
    	    	tempPath = null;
    	} else {
    		tempPath = null;
    	}
    	
    	return tempPath;
    }
    public static String getRecPath() {
    	String basePath = getBasePath();
    	if (basePath != null && basePath.length() != 0) {
    		// The base ends in a slash and recDir begins with one, so the returned string holds a
    		// doubled slash. File collapses it when it creates the directory.
    		recPath = basePath + TexasUtils.recDir;
    		if(!createPath(recPath)) {
    			recPath = null;
    		}
    	} else {
    		recPath = null;
    	}
    	
    	return recPath;
    }
    
    public static String getApkPath() {
    	String basePath = getBasePath();
    	if (basePath != null && basePath.length() != 0) {
    		apkPath = basePath + TexasUtils.apkDir;
    		if(!createPath(apkPath))
    			apkPath = null;
    	} else {
    		apkPath = null;
    	}    	
    	return apkPath;
    }
    
    /**
     * 对logcat输出的封装，便于统一不同来源log的筛选前缀。
     * @param log the message to be output
     */
    public static void DebugLog(String log) {
    	// Every message gets the tag "texas", so all of this code's logs can be filtered together.
    	Log.d("texas", "jdoe -- " + log);
    }
}
