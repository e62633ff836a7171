/*
 * Watches the proximity sensor while cover mode is on. When the sensor is covered it opens
 * SlideView, CallView or ClockView; when uncovered it brings back whichever of them is on top.
 * onCreate registers a CallReceiver for screen, configuration and music broadcasts.
 * onStartCommand, run on every start including MainView's repeating alarm, registers the sensor
 * listener and reads the clock delay. The static flags of CallReceiver decide which screen opens,
 * and each reading is stored through DBController under "sensor".
 */
package com.peldebex.sviewcall;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

/**
 * 센서 이벤트가 발생할 시에
 * SlideView, ClockView, CallView 화면 실행
 * 기타 이벤트 처리
 * 
 */

public class ProximityService extends Service implements SensorEventListener {
	
	SensorManager sm;
	Sensor sensor;

	// notification
	NotificationManager mNotificationManager;
	/**
	 * Reuses MainView's id so both classes refer to the same ongoing notification.
	 */
	static final int MESSAGE_ID = MainView.MESSAGE_ID;
	ActivityManager am;
	ComponentName topActivity;
	String topactivityname;
	
	BroadcastReceiver mReceiver ;
	
	Cursor cursor, delay_cursor ;
	int i ;
	boolean watch_use;
	SharedPreferences pref;
	int clock_use, delay;
	DBController db;
	/**
	 * Time of the covered reading that began the clock delay; 0 means no delay is running.
	 */
	long firstTime = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("android.intent.action.CONFIGURATION_CHANGED");
		filter.addAction("com.android.music.metachanged");
	    filter.addAction("com.android.music.playstatechanged");
	    filter.addAction("com.android.music.playbackcomplete");
	    filter.addAction("com.android.music.queuechanged");
	    filter.addAction("com.android.music.musicservicecommand");
	    filter.addAction("com.android.music.musicservicecommand.togglepause");
	    filter.addAction("com.android.music.musicservicecommand.pause");
	    filter.addAction("com.android.music.musicservicecommand.previous");
	    filter.addAction("com.android.music.musicservicecommand.next");
	    
		mReceiver = new CallReceiver() ;
		
		// Registered once per service instance in onCreate and removed in onDestroy.
		registerReceiver(mReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		sm.unregisterListener(this);
		
		if(mReceiver != null) {
			unregisterReceiver(mReceiver) ;
		}

	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}	

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}	
	
	/**
	 * Runs on every startService call, including each alarm firing, so the listener is registered
	 * again each time.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		db = new DBController(this) ;
		sm = (SensorManager)getSystemService(SENSOR_SERVICE);
		sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
		// The stored delay is in seconds and is kept in milliseconds, so 3 becomes 3000.
		delay = db.getdelay() * 1000 ;
		// If the system kills the service, it restarts it and redelivers the last intent.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {	
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Reread on each reading, so a change to the clock setting applies without restarting the
		// service.
		db = new DBController(this) ;
		clock_use = db.getclock() ;
		
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			
			am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			// The top activity of the front task, checked in the uncovered branch to decide which
			// screen to bring back.
			topactivityname = am.getRunningTasks(1).get(0).topActivity.getPackageName() ;
			topActivity = am.getRunningTasks(1).get(0).topActivity;
			
			// A distance of 0 is treated as covered; any other value counts as uncovered.
			if(event.values[0] == 0 ) {
			
				db.update("sensor", 1) ;
				
				// Ringing is checked first, then an active call, and only then the clock, so a
				// call screen always wins over the clock.
				if(CallReceiver.isRinging==true) { // ringing
					
        			final Intent i = new Intent(ProximityService.this, SlideView.class) ;
        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        			
        			startActivity(i);
				
				} else if(CallReceiver.iscalling==true) { // in call
						
        			final Intent i = new Intent(ProximityService.this, CallView.class) ;
        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        			
					startActivity(i);
					
				} else if(clock_use == 1) {
			
					// With no delay, the clock opens on the first covered reading unless a call is
					// active, ringing or outgoing, or the device is in landscape.
					if(delay == 0 ){
						if((CallReceiver.iscalling==false) && (CallReceiver.isRinging==false) && (CallReceiver.islandscape==false) 
							 	&& (CallReceiver.isoutgoing==false) ) {
							final Intent i = new Intent(ProximityService.this, ClockView.class) ;
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							
							startActivity(i);
						
							Pushwakelock.releaseCpuLock();
							
							firstTime = 0 ;
						}
						
					} else if(firstTime == 0){
						
						// The first covered reading with a delay only records the start time.
						firstTime = System.currentTimeMillis() ;
						
						sm.unregisterListener(this);
						sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
						
					} else if((System.currentTimeMillis() - firstTime) < delay){
						// Still inside the delay: the clock does not open yet, and the listener is
						// registered again.
						sm.unregisterListener(this);
						sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);

					} else{
						// With delay 3000 and the first covered reading at t, the clock opens at
						// the first covered reading at or after t+3000; opening the cover before
						// then starts the wait again. If a call or landscape blocks it, firstTime
						// stays set and the clock opens on the next covered reading once the
						// block clears.
						if((CallReceiver.iscalling==false) && (CallReceiver.isRinging==false) && (CallReceiver.islandscape==false) 
							 	&& (CallReceiver.isoutgoing==false) ) {
							final Intent i = new Intent(ProximityService.this, ClockView.class) ;
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							
						
							startActivity(i);
							
						
							Pushwakelock.releaseCpuLock();
							
							firstTime = 0 ;
						}
					}
					
				}
			} else {
				
				// Uncovering always clears any pending delay, so the next covered reading starts
				// it again.
				db.update("sensor", 0) ;
				firstTime = 0 ;
				
				if(CallReceiver.isRinging==false && CallReceiver.iscalling==false){
					if((CallReceiver.islandscape==false)){
						
						// Only when ClockView is on top is it brought forward with CLEAR_TOP and
						// the screen wake lock taken, turning the screen on.
						if(topActivity.getClassName().equalsIgnoreCase("com.peldebex.sviewcall.ClockView")){

							final Intent i = new Intent(ProximityService.this, ClockView.class) ;
				
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						
							startActivity(i);
						
							Pushwakelock.acquireCpuWakeLock(ProximityService.this) ;
							
						}
					}
				} else{
					// During ringing or a call, whichever of SlideView or CallView is on top is
					// brought forward, and the wake lock is released.
					if(topActivity.getClassName().equalsIgnoreCase("com.peldebex.sviewcall.SlideView")){
						final Intent i = new Intent(ProximityService.this, SlideView.class) ;
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						
						startActivity(i);
						
						Pushwakelock.releaseCpuLock();

					}else if(topActivity.getClassName().equalsIgnoreCase("com.peldebex.sviewcall.CallView")){
						final Intent i = new Intent(ProximityService.this, CallView.class) ;
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						
						startActivity(i);
						
						Pushwakelock.releaseCpuLock();
						
					}
				}
            }
        }
	}

	 
}
