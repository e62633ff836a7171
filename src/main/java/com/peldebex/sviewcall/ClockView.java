/*
 * Full-screen clock shown over the lock screen that also wakes the display. It draws the chosen
 * music app's song line and the chosen message app's name with its count, reading both from the
 * "share" preferences. show_info redraws both lines on every resume and whenever message 1 arrives
 * on the static handler.
 */
package com.peldebex.sviewcall;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 시계 화면
 * The time and date, the playing song of the chosen music app and the message count of the
 * chosen message app.
 */
public class ClockView extends Activity {
	TextView music_text, msg_text;
	/**
	 * Assigned only in show_info, and the music click listener reads it, so a tap relies on
	 * onResume having already run.
	 */
	SharedPreferences firstexe;

	// Static so CallReceiver and the Accessibility service can ask the latest instance to refresh.
	static ClockViewControl handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clock);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// Each new instance replaces the static handler, so refresh messages reach only the most
		// recently created screen.
		handler = new ClockViewControl();

		music_text = (TextView) findViewById(R.id.music);
		msg_text = (TextView) findViewById(R.id.msg);

		// A tap on the music line opens the chosen music app.
		music_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = getPackageManager().getLaunchIntentForPackage(firstexe.getString("music_app", ""));
				if (i != null) {
					startActivity(i);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		show_info();
	}

	void show_info() {
		firstexe = getSharedPreferences("share", MODE_PRIVATE);

		// A line is shown only when its app has been chosen; otherwise it is GONE and takes no
		// space.
		if (firstexe.getString("music_app", null) != null) {
			music_text.setText(firstexe.getString("music", ""));
			music_text.setVisibility(View.VISIBLE);
		} else {
			music_text.setVisibility(View.GONE);
		}

		if (firstexe.getString("msg_app", null) != null) {
			// For example, msg_app_name "Talk" with msg_cnt 2 shows "Talk 2".
			msg_text.setText(firstexe.getString("msg_app_name", "") + " " + firstexe.getInt("msg_cnt", 0));
			msg_text.setVisibility(View.VISIBLE);
		} else {
			msg_text.setVisibility(View.GONE);
		}
	}

	public class ClockViewControl extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Message 1: the music or message data changed.
			if (msg.what == 1) {
				show_info();
			}
		}
	}
}
