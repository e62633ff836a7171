/*
 * Keeps at most one static screen wake lock, shared between MainView and ProximityService.
 * Acquiring does nothing while a lock is held; releasing drops the lock and clears the reference,
 * so the next acquire creates a new one.
 */
package com.peldebex.sviewcall;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class Pushwakelock {

	private static PowerManager.WakeLock sCpuWakeLock;
	private static KeyguardManager.KeyguardLock mKeyguardLock;
	private static KeyguardManager mKeyguardManager;
	
	  static void acquireCpuWakeLock(Context context) {
	        if (sCpuWakeLock != null) {
	            return;
	        }
	        
	        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE); 
	        // Screen-bright together with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired,
	        // and ON_AFTER_RELEASE keeps it on briefly after release.
	        sCpuWakeLock = pm.newWakeLock(
	                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
	                PowerManager.ACQUIRE_CAUSES_WAKEUP |
	                PowerManager.ON_AFTER_RELEASE, "sview");
	        sCpuWakeLock.acquire();
	    }
	   
	    static void releaseCpuLock() {
	        if (sCpuWakeLock != null) {
	            sCpuWakeLock.release();
	            sCpuWakeLock = null;
	        }
	        
	        
	    }
}
