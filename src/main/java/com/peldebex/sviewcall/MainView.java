/*
 * Runs the main screen that turns the proximity-driven cover mode on and off and chooses which
 * apps handle messages and music. onCreate picks a layout from the display size and restores the
 * message and music choices from the "share" preferences. It then shows the on or off panel
 * according to whether ProximityService is already running. Tapping either panel calls
 * on_off_event, which schedules or cancels a repeating alarm that starts ProximityService, posts
 * or removes the ongoing notification, and flips sviewon. A what==1 message to the static handler
 * reloads the app choices from the same preferences.
 */
package com.peldebex.sviewcall;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.List;

/**
 * 메인 Activity
 * onCreate - 기본 시작 및 리스너 설정
 * on_off_event - On, Off Layout 클릭 시 호출
 */
public class MainView extends Activity {
	
	/**
	 * on_layout and off_layout sit on top of each other, and only the one matching sviewon is
	 * visible at a time.
	 */
	RelativeLayout on_layout, off_layout, general_layout, msg_top_layout, music_top_layout, help_layout, music_body_layout,
	msg_body_layout;
	
	Intent intent;
	/**
	 * Both branches of on_off_event build this from the same service intent with request code 10,
	 * so the cancel in the stop branch matches the alarm set by the start branch.
	 */
	PendingIntent pintent;
	AlarmManager am;
	/**
	 * Elapsed-realtime start of the repeating alarm; because it is read just before setRepeating,
	 * the first firing is due at once.
	 */
	long time;
	/**
	 * pref is the default preferences file holding the Setting_ keys; firstexe is the "share" file
	 * holding msg_app, music_app, their names and the "service" flag.
	 */
	SharedPreferences pref, firstexe;
	SharedPreferences.Editor prefEditor, firstexeEditor;
	/**
	 * Read with defaults true and false in onCreate and read again in onResume, so changes made in
	 * the Setting screen apply on return.
	 */
	boolean notification_use, receive_change;
	/**
	 * Set to true by the start branch of on_off_event and to false by the stop branch; it is
	 * static, so it is read through the class rather than an instance.
	 */
	static boolean running = false ;
	
	TextView msg_app_name, music_app_name;
	CheckBox msg_use, music_use;
	Button help_bt, msg_setting_bt, music_setting_bt, g_setting_bt, start_bt, stop_bt ;
	/**
	 * Assigned this in onCreate, so it holds the most recently created MainView.
	 */
	static Activity activity;
	AdView adView;
	
	// notification
	NotificationManager mNotificationManager;
	/**
	 * ProximityService and CallReceiver take their MESSAGE_ID from here. The start branch posts
	 * the ongoing notification under this id and the stop branch cancels it by the same id.
	 */
	static final int MESSAGE_ID = 313;
	/**
	 * Rebuilt each time on_off_event runs, with no reuse between the start and stop branches.
	 */
	Notification notification;
	
	// customdialog
	AppListDialog dialog;
	
	// handler
	static MainViewControl handler;
	
	String TAG = "S VIEW";
	
	/**
	 * True while the on panel is shown. It starts from isServiceRunning in onCreate and is
	 * inverted at the end of every on_off_event call.
	 */
	boolean sviewon;
	
	/**
	 * Holds this activity so the anonymous click listeners, where this is the listener, can pass
	 * it to DBController and AppListDialog.
	 */
	Context context;
	
	ImageView check_on, check_off;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // The layout choice needs the display size in pixels and the density scale.
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    int width = getWindowManager().getDefaultDisplay().getWidth();
	    int height = getWindowManager().getDefaultDisplay().getHeight();
	    
	    float dpScale = metrics.density;
	    
	    // Only a display reporting exactly 480 by 800 pixels at density 1.5 gets main3. Every
	    // other combination, including 800 by 480 when the device is held sideways, gets main2.
	    if(width==480 && height==800 && dpScale==1.5) {
	    	setContentView(R.layout.main3);
	    } else {
	    	setContentView(R.layout.main2);
	    }
	    
