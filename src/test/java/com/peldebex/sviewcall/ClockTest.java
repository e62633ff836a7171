/*
 * Robolectric tests of the clock screen. They cover music broadcasts stored by the app's
 * receivers, SMS broadcasts, ClockView's two lines and their refresh on message 1, and the
 * Accessibility counter. openClock seeds both chosen apps with a message count of 2 before
 * building the activity, so later checks can watch the count move from 2 to 3.
 */
package com.peldebex.sviewcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ClockTest extends PhoneTestBase {

	void music(String track, String artist) {
		// Sends the stock music player's metadata-changed action with track and artist extras.
		broadcast(new Intent("com.android.music.metachanged").putExtra("track", track).putExtra("artist", artist));
	}

	@Test
	public void musicInfoIsStoredAndShowsTheClockWhileCoveredAndRunning() {
		Robolectric.buildService(ProximityService.class).create();
		db().update("sensor", 1);
		music("Song", "Band");
		// The music line is the track, a dash, then the artist; track and artist are also kept on
		// their own.
		assertEquals("Song-Band", share().getString("music", null));
		assertEquals("Song", share().getString("track", null));
		assertEquals("Band", share().getString("artist", null));
		// MainView.running is still false, so no clock starts even with the cover closed.
		assertNull(nextActivity());

		MainView.running = true;
		music("Song - Band", "Band");
		// A track that already ends with " - Band" is stored as it is, without the artist added a
		// second time.
		assertEquals("Song - Band", share().getString("music", null));
		assertEquals(ClockView.class.getName(), started(nextActivity()));
	}

	@Test
	public void messageShowsTheClockExceptInLandscape() {
		db().update("sensor", 1);
		MainView.running = true;
		broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		assertEquals(ClockView.class.getName(), started(nextActivity()));

		// In landscape the same message starts nothing.
		CallReceiver.islandscape = true;
		broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		assertNull(nextActivity());
	}

	ClockView openClock() {
		share().edit().putString("music_app", "com.example.tunes").putString("music", "Song-Band")
				.putString("msg_app", "com.example.talk").putString("msg_app_name", "Talk").putInt("msg_cnt", 2).commit();
		return Robolectric.buildActivity(ClockView.class).setup().get();
	}

	static String shown(ClockView clock, int id) {
		TextView line = (TextView) clock.findViewById(id);
		// Returns null for a hidden line, so tests can tell a hidden line from shown empty text.
		return line.getVisibility() == View.VISIBLE ? line.getText().toString() : null;
	}

	@Test
	public void clockScreenShowsMusicAndMessageCountAndRefreshesOnMessage1() {
		ClockView clock = openClock();
		assertEquals("Song-Band", shown(clock, R.id.music));
		assertEquals("Talk 2", shown(clock, R.id.msg));

		share().edit().putInt("msg_cnt", 3).commit();
		// The static handler belongs to the clock just built, so message 1 redraws it with the new
		// count.
		ClockView.handler.sendEmptyMessage(1);
		idle();
		assertEquals("Talk 3", shown(clock, R.id.msg));
	}

	@Test
	public void clockScreenHidesTheLinesOfUnchosenApps() {
		ClockView clock = Robolectric.buildActivity(ClockView.class).setup().get();
		assertNull(shown(clock, R.id.music));
		assertNull(shown(clock, R.id.msg));
	}

	void notification(Accessibility service, String pkg) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(pkg);
		service.onAccessibilityEvent(event);
		// Runs the message the service posted so the open clock redraws.
		idle();
	}

	@Test
	public void notificationsOfTheChosenMessageAppAreCounted() {
		ClockView clock = openClock();
		Accessibility service = Robolectric.setupService(Accessibility.class);
		notification(service, "com.example.talk");
		assertEquals(3, share().getInt("msg_cnt", 0));
		assertEquals("Talk 3", shown(clock, R.id.msg));

		// A notification from another package leaves the count at 3.
		notification(service, "com.example.other");
		assertEquals(3, share().getInt("msg_cnt", 0));
	}
}
