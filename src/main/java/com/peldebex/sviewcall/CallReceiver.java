/*
 * Reacts to system broadcasts for an S View call and clock screen. On boot, if the reboot setting
 * allows, it schedules ProximityService every minute, posts an ongoing notification and marks
 * MainView as running. It keeps screen, orientation, ringing, calling and outgoing-call state in
 * static flags, because each broadcast gets a new receiver object and CallView reads some of these
 * flags. Music broadcasts save the track and artist in the "share" preferences. Every broadcast
 * registers a call-state listener that opens SlideView on ringing and, on idle, tells SlideView or
 * CallView to close; the listener then unregisters itself.
 */
package com.peldebex.sviewcall;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.List;

public class CallReceiver extends BroadcastReceiver{
	/**
	 * Uses the same id as MainView, so both post to and replace one notification slot.
	 */
	static final int MESSAGE_ID = MainView.MESSAGE_ID;
	/**
	 * Set from the outgoing-call broadcast; CallView.onCreate reads it and then sets it back to
	 * null.
	 */
	static String outgoing_number;
	static boolean islandscape=false;
	static boolean isScreenon;
	static boolean isRinging=false;
	static boolean iscalling=false;
	static boolean isoutgoing=false;
	static boolean ismusic=false;
	NotificationManager mNotificationManager;
	Notification notification;
	AlarmManager alarm;
	PendingIntent pintent;
	
	DBController db;
	
	SharedPreferences pref;
	SharedPreferences.Editor prefEditor;
	Cursor view_cursor,prox_cursor;
	boolean notification_use,view_change;
	Context context;
	
	String TAG="service";
	
	/**
	 * These handlers are copied from the view classes' static fields when the receiver object is
	 * built, so they stay null if that screen has not been created yet; the idle branch checks for
	 * null before sending.
	 */
	SlideView.SlideViewControl slidehandler=SlideView.handler;
	CallView.CallViewControl callhandler=CallView.handler;
	ClockView.ClockViewControl clockhandler=ClockView.handler;
	
	MyPhoneStateListener phoneStateListener;
	TelephonyManager telephonyMgr;
	Message msg;
	SharedPreferences firstexe;
	SharedPreferences.Editor firstexeEditor;
	ActivityManager am;
	List<ActivityManager.RunningTaskInfo> Info;
	ComponentName topActivity;
	String topactivityname;
	boolean top=true;
	int cnt=0;
	long time;

