/*
 * The start (stubs/): a plain stand-in for the phone and the native game. It runs the app under
 * Robolectric with the game server stand-in up and the external storage mounted, launches AppActivity,
 * then takes the native game's calls typed one a line ("TexasSdkHelper.loginFast 1": a static method,
 * or an instance method of the running AppActivity; the last String argument takes the rest of the line),
 * "click <text>" and "type <text>" for the dialog or activity in front, and "home" (the player leaves
 * the game). After each line it does what Android would: it runs the main looper, starts this app's own
 * activities and services, fires the app's alarms that are due, ends the intro clip, stops what was
 * stopped, and prints the app's log lines, dialogs, toasts, notifications, SMS and the intents started.
 */
package com.peldevik.gplay.texas;

import static org.robolectric.Shadows.shadowOf;

import com.android.internal.telephony.ISms;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class Console {
	private static final String PACKAGE = "com.peldevik.gplay.texas";
	private static final Pattern NOISE = Pattern.compile("LifecycleMonitor|OverlayConfig|WindowOnBackDispatcher");
	private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)(?:\\s+(.*))?");

	final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<ActivityController<? extends Activity>>();
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final Map<ShadowAlarmManager.ScheduledAlarm, Long> alarms = new IdentityHashMap<ShadowAlarmManager.ScheduledAlarm, Long>();
	private final List<Dialog> showing = new ArrayList<Dialog>();
	private int logs, dialogs, toasts, notifications;
	private Object lastSms;
	private boolean home;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Console.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		GameServer server = null;
		try {
			server = new GameServer();
		} catch (IOException e) {
			System.out.println("game server stand-in not started: " + e);
		}
		start();
		System.out.println("Type the native game's calls, such as TexasSdkHelper.loginFast 1; click <text>, type <text>, home.");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null; ) {
			line(line);
		}
		while (!activities.isEmpty()) {
			activities.pop().close();
			settle();
		}
		if (server != null) {
			server.stop();
		}
	}

	/** Launches AppActivity on the phone, through create and resume. */
	void start() throws Exception {
		installPhone();
		activities.push(Robolectric.buildActivity(AppActivity.class).setup());
		settle();
	}

	/** Takes one typed line; a mistake in it is printed. */
	void line(String line) {
		try {
			perform(line.trim());
		} catch (InvocationTargetException e) {
			System.out.println("error: " + e.getCause());
		} catch (Exception e) {
			System.out.println("error: " + e);
		}
		try {
			settle();
		} catch (Exception e) {
			System.out.println("error: " + e);
		}
	}

	/**
	 * What the phone has: external storage mounted, a SIM (ids made up for this stand-in) and an SMS
	 * service that takes messages for the default subscription.
	 */
	private static void installPhone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setSimSerialNumber("89014103211118510720");
		shadowOf(telephony).setSubscriberId("310260000000000");
		// Each call on this SMS service answers 1, true, a new Binder or null and sends nothing,
		// unlike Android's SMS service, which hands each message on to be sent.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] {ISms.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getReturnType() == int.class ? Integer.valueOf(1) : method.getReturnType() == boolean.class ? Boolean.TRUE
								: method.getReturnType() == IBinder.class ? new Binder() : null;
					}
				}));
	}

	private void perform(String line) throws Exception {
		Matcher call = CALL.matcher(line);
		if (line.startsWith("click ")) {
			View view = find(front(), TextView.class, line.substring(6));
			if (view == null) {
				System.out.println("error: nothing to click reads \"" + line.substring(6) + "\"");
			} else {
				view.performClick();
			}
		} else if (line.startsWith("type ")) {
			EditText field = (EditText) find(front(), EditText.class, null);
			if (field == null) {
				System.out.println("error: no text field in front");
			} else {
				field.setText(line.substring(5));
			}
		} else if (line.equals("home")) {
			if (!home) {
				// Only pause and stop run here, while Android also calls onUserLeaveHint() and
				// saves the instance state when the player presses Home.
				activities.peek().pause().stop();
				home = true;
			}
		} else if (call.matches()) {
			invoke(Class.forName(PACKAGE + "." + call.group(1)), call.group(2), call.group(3) == null ? "" : call.group(3));
		} else {
			System.out.println("error: not a call: \"" + line + "\" (Class.method args, click <text>, type <text> or home)");
		}
	}

	private void invoke(Class<?> cls, String name, String rest) throws Exception {
		String[] words = rest.length() == 0 ? new String[0] : rest.split("\\s+");
		for (Method method : cls.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			boolean tail = types.length > 0 && types[types.length - 1] == String.class && words.length > types.length;
			if (!method.getName().equals(name) || (types.length != words.length && !tail)) {
				continue;
			}
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				String word = i == types.length - 1 && tail ? rest.split("\\s+", types.length)[i] : words[i];
				args[i] = types[i] == int.class ? Integer.valueOf(word) : types[i] == long.class ? Long.valueOf(word)
						: types[i] == boolean.class ? Boolean.valueOf(word) : word;
			}
			Object target = Modifier.isStatic(method.getModifiers()) ? null
					: cls.isInstance(AppActivity.getAppActivity()) ? AppActivity.getAppActivity() : cls.getMethod("getInstance").invoke(null);
			Object result = method.invoke(target, args);
			if (method.getReturnType() != void.class) {
				System.out.println("= " + result);
			}
			return;
		}
		System.out.println("error: no method " + cls.getSimpleName() + "." + name + " takes " + words.length + " argument(s)");
	}

	/** The root view of the dialog in front, else of the activity in front. */
	private View front() {
		for (int i = showing.size() - 1; i >= 0; i--) {
			if (showing.get(i).isShowing()) {
				return showing.get(i).getWindow().getDecorView();
			}
		}
		return activities.peek().get().getWindow().getDecorView();
	}

	private static View find(View view, Class<?> type, String text) {
		if (type.isInstance(view) && view.isShown()
				&& (text == null || ((TextView) view).getText().toString().equalsIgnoreCase(text))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lets the app run until nothing more happens for a while (at most about 20 s). */
	void settle() throws Exception {
		for (int quiet = 0, round = 0; quiet < 5 && round < 300; round++) {
			Thread.sleep(60);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
			quiet = host() || backgroundWork() ? 0 : quiet + 1;
		}
		System.out.flush();
	}

	/** True while another thread runs the app's or the Facebook SDK's code (main() waits for this console). */
	private static boolean backgroundWork() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getKey() == Thread.currentThread() ? new StackTraceElement[0] : thread.getValue()) {
				if ((frame.getClassName().startsWith("com.peldevik.") || frame.getClassName().startsWith("com.facebook."))
						&& !frame.getClassName().equals(Console.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** One round of what Android does; true when something happened. */
	private boolean host() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		boolean acted = false;
		ActivityController<? extends Activity> top = activities.peek();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = !home && top != null ? top.get().getComponentName()
				: new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
		// with none of the app's activities left, no task is listed to it (as since Android 5)
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(top == null
				? Collections.<ActivityManager.RunningTaskInfo>emptyList() : Collections.singletonList(task));

		List<ShadowLog.LogItem> logItems = ShadowLog.getLogs();
		for (; logs < logItems.size(); logs++, acted = true) {
			ShadowLog.LogItem item = logItems.get(logs);
			if (!NOISE.matcher(item.tag).matches()) {
				System.out.println("log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
			}
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (; dialogs < shown.size(); dialogs++, acted = true) {
			Dialog dialog = shown.get(dialogs);
			showing.add(dialog);
			System.out.println("dialog shown: " + describe(dialog));
		}
		for (Dialog dialog : new ArrayList<Dialog>(showing)) {
			if (!dialog.isShowing()) {
				showing.remove(dialog);
				acted = true;
				System.out.println("dialog dismissed: " + dialog.getClass().getSimpleName());
			}
		}
		List<Toast> shownToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shownToasts.size(); toasts++, acted = true) {
			View view = find(shownToasts.get(toasts).getView(), TextView.class, null);
			System.out.println("toast: " + (view == null ? ShadowToast.getTextOfLatestToast() : ((TextView) view).getText()));
		}
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (; notifications < posted.size(); notifications++, acted = true) {
			Notification notification = posted.get(notifications);
			System.out.println("notification: " + notification.tickerText + " | " + shadowOf(notification).getContentTitle()
					+ " | " + shadowOf(notification).getContentText());
		}
		Object sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		if (sms != null && sms != lastSms) {
			lastSms = sms;
			acted = true;
			System.out.println("SMS sent to " + shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress()
					+ ": " + shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
		}

		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; acted = true) {
			System.out.println("activity started: " + intent + (intent.getData() == null ? "" : " " + intent.getData())
					+ (intent.getExtras() == null ? "" : " " + intent.getExtras()));
			// Only an explicit intent that names a class of this app starts anything. Android
			// would also resolve an implicit intent, such as one for a browser, and open that app.
			Class<?> cls = own(intent);
			if (cls != null) {
				if (!home) {
					// Here the old activity is paused and stopped before the new one is created.
					// Android pauses the old one, resumes the new one, and only then stops the old
					// one.
					activities.peek().pause().stop();
				}
				home = false;
				// setup() runs create through resume whatever the intent's flags or the manifest's
				// launch mode say, so each start pushes a new instance. Android would honour those
				// flags and launch modes.
				activities.push(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup());
				View web = find(activities.peek().get().getWindow().getDecorView(), WebView.class, null);
				if (web != null) {
					System.out.println("activity shows " + shadowOf((WebView) web).getLastLoadedUrl());
				}
			}
		}
		// A finished activity is closed only when another lies below it. Android would also
		// destroy the last one, which here stays in the deque until input ends.
		if (top != null && top.get().isFinishing() && activities.size() > 1) {
			System.out.println("activity finished: " + top.get().getClass().getSimpleName());
			activities.pop().close();
			activities.peek().restart().resume();
			acted = true;
		} else if (top != null && !home) {
			View video = find(top.get().getWindow().getDecorView(), VideoView.class, null);
			if (video != null && shadowOf((VideoView) video).getCurrentVideoState() == ShadowVideoView.START) {
				System.out.println("intro clip " + shadowOf((VideoView) video).getVideoURIString() + " plays to its end");
				// The clip ends at once, with null in place of the MediaPlayer. Android plays the
				// clip through and passes its player to onCompletion.
				shadowOf((VideoView) video).getOnCompletionListener().onCompletion(null);
				acted = true;
			}
		}

		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; acted = true) {
			System.out.println("service started: " + intent);
			Class<?> cls = own(intent);
			if (cls != null) {
				if (!services.containsKey(cls)) {
					services.put(cls, Robolectric.buildService(cls.asSubclass(Service.class), intent).create());
				}
				// Each start gets start id 1 and flags 0. Android gives each start of a service a
				// start id one higher than the one before.
				services.get(cls).withIntent(intent).startCommand(0, 1);
			}
		}
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; acted = true) {
			System.out.println("service stopped: " + intent);
			ServiceController<? extends Service> service = services.remove(own(intent));
			if (service != null) {
				service.destroy();
			}
		}

		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			long due = alarms.containsKey(alarm) ? alarms.get(alarm) : alarm.getTriggerAtMs();
			// Each alarm is measured against the wall clock whatever its type. Android measures
			// the ELAPSED_REALTIME types against the time since boot.
			if (due <= System.currentTimeMillis()) {
				Intent fired = shadowOf(alarm.operation).getSavedIntent();
				System.out.println("alarm fires: " + fired);
				// An intent flagged registered-only is never sent here. Android would deliver it
				// to receivers registered at run time.
				if ((fired.getFlags() & Intent.FLAG_RECEIVER_REGISTERED_ONLY) == 0) {
					alarm.operation.send();
				} else {
					System.out.println("alarm reaches no receiver: registered-only, and the app registers none at run time");
				}
				while (alarm.interval > 0 && due <= System.currentTimeMillis()) {
					due += alarm.interval;
				}
				alarms.put(alarm, alarm.interval > 0 ? due : Long.MAX_VALUE);
				acted = true;
			}
		}
		return acted;
	}

	private static Class<?> own(Intent intent) throws ClassNotFoundException {
		ComponentName component = intent.getComponent();
		return component != null && component.getClassName().startsWith(PACKAGE + ".") ? Class.forName(component.getClassName()) : null;
	}

	private static String describe(Dialog dialog) {
		StringBuilder text = new StringBuilder(dialog.getClass().getSimpleName());
		View root = dialog.getWindow().getDecorView();
		View web = find(root, WebView.class, null);
		if (web != null) {
			text.append(" ").append(shadowOf((WebView) web).getLastLoadedUrl());
		}
		collectTexts(root, text);
		return text.toString();
	}

	private static void collectTexts(View view, StringBuilder text) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(view instanceof EditText ? " [" : " | ").append(((TextView) view).getText()).append(view instanceof EditText ? "]" : "");
		} else if (view instanceof EditText && view.isShown()) {
			text.append(" [").append(((TextView) view).getHint()).append("]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
