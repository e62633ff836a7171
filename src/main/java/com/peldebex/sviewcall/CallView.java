/*
 * Shows an in-call screen over the lock screen, with the number and name from the "share"
 * preferences and a chronometer based on a stored start time. If CallReceiver recorded an outgoing
 * number, onCreate saves it and looks up the matching contact name. Dragging the reject slider
 * from 85, through 40–50, down to 10 or less ends the call, and so does the power key.
 * CallReceiver sends what = 1 to the static handler when the call goes idle; the handler stops the
 * timer, clears the stored call data and closes the screen. The CPU wake lock taken in onCreate is
 * released when the call is ended here and in onDestroy.
 */
package com.peldebex.sviewcall;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;

public class CallView extends Activity {
	TextView numbertext, nametext, state;
	ImageView rarrow, rarrow1, rarrow2, rarrow3, rarrow4;
	Chronometer chron;	
	private SeekBar RejectBar;
	DBController db;
	AnimationDrawable rframe, rframe1, rframe2, rframe3, rframe4;
	SharedPreferences firstexe;
	SharedPreferences.Editor firstexeEditor;
	boolean isSliding=false;
	AdView adView;
	
	/**
	 * Static so that CallReceiver can reach it; each onCreate replaces it with a handler bound to
	 * the newest instance.
	 */
	static CallViewControl handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call);
		Pushwakelock.acquireCpuWakeLock(this);
		
		
	    adView = (AdView) findViewById(R.id.ADMobAD);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
		
		
		// Lets the screen appear over the keyguard, turn the display on and keep it on during the
		// call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		handler = new CallViewControl();

		nametext = (TextView) findViewById(R.id.nametext);
		numbertext = (TextView) findViewById(R.id.numbertext);
		state = (TextView) findViewById(R.id.state);

		firstexe=getSharedPreferences("share",MODE_PRIVATE);
	    firstexeEditor=firstexe.edit();
	    
	    if(CallReceiver.outgoing_number!=null){
	    	firstexeEditor.putString("number", CallReceiver.outgoing_number);
	    	
	    	ContentResolver cr=getContentResolver();
	    	// Reads every phone row and compares each number, with dashes removed, to the dialed
	    	// string. For example, "010-1234-5678" matches "01012345678". When several rows match,
	    	// the last one wins; with no match, "name" is left unchanged.
	    	Cursor c=cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
	    	
	    	// Look up the contact name for the dialed number
	    	while(c.moveToNext()){
	    		int number_idx=c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
	    		
	    		if(c.getString(number_idx).replace("-", "").equals(CallReceiver.outgoing_number)){
	    			int name_idx=c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	    			
	    			firstexeEditor.putString("name", c.getString(name_idx));
	    		}

	    	}
	    	c.close();
	    	CallReceiver.outgoing_number=null;
	    	firstexeEditor.commit();
	    }

		chron = (Chronometer) findViewById(R.id.chron);

		RejectBar = (SeekBar) findViewById(R.id.RejectBar);
		// SeekBar's default maximum is 100, so 85 is kept even though setMax comes after it.
		RejectBar.setProgress(85);
		RejectBar.setMax(100);

		rarrow = (ImageView) findViewById(R.id.rarrow);
		rarrow1 = (ImageView) findViewById(R.id.rarrow1);
		rarrow2 = (ImageView) findViewById(R.id.rarrow2);
		rarrow3 = (ImageView) findViewById(R.id.rarrow3);
		rarrow4 = (ImageView) findViewById(R.id.rarrow4);

		rframe = (AnimationDrawable) rarrow.getBackground();
		rframe1 = (AnimationDrawable) rarrow1.getBackground();
		rframe2 = (AnimationDrawable) rarrow2.getBackground();
		rframe3 = (AnimationDrawable) rarrow3.getBackground();
		rframe4 = (AnimationDrawable) rarrow4.getBackground();

		rframe.start();
		rframe1.start();
		rframe2.start();
		rframe3.start();
		rframe4.start();
		
		isSliding=false;
		RejectBar.setClickable(false);
		RejectBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// isSliding must be set by passing 40–50 in this touch, so a release near the left
				// end without a slide does not end the call.
				if(seekBar.getProgress() <= 10 && isSliding){
					seekBar.setProgress(0);
					seekBar.setProgress(85);
					
					// End the call through the hidden ITelephony API, falling back to a headset-hook key event
					try {
						TelephonyManager tm = (TelephonyManager)CallView.this.getSystemService(Context.TELEPHONY_SERVICE);
						// Reaches the non-public getITelephony method by reflection to get an
						// object that can end the call.
						Class<?> c = Class.forName(tm.getClass().getName());
						Method m = c.getDeclaredMethod("getITelephony");
						m.setAccessible(true); 
						com.android.internal.telephony.ITelephony t = (com.android.internal.telephony.ITelephony) m.invoke(tm); 
						t.endCall(); 
					} catch (Throwable e) {
						Intent btpush = new Intent("android.intent.action.MEDIA_BUTTON");       
						KeyEvent btevent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
						btpush.putExtra("android.intent.extra.KEY_EVENT", btevent);
						sendOrderedBroadcast(btpush, "android.permission.CALL_PRIVILEGED");
					}
					Pushwakelock.releaseCpuLock();
					CallView.this.finish();
				}else{
					// A release that does not meet both conditions snaps the thumb back to 85.
					seekBar.setProgress(85);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Each new touch clears the armed flag and resets the thumb, so every drag must
				// pass 40–50 again.
				isSliding=false;
				seekBar.setProgress(85);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				System.out.println("reject"+progress);
				// Example: dragging from 85 to 5 reports values between 40 and 50 on the way and
				// arms the slider; release at 5 then ends the call.
				if(progress >= 40 && progress <= 50){
					isSliding=true;
				}
			}
		});
		

	}

	@Override
	protected void onResume() {
		super.onResume();
	    if (adView != null) {
	    	adView.resume();
	    }
		rframe.start();
		rframe1.start();
		rframe2.start();
		rframe3.start();
		rframe4.start();

		db = new DBController(this);
		
		// While a call is active, this screen closes itself whenever the prox setting is 0.
		if(db.getprox()==0&&CallReceiver.iscalling){
			this.finish();
		}

		firstexe = getSharedPreferences("share", MODE_PRIVATE);
		numbertext.setInputType(InputType.TYPE_CLASS_PHONE);
		numbertext.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		numbertext.setText(firstexe.getString("number", " "));
		nametext.setText(firstexe.getString("name", " "));

		chron = (Chronometer) findViewById(R.id.chron);
		// The start time is stored once per call, so later resumes keep the same base; it is
		// removed when the call ends. This uses the editor created in onCreate.
		if(firstexe.getLong("time", 0) == 0){
			firstexeEditor.putLong("time", SystemClock.elapsedRealtime());
			firstexeEditor.commit();
		}
		// The base uses elapsedRealtime units, which is the clock Chronometer counts from.
		chron.setBase(firstexe.getLong("time", SystemClock.elapsedRealtime()));
		chron.start();
	}

	@Override
	protected void onPause() {
		super.onPause();

		rframe.stop();
		rframe1.stop();
		rframe2.stop();
		rframe3.stop();
		rframe4.stop();
	    if (adView != null) {
	    	adView.pause();
	    }
	}

	@Override
	protected void onDestroy() {
		// Released first so the lock is freed however the activity ends.
		Pushwakelock.releaseCpuLock();
		super.onDestroy();
		rframe.stop();
		rframe1.stop();
		rframe2.stop();
		rframe3.stop();
		rframe4.stop();
	    if (adView != null) {
	    	adView.destroy();
	    }
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("key" + keyCode);
		// The power key ends the call the same way the slider does.
		if (keyCode == KeyEvent.KEYCODE_POWER) {
			try {
				TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
				Class<?> c = Class.forName(tm.getClass().getName());
				Method m = c.getDeclaredMethod("getITelephony");
				m.setAccessible(true); 
				com.android.internal.telephony.ITelephony t = (com.android.internal.telephony.ITelephony) m.invoke(tm); 
				t.endCall(); 
			} catch (Throwable e) {
				Intent btpush = new Intent("android.intent.action.MEDIA_BUTTON");       
				KeyEvent btevent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
				btpush.putExtra("android.intent.extra.KEY_EVENT", btevent);
				sendOrderedBroadcast(btpush, "android.permission.CALL_PRIVILEGED");
			}
			Pushwakelock.releaseCpuLock();
			this.finish();
		}

		// The key still goes to default handling after the call is ended.
		return super.onKeyDown(keyCode, event);
	}

	public class CallViewControl extends Handler {
		public void handleMessage(Message msg) {
			firstexe=getSharedPreferences("share",MODE_PRIVATE);
		    // CallReceiver sends what = 1 on CALL_STATE_IDLE when this screen is in front.
		    if(msg.what == 1){
		    	chron.stop();
		    	
		    	firstexeEditor=firstexe.edit();

		    	firstexeEditor.remove("name");
				firstexeEditor.remove("number");
				// Removing "time" makes the next call's onResume store a fresh start time.
				firstexeEditor.remove("time");
		    	
		    	firstexeEditor.commit();
		    	CallView.this.finish();
		    }
		}
	}
}