	@Override
	public void onReceive(Context context, Intent intent){
		this.context=context;
		
		// A new listener is registered on every broadcast; it calls LISTEN_NONE at the end of its
		// own callback.
		phoneStateListener=new MyPhoneStateListener();
		telephonyMgr=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		db = new DBController(context);
		
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		notification_use = pref.getBoolean("Setting_notification", true);
		
		if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)){
			if(pref.getBoolean("Setting_reboot", true)){
				
				Intent intent2= new Intent(context,ProximityService.class);
				pintent=PendingIntent.getService(context,10,intent2,0);
				time=SystemClock.elapsedRealtime();
				alarm=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				// The first run fires at once (start time is now), then repeats every 60000 ms, or
				// one minute, and wakes the device.
				alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, time,60000,pintent);
				
				if(notification_use){
					try{
						PendingIntent contentIntent=PendingIntent.getActivity(context,10,new Intent(context,MainView.class),0);
						mNotificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						notification=new Notification(R.drawable.ic_launcher,"",System.currentTimeMillis());
						notification.setLatestEventInfo(context, "S View Mode","S View Mode On",contentIntent);
						notification.flags=Notification.FLAG_NO_CLEAR;
						notification.flags|=Notification.FLAG_ONGOING_EVENT;
						mNotificationManager.notify(MESSAGE_ID, notification);
					}catch(Exception e){
						prefEditor=pref.edit();
						prefEditor.putBoolean("Setting_notification", false);
						prefEditor.commit();
					}
				}
				MainView.running=true;
				Toast.makeText(context, "S View Mode Start",Toast.LENGTH_SHORT).show();
			}
		}

		System.out.println(intent.getAction().toString());
		if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
			isScreenon=true;
		}else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			isScreenon=false;
		}else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)){
			if(context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				islandscape=true;
			}else{
				islandscape=false;
			}
		}
		
		if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)){
			// Assumes the outgoing-call intent carries extras.
			outgoing_number=intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
			isoutgoing=true;
		}
		
		System.out.println(intent.getAction().toString());
		if(intent.getAction().equalsIgnoreCase("com.android.music.playstatechanged") || intent.getAction().equalsIgnoreCase("com.android.music.metachanged")){
			String artist = intent.getStringExtra("artist");
			String track = intent.getStringExtra("track");
			System.out.println("callreciever-----"+track+"-"+artist);
			if(track!=null&&artist!=null){
				firstexe=context.getSharedPreferences("share", Context.MODE_PRIVATE);
				firstexeEditor=firstexe.edit();
				
				// Example: track "Song - Band" with artist "Band" is stored as is; track "Song"
				// with artist "Band" is stored as "Song-Band".
				if(track.contains(artist)){
					firstexeEditor.putString("music", track);
				}else{
					firstexeEditor.putString("music", track+"-"+artist);
				}

				firstexeEditor.putString("artist", artist);
				firstexeEditor.putString("track", track);
				
				firstexeEditor.commit();
			}

		}
		
		// ClockView opens only when the prox and clock settings are both 1, MainView is running,
		// no call is ringing, active or being dialed, and the screen is in portrait.
		if(db.getprox()==1&&!isRinging&&!islandscape&&!iscalling&&!isoutgoing&&db.getclock()==1&&MainView.running){
			if(intent.getAction().equalsIgnoreCase("android.provider.Telephony.SMS_RECEIVED")){
				Intent i = new Intent(context,ClockView.class);
				// NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP
				// reuses a ClockView that is already on top.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(i);
			}
			
			if(intent.getAction().equalsIgnoreCase("com.android.music.playstatechanged") || intent.getAction().equalsIgnoreCase("com.android.music.metachanged")){

				Intent i = new Intent(context,ClockView.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(i);
				
			}
		}
	}
	
	class MyPhoneStateListener extends PhoneStateListener{
		public void onCallStateChanged(int state,String incomingNumber){
			// Reopens the database for each callback, because settings may have changed since the
			// broadcast.
			db= new DBController(context);
			am=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			switch(state){
			// Off-hook means a call was answered or dialed, so the outgoing flag is cleared here.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				isRinging=false;
				isoutgoing=false;
				iscalling=true;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// Resets the stop flag so this ringing event polls again.
				top=true;
				Intent intent=new Intent(context,SlideView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				
				firstexe=context.getSharedPreferences("share", Context.MODE_PRIVATE);
				firstexeEditor=firstexe.edit();
				// Saves the caller's number for the call screens to show.
				firstexeEditor.putString("number", incomingNumber);	
				firstexeEditor.commit();	
				
				isRinging=true;
				// When the view setting is 0, wait for the dialer to reach the foreground, at most
				// 1500 ms; otherwise use a fixed 1500 ms delay before showing the slide screen.
				if(db.getview()==0){
					long until=System.currentTimeMillis()+1500;
					// Runs at most once: the inner loop exits only after top becomes false or prox
					// stops being 1, and the line after it sets top to false. If prox is not 1,
					// nothing is launched.
					while(top&&isRinging){
						cnt++;
						// Poll the foreground task until the dialer is on top, then show the slide screen over it
						while(db.getprox()==1&&top){
							Info=am.getRunningTasks(1);
							topactivityname = Info.get(0).topActivity.getPackageName();
							topActivity=am.getRunningTasks(1).get(0).topActivity;
							if(topactivityname.equalsIgnoreCase("com.android.phone")||topactivityname.equalsIgnoreCase("com.sec.imsphone.ui")||topactivityname.equalsIgnoreCase("com.lge.ltecall")||topactivityname.equalsIgnoreCase("com.nadiord.phone")||System.currentTimeMillis()>until){
								context.startActivity(intent);
								top=false;
							}else if(topActivity.getClassName().equalsIgnoreCase("com.peldebex.sviewcall.SlideView")||topActivity.getClassName().equalsIgnoreCase("com.peldebex.sviewcall.CallView")){
								top=false;
							}else{
								// Keep polling; this loop ends when a listed dialer or one of this
								// app's call screens is on top, when 1500 ms have passed, or when
								// the prox setting is no longer 1.
								continue;
							}
						}
						top=false;
					}
					
				}else{
					if(isRinging){
						cnt++;
						// Creates a Handler on the current thread's looper; after 1500 ms it
						// starts SlideView only if the prox setting is still 1.
						new Handler().postDelayed(new Runnable(){
							public void run(){
								if(db.getprox()==1){
									context.startActivity(intent);
								}
							}
						}, 1500);
					}

				}


				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// On idle, the foreground activity decides who clears the call data.
				topActivity=am.getRunningTasks(1).get(0).topActivity;
				
				msg=new Message();
				// what = 1 is the close signal that CallViewControl handles.
				msg.what=1;
				isRinging=false;
				iscalling=false;
				
				if(topActivity.getClassName().equalsIgnoreCase("com.peldebex.sviewcall.SlideView")){
					isRinging=false;
					iscalling=false;
					if(slidehandler!=null){
						slidehandler.sendMessage(msg);
					}
				}else if(topActivity.getClassName().equalsIgnoreCase("com.peldebex.sviewcall.CallView")){
					isRinging=false;
					iscalling=false;
					if(callhandler!=null){
						callhandler.sendMessage(msg);
					}
				}else{
					// Neither call screen is on top, so the stored name, number and start time are
					// removed here. The next call then starts with empty data and a new
					// chronometer base.
					firstexe=context.getSharedPreferences("share",Context.MODE_PRIVATE);
					firstexeEditor=firstexe.edit();

					firstexeEditor.remove("name");
					firstexeEditor.remove("number");
					firstexeEditor.remove("time");
					
					firstexeEditor.commit();
				}
				break;
			}
			// Stops listening after one state change; the next broadcast registers a fresh
			// listener.
			telephonyMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}
}
