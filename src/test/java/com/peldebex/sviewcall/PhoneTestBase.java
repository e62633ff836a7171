/*
 * Puts each Robolectric test on a known phone and gives it helpers to see what the app did. Before
 * every test, bootPhone clears static flags and handlers left by the previous test and makes the
 * launcher the only running task. Tests drive the app with broadcast, which drains the main
 * looper. They then check the shadow alarm and notification managers, the queue of started
 * activities, the database and the preferences. contact fakes the contacts provider.
 */
package com.peldebex.sviewcall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;

/** The phone that the tests drive: a running task on top, and the app's static state as at boot. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
	static final String NUMBER = "01012345678";
	Application app;

	@Before
	public void bootPhone() {
		app = RuntimeEnvironment.getApplication();
		// Static fields can keep their values from one test to the next, so without these resets a
		// previous test's ringing or calling state would leak in.
		MainView.running = false;
		CallReceiver.isRinging = CallReceiver.iscalling = CallReceiver.islandscape = CallReceiver.isoutgoing = false;
		CallReceiver.outgoing_number = null;
		MainView.handler = null;
		CallView.handler = null;
		SlideView.handler = null;
		ClockView.handler = null;
		top("com.android.launcher", "com.android.launcher.Home");
	}

	/**
	 * Replaces the whole task list with a single task, so calling top again switches what is on
	 * top rather than stacking tasks.
	 */
	void top(String pkg, String cls) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, cls);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	void top(Class<?> activity) {
		top(app.getPackageName(), activity.getName());
	}

	/** Asserts the mode's alarm: ProximityService every 60000 ms, or no alarm at all. */
	void assertModeAlarm(boolean set) {
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Exactly one alarm when set and none otherwise, so an extra alarm fails the test either
		// way.
		assertEquals(set ? 1 : 0, alarms.size());
		if (set) {
			assertEquals(60000, alarms.get(0).getIntervalMs());
			// The saved intent is read back out of the alarm's PendingIntent, and its component
			// must name ProximityService.
			assertEquals(ProximityService.class.getName(), started(shadowOf(alarms.get(0).operation).getSavedIntent()));
		}
	}

	/** The mode's ongoing notification, or null. */
	Notification modeNotification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(313);
	}

	DBController db() {
		return new DBController(app);
	}

	SharedPreferences share() {
		return app.getSharedPreferences("share", Context.MODE_PRIVATE);
	}

	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery on the main looper here; idling runs the receivers
		// before the test asserts anything.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent nextActivity() {
		// Each call removes and returns the next started intent, or null when none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	static String started(Intent intent) {
		// A non-null intent must name an explicit component, since getComponent() is dereferenced.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** The phone's contacts, holding one number with its name. */
	void contact(String name, String number) {
		// Static because Robolectric creates the provider instance itself; number then name
		// matches the cursor's column order.
		Contacts.row = new Object[] {number, name};
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	public static class Contacts extends ContentProvider {
		static Object[] row;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
			// URI, projection, selection and arguments are all ignored, so every query gets this
			// same single row.
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
