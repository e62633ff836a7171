/*
 * Robolectric tests of the call flow. Phone-state broadcasts drive CallReceiver, which stores the
 * number, sets its static flags and, depending on the cover and view settings, starts SlideView or
 * CallView. The local helpers fake a call state, run the main looper forward, drag a SeekBar
 * through given positions and look for a headset-hook broadcast. app, share(), db(), contact(),
 * top() and the started-activity checks are inherited from PhoneTestBase.
 */
package com.peldebex.sviewcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Chronometer;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

public class CallTest extends PhoneTestBase {

	void callState(int state) {
		// The TelephonyManager shadow reports the state and number, and the broadcast then makes
		// CallReceiver read them.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, NUMBER);
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	}

	static void wait1500ms() {
		// Advances the main looper's clock by 1.5 s and runs every message posted for that span,
		// such as a delayed screen start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	/**
	 * Drives the listener as a touch would: start, each progress value in order, then stop. For
	 * example, slide(bar, 45, 95) arms an answer bar and releases it at 95.
	 */
	static void slide(SeekBar bar, int... progress) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		for (int p : progress) {
			bar.setProgress(p);
		}
		listener.onStopTrackingTouch(bar);
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Answering and ending a call both send MEDIA_BUTTON, so its absence shows that the reject
	 * path through the telephony interface was taken.
	 */
	boolean headsetHookSent() {
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("android.intent.action.MEDIA_BUTTON".equals(sent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void ringingWithTheCoverClosedShowsTheSlideScreen() {
		db().update("sensor", 1);
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(NUMBER, share().getString("number", null));
		assertTrue(CallReceiver.isRinging);
		// Nothing starts at once; SlideView appears only after the 1.5 s wait has run.
		assertNull(nextActivity());
		wait1500ms();
		assertEquals(SlideView.class.getName(), started(nextActivity()));
	}

	@Test
	public void ringingWaitsForTheCoverOrTheDialerBySetting() {
		callState(TelephonyManager.CALL_STATE_RINGING);
		// With sensor still 0, ringing starts nothing even after the wait.
		wait1500ms();
		assertNull(nextActivity());

		db().update("sensor", 1);
		// View 0 with the cover closed and a listed dialer on top starts SlideView without any
		// looper wait.
		db().update("view", 0);
		top("com.android.phone", "com.android.phone.InCallScreen");
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(SlideView.class.getName(), started(nextActivity()));

		// A dialer that is not one of the listed ones is waited for 1.5 s at most.
		top("com.example.dialer", "com.example.dialer.InCall");
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(SlideView.class.getName(), started(nextActivity()));
	}

	@Test
	public void slideScreenShowsTheCallerAndAnswersOrRejects() {
		contact("Kim", "010-1234-5678");
		share().edit().putString("number", NUMBER).commit();
		SlideView answer = Robolectric.buildActivity(SlideView.class).setup().get();
		assertEquals(NUMBER, text(answer, R.id.numbertext));
		assertEquals("Kim", text(answer, R.id.nametext));
		assertEquals("Kim", share().getString("name", null));

		// Passing 45 arms the bar, and 95 is within 10 of 100, so the answer acts.
		slide((SeekBar) answer.findViewById(R.id.AnswerBar), 45, 95);
		assertTrue(headsetHookSent());
		assertEquals(CallView.class.getName(), started(shadowOf(answer).getNextStartedActivity()));
		assertTrue(answer.isFinishing());

		shadowOf(app).clearBroadcastIntents();
		SlideView reject = Robolectric.buildActivity(SlideView.class).setup().get();
		// A single jump to 95 never enters 40-50 and is far from 0, so the reject bar does not
		// act.
		slide((SeekBar) reject.findViewById(R.id.RejectBar), 95);
		assertFalse(reject.isFinishing());
		// 45 arms the bar and 5 is within 10 of 0, so the call is rejected, and no headset-hook
		// key is sent.
		slide((SeekBar) reject.findViewById(R.id.RejectBar), 45, 5);
		assertTrue(reject.isFinishing());
		assertFalse(headsetHookSent());
	}

	@Test
	public void answeredThenIdleClosesTheSlideScreenAndClearsTheCall() {
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(CallReceiver.iscalling);

		share().edit().putString("number", NUMBER).putString("name", "Kim").putLong("time", 5).commit();
		contact("Kim", "010-1234-5678");
		SlideView slide = Robolectric.buildActivity(SlideView.class).setup().get();
		top(SlideView.class);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// As on the phone, a new receiver takes each broadcast (Robolectric keeps one from the start).
		new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		// Runs the handler message so SlideView finishes and clears the stored call keys.
		idle();
		assertFalse(CallReceiver.iscalling);
		assertTrue(slide.isFinishing());
		assertFalse(share().contains("number") || share().contains("name") || share().contains("time"));
	}

	@Test
	public void idleWithAnotherAppOnTopClearsTheCallInTheReceiver() {
		share().edit().putString("number", NUMBER).putString("name", "Kim").putLong("time", 5).commit();
		// With no SlideView to handle it, the idle broadcast itself must remove the stored call
		// keys.
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(share().contains("number") || share().contains("name") || share().contains("time"));
	}

	@Test
	public void outgoingCallShowsTheDialedNumberAndContact() {
		contact("Kim", "010-1234-5678");
		broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
		CallView call = Robolectric.buildActivity(CallView.class).setup().get();
		assertEquals(NUMBER, text(call, R.id.numbertext).replace("-", ""));
		assertEquals("Kim", text(call, R.id.nametext));
		// After CallView has shown the dialed number, the static outgoing_number is null again.
		assertNull(CallReceiver.outgoing_number);
	}

	@Test
	public void inCallScreenTimesTheCallAndEndsItBySliderOrPowerKey() {
		// A start 5 s in the past checks that the chronometer base is taken directly from the
		// stored "time".
		long start = SystemClock.elapsedRealtime() - 5000;
		share().edit().putLong("time", start).commit();
		CallView call = Robolectric.buildActivity(CallView.class).setup().get();
		assertEquals(start, ((Chronometer) call.findViewById(R.id.chron)).getBase());

		SeekBar reject = (SeekBar) call.findViewById(R.id.RejectBar);
		// 5 alone never arms the bar, so the call stays up.
		slide(reject, 5);
		assertFalse(call.isFinishing());
		slide(reject, 45, 5);
		assertTrue(headsetHookSent());
		// Ending the call by slider releases the wake lock as well as sending the headset-hook
		// key.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(call.isFinishing());

		shadowOf(app).clearBroadcastIntents();
		CallView power = Robolectric.buildActivity(CallView.class).setup().get();
		// The power key ends the call the same way, through the headset-hook broadcast.
		power.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER));
		assertTrue(headsetHookSent());
		assertTrue(power.isFinishing());
	}
}
