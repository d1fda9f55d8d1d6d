/*
 * Checks the push path against a local GameServer started before and stopped after each test. A
 * message queued for a user id should be posted as a notification, either after the game, sent to
 * the background, registers that id, or when PushReceiver gets the alarm with only the saved id.
 * Results are read from the notification manager's shadow and the push_userId preferences.
 */
package com.peldevik.gplay.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends ConsoleTestCase {
	private GameServer server;

	@Before
	public void startServer() throws Exception {
		server = new GameServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static List<Notification> notifications() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static int savedInterval() {
		// Reads the stored poll interval, defaulting to 1 when none was saved.
		return RuntimeEnvironment.getApplication().getSharedPreferences("push_userId", Context.MODE_PRIVATE).getInt("interval", 1);
	}

	@Test
	public void queuedNotificationIsPostedWhenTheGameIsNotInFront() throws Exception {
		server.queue("77", "{\"type\":0,\"hint\":\"Free chips!\",\"title\":\"Daily bonus\",\"text\":\"5000 chips wait\",\"url\":\"http://x.example\",\"interval\":6}");
		console.start();
		// The game goes to the background first, since notifications are expected only when it
		// isn't in front.
		console.line("home");
		console.line("AppActivity.registerNotification 77");
		// The service's check request carries the app, user, channel and platform ids.
		assertTrue(server.checks.get(0), server.checks.get(0).matches("appId=1008&userId=77&.*&cid=2001&pid=3&.*"));
		assertEquals(1, notifications().size());
		assertEquals("Daily bonus", shadowOf(notifications().get(0)).getContentTitle());
		assertEquals("5000 chips wait", shadowOf(notifications().get(0)).getContentText());
		// The interval 6 from the message is kept for later polls.
		assertEquals(6, savedInterval());
		assertTrue(logs("texas").contains("jdoe -- --PushService onDestroy!!!"));
		// The service stops itself after handling the answer, leaving none running.
		assertTrue(console.services.isEmpty());
	}

	@Test
	public void emptyAnswerPostsNothingAndStopsTheService() throws Exception {
		console.start();
		console.line("home");
		console.line("AppActivity.registerNotification 78");
		// A user with nothing queued gets an empty answer, which is logged; no notification is
		// posted, the default interval stays and the service stops.
		assertTrue(logs("texas").contains("jdoe -- --info->"));
		assertEquals(0, notifications().size());
		assertEquals(1, savedInterval());
		assertTrue(console.services.isEmpty());
	}

	@Test
	public void notificationIsPostedWhenTheAlarmFiresWithTheGameClosed() throws Exception {
		server.queue("79", "{\"type\":1,\"hint\":\"New table\",\"title\":\"Tonight\",\"text\":\"Join us\",\"url\":\"http://x.example\"}");
		// With the game closed, the user id comes only from this saved preference.
		RuntimeEnvironment.getApplication().getSharedPreferences("push_userId", Context.MODE_PRIVATE).edit().putString("userId", "79").commit();
		new PushReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("com.peldevik.apus.texas.conn.alarm.action"));
		console.settle();
		assertEquals(1, notifications().size());
		assertEquals("Tonight", shadowOf(notifications().get(0)).getContentTitle());
	}

	@Test
	public void receiverStartsAndStopsPushService() {
		Application app = RuntimeEnvironment.getApplication();
		new PushReceiver().onReceive(app, new Intent("com.peldevik.apus.texas.conn.alarm.action"));
		// The alarm action starts PushService and the shutdown action stops it.
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		new PushReceiver().onReceive(app, new Intent("com.peldevik.apus.texas.conn.shutdown.service"));
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
