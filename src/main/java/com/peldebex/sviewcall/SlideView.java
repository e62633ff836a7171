/*
 * Incoming-call screen shown over the lock screen. It reads the caller's number from the "share"
 * preferences, stores the matching contact's name under "name", and offers two Slide bars. Answer
 * sends a headset-hook key broadcast and moves on to CallView; reject ends the call through the
 * hidden telephony interface. Rejecting, and message 1 on the static handler, both release the CPU
 * wake lock and finish the screen.
 */
package com.peldebex.sviewcall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * 수신 화면
 * Shows the ringing caller over the cover, with a slider to answer and one to reject.
 */
public class SlideView extends Activity {
	TextView numbertext, nametext;
	SeekBar AnswerBar, RejectBar;
	SharedPreferences firstexe;
	/**
	 * Replaced by a fresh editor in the handler before the call keys are cleared.
	 */
	SharedPreferences.Editor firstexeEditor;

	// Static so CallReceiver can reach the latest instance when the call goes idle.
	static SlideViewControl handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide);
		// Released when the call is rejected or ends; answering hands it on to CallView.
		Pushwakelock.acquireCpuWakeLock(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// Each new instance replaces the static handler, so the idle message finishes only the
		// latest screen.
		handler = new SlideViewControl();

		nametext = (TextView) findViewById(R.id.nametext);
		numbertext = (TextView) findViewById(R.id.numbertext);

		firstexe = getSharedPreferences("share", MODE_PRIVATE);
		firstexeEditor = firstexe.edit();
		String number = firstexe.getString("number", " ");

		// The caller's name, found as CallView finds the dialed number's; kept for CallView.
		Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			int number_idx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			// Contact numbers are compared with their dashes removed, so a contact saved as
			// "010-1234-5678" matches the number "01012345678". When several contacts match, the
			// last one read wins.
			if (c.getString(number_idx).replace("-", "").equals(number)) {
				firstexeEditor.putString("name", c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
			}
		}
		c.close();
		firstexeEditor.commit();

		numbertext.setText(number);
		// Read after the commit, so a name found above is shown. With no match, an older stored
		// name or " " is shown.
		nametext.setText(firstexe.getString("name", " "));

		AnswerBar = (SeekBar) findViewById(R.id.AnswerBar);
		// Rest 0 keeps the answer bar at the left, so it acts near 100. The reject bar rests at
		// 100 and acts near 0.
		AnswerBar.setOnSeekBarChangeListener(new Slide(AnswerBar, 0) {
			@Override
			void act() {
				// The headset-hook key answers a ringing call.
				Intent btpush = new Intent("android.intent.action.MEDIA_BUTTON");
				btpush.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
				sendOrderedBroadcast(btpush, "android.permission.CALL_PRIVILEGED");
				startActivity(new Intent(SlideView.this, CallView.class));
				SlideView.this.finish();
			}
		});

		RejectBar = (SeekBar) findViewById(R.id.RejectBar);
		RejectBar.setOnSeekBarChangeListener(new Slide(RejectBar, 100) {
			@Override
			void act() {
				// Only the hidden ITelephony can reject; the headset-hook key would answer instead.
				try {
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					Method m = Class.forName(tm.getClass().getName()).getDeclaredMethod("getITelephony");
					m.setAccessible(true);
					((com.android.internal.telephony.ITelephony) m.invoke(tm)).endCall();
				} catch (Throwable e) {
					Log.w("S VIEW", "The call could not be rejected", e);
				}
				Pushwakelock.releaseCpuLock();
				SlideView.this.finish();
			}
		});
	}

	/**
	 * A slider that rests at one end and acts only when it is released within 10 of the other end
	 * after passing the middle (40-50).
	 */
	abstract class Slide implements SeekBar.OnSeekBarChangeListener {
		int rest;
		boolean isSliding = false;

		Slide(SeekBar bar, int rest) {
			this.rest = rest;
			bar.setMax(100);
			bar.setProgress(rest);
		}

		abstract void act();

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Every new touch starts again from the rest end, so each gesture must cross 40-50 on
			// its own.
			isSliding = false;
			seekBar.setProgress(rest);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only this band arms the slider. A jump straight past it, such as a single move to
			// 95, leaves isSliding false.
			if (progress >= 40 && progress <= 50) {
				isSliding = true;
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The far end is 100 - rest. With rest 0, a release at 95 after passing 45 acts
			// (distance 5), while a release at 85 does not (distance 15).
			if (isSliding && Math.abs(seekBar.getProgress() - (100 - rest)) <= 10) {
				act();
			}
			// The bar always springs back to its rest end, whether it acted or not.
			seekBar.setProgress(rest);
		}
	}

	public class SlideViewControl extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 comes from CallReceiver when the call goes idle.
			if (msg.what == 1) {
				// Removes the stored call keys before finishing, so the next call does not start
				// with them.
				firstexeEditor = getSharedPreferences("share", MODE_PRIVATE).edit();
				firstexeEditor.remove("name");
				firstexeEditor.remove("number");
				firstexeEditor.remove("time");
				firstexeEditor.commit();
				Pushwakelock.releaseCpuLock();
				SlideView.this.finish();
			}
		}
	}
}