	    // mkdir creates just the one sview folder. success stays false when the folder already
	    // exists, so the "not created" log covers both an existing folder and a failed mkdir.
	    File folder = new File(Environment.getExternalStorageDirectory()+"/sview");
	    boolean success = false;
	    if (!folder.exists()) {
	        success = folder.mkdir();
	    }
	    if (success) {
	        Log.d(TAG, "Folder created!");
	    } else {
	         Log.d(TAG, "Folder not created.");
	    }
	    
	    activity = this;
	    
	    // Both layouts must contain ADMobAD, because loadAd is called on the result without a null
	    // check.
	    adView = (AdView)this.findViewById(R.id.ADMobAD);
        adView.loadAd(new AdRequest.Builder().build());

	    pref = PreferenceManager.getDefaultSharedPreferences(this);
	    context = this;
	    firstexe = this.getSharedPreferences("share", MODE_PRIVATE);
	    firstexeEditor = firstexe.edit();
	    
	    notification_use = pref.getBoolean("Setting_notification", true) ;
	    receive_change = pref.getBoolean("Setting_receive", false) ;
	   	
		// Built on the main thread, so its messages run only after onCreate returns and the views
		// below are assigned.
		handler = new MainViewControl() ;
		
		msg_app_name = (TextView)findViewById(R.id.msg_app_name) ;
		music_app_name = (TextView)findViewById(R.id.music_app_name) ;
		
		msg_use = (CheckBox)findViewById(R.id.msg_use) ;
		music_use = (CheckBox)findViewById(R.id.music_use) ;
		
		on_layout = (RelativeLayout)findViewById(R.id.on_off_layout);
		off_layout = (RelativeLayout)findViewById(R.id.on_off_layout2);
		music_top_layout = (RelativeLayout)findViewById(R.id.music_top_layout);
		msg_top_layout = (RelativeLayout)findViewById(R.id.msg_top_layout);
		music_body_layout = (RelativeLayout)findViewById(R.id.music_body_layout);
		msg_body_layout = (RelativeLayout)findViewById(R.id.msg_body_layout);
		msg_setting_bt = (Button)findViewById(R.id.msg_setting_bt) ;
		music_setting_bt = (Button)findViewById(R.id.music_setting_bt) ;
		
		help_layout = (RelativeLayout)findViewById(R.id.help);
		general_layout = (RelativeLayout)findViewById(R.id.General);
		
		// The first branch ticks the box, shows the saved app name and enables the row and its
		// settings button. The else branch disables them and shows the unselected text in the
		// disabled colour.
		if( firstexe.getString("msg_app", " ") != " "){ 
			msg_use.setChecked(true) ;
			msg_app_name.setText(firstexe.getString("msg_app_name", " ")) ;
			msg_body_layout.setEnabled(true);
			msg_setting_bt.setEnabled(true) ;
		}else{
			msg_use.setChecked(false) ;
			msg_body_layout.setEnabled(false);
			msg_setting_bt.setEnabled(false) ;
			msg_app_name.setText(getResources().getString(R.string.uselected));
			msg_app_name.setTextColor(getResources().getColor(R.color.disable));
		}
		
		// Same restore as the message row, using the music_app and music_app_name keys.
		if( firstexe.getString("music_app", " ") != " "){ 
		
			music_use.setChecked(true) ;
			music_app_name.setText(firstexe.getString("music_app_name", " ")) ;
			music_body_layout.setEnabled(true);
			music_setting_bt.setEnabled(true) ;
			
		}else{
			music_use.setChecked(false) ;
			music_body_layout.setEnabled(false);
			music_setting_bt.setEnabled(false) ;
			music_app_name.setText(getResources().getString(R.string.uselected));
			music_app_name.setTextColor(getResources().getColor(R.color.disable));
		}
		
		// The panel follows whether the service is actually running, not the stored "service"
		// flag, so it is still correct after the service has been stopped elsewhere.
		sviewon = isServiceRunning("com.peldebex.sviewcall.ProximityService") ;

