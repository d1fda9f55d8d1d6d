/*
 * Types an account into the login screen and clicks a button through console lines, then reads the
 * native calls the login made from ShadowJavaCallCpp.calls. It covers two fast logins in a row, a
 * login that waits for the intro video, empty input, quitting, and the video activity on its own.
 */
package com.peldevik.gplay.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.VideoView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

public class LoginTest extends ConsoleTestCase {

	private void login(String command, String account, String button) throws Exception {
		console.line(command);
		// An empty account skips typing, leaving the field blank.
		if (account.length() > 0) {
			console.line("type " + account);
		}
		console.line("click " + button);
	}

	@Test
	public void loginFinishesAtOnceOrAfterTheIntroVideo() throws Exception {
		console.start();
		login("TexasSdkHelper.loginFast 1", "alice", "Log in");
		login("TexasSdkHelper.loginFast 1", "alice", "Log in");
		// Two logins give four calls: a loginCallBack and a loginFinish for each.
		assertEquals(4, ShadowJavaCallCpp.calls.size());
		String first = ShadowJavaCallCpp.calls.get(0);
		// The callback carries state 0, a numeric user id, the account name, a numeric timestamp,
		// a 32-hex-digit sign and two empty extras.
		assertTrue(first, first.matches("JavaCallCpp.loginCallBack\\(0, \"(\\d+)\", \"alice\", \"\\d+\", \"[0-9a-f]{32}\", \"\", \"\"\\)"));
		assertEquals("JavaCallCpp.loginFinish()", ShadowJavaCallCpp.calls.get(1));
		// Field 1 of the comma split is the user id, so the second login must report the same id
		// as the first.
		assertEquals(first.split(",")[1], ShadowJavaCallCpp.calls.get(2).split(",")[1]);

		ShadowJavaCallCpp.calls.clear();
		// With showLoginView 0, loginFinish comes from the intro video ending, which the log line
		// checked below confirms.
		login("TexasSdkHelper.showLoginView 0", "bob", "Log in");
		assertTrue(ShadowJavaCallCpp.calls.get(0).contains("\"bob\""));
		assertEquals("JavaCallCpp.loginFinish()", ShadowJavaCallCpp.calls.get(1));
		assertTrue(logs("texas").contains("jdoe -- PlayvodActivity: video end"));
	}

	@Test
	public void emptyAccountIsIgnoredAndQuitExits() throws Exception {
		console.start();
		// Log in with an empty account makes no native call at all.
		login("TexasSdkHelper.loginFast 1", "", "Log in");
		assertEquals(Collections.emptyList(), ShadowJavaCallCpp.calls);
		// Quit exits even with an empty account.
		login("TexasSdkHelper.loginFast 1", "", "Quit");
		assertEquals(Arrays.asList("JavaCallCpp.exit()"), ShadowJavaCallCpp.calls);
	}

	@Test
	public void introVideoEndFinishesLogin() {
		ActivityController<PlayvodActivity> controller = Robolectric.buildActivity(PlayvodActivity.class).setup();
		ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
		ShadowVideoView shadow = shadowOf((VideoView) content.getChildAt(0));
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertTrue(shadow.getVideoURIString().endsWith("/" + com.peldevik.apus.texas.R.raw.intro));
		// Simulates the end of playback with no MediaPlayer, which the listener doesn't use.
		shadow.getOnCompletionListener().onCompletion(null);
		assertEquals(Arrays.asList("JavaCallCpp.loginFinish()"), ShadowJavaCallCpp.calls);
		assertTrue(controller.get().isFinishing());
	}
}
