/*
 * Base for the app's Robolectric tests. Each test gets its own Console. Before each test, the
 * recorded native calls are cleared and the Facebook SDK's static session and context are reset,
 * so nothing carries over from an earlier test.
 */
package com.peldevik.gplay.texas;

import com.facebook.Session;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Runs the app on the start's host (Console), as the README's start does, with fresh static state. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConsoleTestCase {
	final Console console = new Console();

	@Before
	public void resetStatics() throws Exception {
		ShadowJavaCallCpp.calls.clear();
		Session.setActiveSession(null);
		// staticContext is private to Session, so it is reset by reflection.
		Field staticContext = Session.class.getDeclaredField("staticContext");
		staticContext.setAccessible(true);
		staticContext.set(null, null);
	}

	/**
	 * Collects the message text of every log item under a tag, in logging order.
	 */
	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}
}
