/*
 * Runs the app through the test console and checks AppActivity's bridge methods against
 * Robolectric shadows. The checks cover lifecycle effects on the wake lock and the SDK log, the
 * word filter, device and build info, SMS, install and rate intents, and storage paths. Every test
 * calls console.start() before touching AppActivity or TexasUtils.
 */
package com.peldevik.gplay.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.telephony.SmsManager;
import android.view.ViewGroup;

import java.io.File;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

public class AppActivityTest extends ConsoleTestCase {

	@Test
	public void lifecycleHoldsTheWakeLockWhileResumedAndQuitsTheSdk() throws Exception {
		console.start();
		AppActivity activity = AppActivity.getAppActivity();
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// The wake lock is held while the activity is resumed and released on pause.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		console.activities.peek().pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Only the last message under the SDK's tag is checked, so SDK calls made during start-up
		// don't matter.
		assertTrue(logs("CmgeSdk").get(logs("CmgeSdk").size() - 1).startsWith("hideDragonController"));
		console.activities.peek().stop().destroy();
		assertTrue(logs("CmgeSdk").get(logs("CmgeSdk").size() - 1).startsWith("onGameQuit"));
	}

	@Test
	public void dragonControllerIsShownOrHidden() throws Exception {
		console.start();
		console.line("AppActivity.ChangeDragonController 1");
		// Argument 1 shows the controller, logged at x 0, y 300; argument 2 hides it.
		assertTrue(logs("CmgeSdk").get(logs("CmgeSdk").size() - 1).startsWith("showDragonController x:0 y:300"));
		console.line("AppActivity.ChangeDragonController 2");
		assertTrue(logs("CmgeSdk").get(logs("CmgeSdk").size() - 1).startsWith("hideDragonController"));
	}

	@Test
	public void filterMasksListedWordsWhateverTheirCase() throws Exception {
		console.start();
		// Case doesn't matter and each masked word keeps its length: "scammer" becomes seven
		// stars, while clean text comes back unchanged.
		assertEquals("You ***** *******, ****** move", AppActivity.getFilterWords("You IDIOT scammer, Stupid move"));
		assertEquals("Nice hand, well played", AppActivity.getFilterWords("Nice hand, well played"));
	}

	@Test
	public void deviceAndBuildInfoComeFromTheManifestAndPhone() throws Exception {
		console.start();
		AppActivity activity = AppActivity.getAppActivity();
		// Game id, channel id, platform id and release mode are expected as 1008, 2001, 3 and 1.
		assertEquals(Arrays.asList(1008, 2001, 3, 1), Arrays.asList(activity.getDouGameId(), activity.getDouChannelId(),
				activity.getPlatformId(), activity.getReleaseMode()));
		assertEquals("1.0.0", activity.getCurrentVersion());
		assertEquals(Build.MODEL, activity.getDediceName());
		assertEquals("356938035643809,89014103211118510720,310260000000000", activity.getUniqueUserSerial());
	}

	@Test
	public void smsIsSentInParts() throws Exception {
		console.start();
		AppActivity.sendSmsTo("5550100", "hello");
		// Even a short text goes through the multipart send, arriving as a single part.
		assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(Arrays.asList("hello"), shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
	}

	@Test
	public void installAndRateStartTheirIntents() throws Exception {
		console.start();
		Application app = RuntimeEnvironment.getApplication();
		// The apk name is the text after the URL's last slash, so the install intent points at
		// texas_2.apk in the apk directory.
		AppActivity.installApkFile("http://x.example/dl/texas_2.apk");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new File(TexasUtils.getApkPath() + "texas_2.apk").getPath(), install.getData().getPath());
		TexasSdkHelper.googleRateMyApp();
		// Rating opens the store page for the package id.
		assertEquals("http://play.google.com/store/apps/details?id=com.peldevik.apus.texas",
				shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void storagePathsAreMadeOnlyWhenMounted() throws Exception {
		console.start();
		String base = TexasUtils.getBasePath();
		// After start, the base path ends in texasTemp/ and the recording directory exists.
		assertTrue(base.endsWith("/texasTemp/") && new File(TexasUtils.getRecPath()).isDirectory());
		File head = new File(base + "7.jpg");
		assertTrue(head.createNewFile());
		// The last-modified getter returns the file's own timestamp, and 0 for a missing file.
		assertEquals(head.lastModified(), AppActivity.getFilelastModifiedTime(head.getPath()));
		assertEquals(0, AppActivity.getFilelastModifiedTime(base + "8.jpg"));
		assertEquals(2, AppActivity.getDir(250000));

		// Once external storage reads as removed, all three path getters return null.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(TexasUtils.getBasePath());
		assertNull(TexasUtils.getRecPath());
		assertNull(TexasUtils.getApkPath());
	}
}