		if(sviewon){
			on_layout.setVisibility(View.VISIBLE);
			off_layout.setVisibility(View.INVISIBLE);
		}
		else{
			on_layout.setVisibility(View.INVISIBLE);
			off_layout.setVisibility(View.VISIBLE);
		}
		
								
		// Both panels call on_off_event, and since only one is visible, each tap toggles the mode
		// once.
		on_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				on_off_event() ;
			}
		});
		
		off_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				on_off_event() ;
			}
		});
		
		// On return from Setting, onResume rereads Setting_notification and Setting_receive.
		general_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainView.this, Setting.class) ;
	        	
	        	startActivity(i);
			}
		});
		
		// Sends the user to the system accessibility settings until the Accessibility service of
		// this package is enabled. After that it opens AppListDialog with 1 from the message row
		// and 2 from the music row.
		msg_body_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isAccessibilitySettingsOn(getApplicationContext())){
					startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
				}else {
					 dialog = new AppListDialog(context, 1);
				     dialog.show();
				}
			}
		});
		
		music_body_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isAccessibilitySettingsOn(getApplicationContext())){
					 startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
				}else {
					 dialog = new AppListDialog(context, 2);
				     dialog.show();
				}
			}
		});
		
		help_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainView.this, HelpView2.class) ;
	        	
	        	startActivity(i);
				
			}
		});
		
		
		// Unticking clears the message entry through DBController and removes msg_app,
		// msg_app_name and msg_cnt from "share". Ticking only re-enables the controls; nothing is
		// stored until an app is picked in the dialog.
		msg_top_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 if(msg_use.isChecked()){
					 DBController db = new DBController(context) ;
					 db.msg_not_use() ;
					 firstexeEditor.remove("msg_app");
					 firstexeEditor.remove("msg_app_name");
					 firstexeEditor.remove("msg_cnt");
					 firstexeEditor.commit();
					 
					 msg_setting_bt.setEnabled(false) ;
					 msg_use.setChecked(false) ;
					 msg_app_name.setText(getResources().getString(R.string.uselected));
					 msg_app_name.setTextColor(getResources().getColor(R.color.disable));
					 msg_body_layout.setEnabled(false);
				 }else{
					 msg_app_name.setTextColor(getResources().getColor(R.color.enable));
					 msg_setting_bt.setEnabled(true) ;
					 msg_use.setChecked(true) ;
					 msg_body_layout.setEnabled(true);
				 }
				
				
			}
		});
		
		// Mirrors the message row, but there is no count key to remove for music.
		music_top_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				 if(music_use.isChecked()){
					 DBController db = new DBController(context) ;
					 db.music_not_use() ;
					 
					 firstexeEditor.remove("music_app");
					 firstexeEditor.remove("music_app_name");
					 firstexeEditor.commit();
					 
					 music_setting_bt.setEnabled(false) ;
					 music_use.setChecked(false) ;
					 music_app_name.setText(getResources().getString(R.string.uselected));
					 music_app_name.setTextColor(getResources().getColor(R.color.disable));
					 music_body_layout.setEnabled(false);
				 }else{
					 music_use.setChecked(true) ;
					 music_app_name.setTextColor(getResources().getColor(R.color.enable));
					 music_setting_bt.setEnabled(true) ;
					 music_body_layout.setEnabled(true);
				 }
			}
		});
	
	}
	
	/**
	 * Starts cover mode when sviewon is false and stops it otherwise. Either way it then inverts
	 * sviewon and swaps the visible panel, even when the stop branch skipped its cleanup.
	 */
	public void on_off_event(){

		if(!sviewon){
		
			// Committed before the alarm is set. The stop branch does its cleanup only while this
			// flag reads true.
			firstexeEditor.putBoolean("service", true) ;
            firstexeEditor.commit();
			
			intent = new Intent(MainView.this, ProximityService.class);
			pintent = PendingIntent.getService(MainView.this, 10, intent, 0); 
			
			time = SystemClock.elapsedRealtime()  ;
			am = (AlarmManager)getSystemService(ALARM_SERVICE);
			// Wakes the device and starts ProximityService now, then every 60000 ms (one minute).
			// Each firing calls startService again, so onStartCommand re-registers the sensor
			// listener and rereads the delay.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, 60000, pintent);
			
			
		
            // Uses the value loaded in onCreate or onResume, so a change made in Setting counts
            // only after returning to this screen.
            if(notification_use){
            	 // notificationManager
				try {
					
					String ns = Context.NOTIFICATION_SERVICE;
	           	    
	           	    // Tapping the notification reopens MainView.
	           	    PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 10, new Intent(MainView.this, MainView.class), 0);
	           	    
	           	    mNotificationManager = (NotificationManager) getSystemService(ns);
	           	    
	           	    int icon = R.drawable.ic_launcher;
					CharSequence tickerText = "";
	           	    long when = System.currentTimeMillis(); 
	           	    
	           	    notification = new Notification(icon, tickerText, when);
	           	    
	           	    CharSequence contentTitle = "S View Mode";
	           	    CharSequence contentText = "S View Mode On";
	           	    
	           	    notification.setLatestEventInfo(MainView.this, contentTitle, contentText, intent);
	           	    
	           	    // The notification is ongoing and cannot be cleared by the user, so only
	           	    // cancel with MESSAGE_ID removes it.
	           	    notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
					mNotificationManager.notify(MESSAGE_ID, notification);
						
				} catch (Exception e) {
					// Any exception while posting switches Setting_notification off in the stored
					// preferences, so starts after the next onResume skip the notification. The
					// notification_use field itself is unchanged until then.
					prefEditor = pref.edit() ;
					prefEditor.putBoolean("Setting_notification", false) ;
					prefEditor.commit() ;			
				}
				
	        	
			}
            
            // The toast and the running flag are set whether or not the notification was posted.
            running = true ;
            
            Toast.makeText(MainView.this, "S View Mode Start", Toast.LENGTH_SHORT).show();
         
		}else{
			
			   // A missing "service" key reads as true, so the cleanup runs unless the flag was
			   // stored as false.
			   if(firstexe.getBoolean("service", true)){   
				   intent = new Intent(MainView.this, ProximityService.class);
				   pintent = PendingIntent.getService(MainView.this, 10, intent, 0); 
				 
				   am = (AlarmManager)getSystemService(ALARM_SERVICE);
				   // Cancelling stops future alarm starts, and stopService then ends the running
				   // instance, whose onDestroy unregisters the sensor and receiver.
				   am.cancel(pintent) ;
				   
				   stopService(intent) ;
				   
				   String ns = Context.NOTIFICATION_SERVICE;
           	       mNotificationManager = (NotificationManager) getSystemService(ns);
					
           	       int icon = R.drawable.ic_launcher;
				   CharSequence tickerText = "";
				   long when = System.currentTimeMillis(); 

				   notification = new Notification(icon, tickerText, when);
				   CharSequence contentTitle = "S View Mode";
				
				   CharSequence contentText = "S View Mode On";
					
				   notification.setLatestEventInfo(MainView.this, contentTitle, contentText, null);
				   notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
				   // The notification is posted and then cancelled under the same MESSAGE_ID, so
				   // afterwards no notification remains under that id.
				   mNotificationManager.notify(MESSAGE_ID, notification);
				   mNotificationManager.cancel(MESSAGE_ID);
				   
				   DBController db = new DBController(MainView.this) ;
				   // Writes the same "sensor" value that ProximityService stores when the sensor
				   // is uncovered.
				   db.update("sensor", 0) ;
				
			}
			
			
			// Cleared even when the cleanup above was skipped.
			running = false ;
            
           	 Toast.makeText(MainView.this, "S View Mode Stop", Toast.LENGTH_SHORT).show();
           	 
		}

		// Flipped only after the branch has run, so the branch above saw the state before this
		// tap.
		sviewon = !sviewon ;
		
		
		if(sviewon){
			on_layout.setVisibility(View.VISIBLE);
			off_layout.setVisibility(View.INVISIBLE);
		}
		else{
			on_layout.setVisibility(View.INVISIBLE);
			off_layout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if(adView != null) {
	        adView.destroy();
	    }
	    // Releases the shared screen wake lock that ProximityService may hold; the call does
	    // nothing when no lock is held.
	    Pushwakelock.releaseCpuLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
	    if(adView != null) {
	        adView.pause();
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
	    if(adView != null) {
	        adView.resume();
	    }
	    
	    // Rereads the settings so values changed in Setting take effect for the next start.
	    pref = PreferenceManager.getDefaultSharedPreferences(this);
	    notification_use = pref.getBoolean("Setting_notification", true) ;
	    receive_change = pref.getBoolean("Setting_receive", false) ;

	}

	/**
	 * If ACCESSIBILITY_ENABLED is missing, accessibilityEnabled stays 0 and the method returns
	 * false. When it is 1, ENABLED_ACCESSIBILITY_SERVICES is split on ':' and each entry is
	 * compared case-insensitively with this package's Accessibility component. For
	 * "a/b.X:com.peldebex.sviewcall/com.peldebex.sviewcall.Accessibility", the second entry
	 * matches and the result is true.
	 */
	private boolean isAccessibilitySettingsOn(Context mContext) {
	    int accessibilityEnabled = 0;
	    final String service = "com.peldebex.sviewcall/com.peldebex.sviewcall.Accessibility";
	    try {
	        accessibilityEnabled = Settings.Secure.getInt(
	                mContext.getApplicationContext().getContentResolver(),
	                Settings.Secure.ACCESSIBILITY_ENABLED);
	        Log.v(TAG, "accessibilityEnabled = " + accessibilityEnabled);
	    } catch (Settings.SettingNotFoundException e) {
	        Log.e(TAG, "Error finding setting, default accessibility to not found: " 
	                + e.getMessage());
	    }
	    TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

	    if (accessibilityEnabled == 1) {
	        Log.v(TAG, "***ACCESSIBILIY IS ENABLED*** -----------------");
	        String settingValue = Settings.Secure.getString(
	                mContext.getApplicationContext().getContentResolver(),
	                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
	        // A null list of enabled services falls through to false.
	        if (settingValue != null) {
	            mStringColonSplitter.setString(settingValue);
	            while (mStringColonSplitter.hasNext()) {
	                String accessabilityService = mStringColonSplitter.next();

	                Log.v(TAG, "-------------- > accessabilityService :: " + accessabilityService);
	                if (accessabilityService.equalsIgnoreCase(service)) {
	                    Log.v(TAG, "We've found the correct setting - accessibility is switched on!");
	                    return true;
	                }
	            }
	        }
	    } else {
	        Log.v(TAG, "***ACCESSIBILIY IS DISABLED***");
	    }

	    return false;
	}
	
	 /**
	  * Fetches every running service, with no limit because of Integer.MAX_VALUE, and compares
	  * only the class name, ignoring case. The first match returns true and an empty list returns
	  * false.
	  */
	 public boolean isServiceRunning(String serviceClassName){
		    final ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		    final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

		    for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
		    	 if (runningServiceInfo.service.getClassName().equalsIgnoreCase(serviceClassName)){
		    		 return true;
		    	 }
		    }
		    return false;
	   }
	
	
	/**
	 * Runs on the main thread because it is created in onCreate. It handles only what==1, which
	 * repeats the restore from onCreate. Unlike onCreate, its else branches leave the name text
	 * and colour as they were.
	 */
	public class MainViewControl extends Handler {
		@Override
		public void handleMessage(Message msg) {
		
			if(msg.what == 1){


				if( firstexe.getString("msg_app", " ") != " "){ 
				
					msg_use.setChecked(true) ;
					msg_app_name.setText(firstexe.getString("msg_app_name", " ")) ;
					msg_body_layout.setEnabled(true);
					msg_setting_bt.setEnabled(true) ;
				}else{
					msg_use.setChecked(false) ;
					msg_body_layout.setEnabled(false);
					msg_setting_bt.setEnabled(false) ;
				}
				
				if( firstexe.getString("music_app", " ") != " "){ 
				
					music_use.setChecked(true) ;
					music_app_name.setText(firstexe.getString("music_app_name", " ")) ;
					music_body_layout.setEnabled(true);
					music_setting_bt.setEnabled(true) ;
					
				}else{
					music_use.setChecked(false) ;
					music_body_layout.setEnabled(false);
					music_setting_bt.setEnabled(false) ;
				}
				
				
				
			}
		}

	}

	

}
