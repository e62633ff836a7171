package com.peldebex.sviewcall;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class Pushwakelock {

	/**
	 * A single static lock serves the whole app, so at most one is held.
	 */
	private static android.os.PowerManager.WakeLock sCpWakeLock;
	private static KeyguardManager.KeyguardLock mKeyguardLock;
	private static KeyguardManager mKeyguardManager;
	
	  static void acquireCpuWakeLock(Context context) {
	        // Repeated acquires do not stack, so one release always frees the lock.
	        if (sCpWakeLock != null) {
	            return;
	        }
	        
	        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE); 
	        sCpWakeLock = pm.newWakeLock(
	                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
	                PowerManager.ACQUIRE_CAUSES_WAKEUP |
	                PowerManager.ON_AFTER_RELEASE, "sview");
	        sCpWakeLock.acquire();
	    }
	   
	    static void releaseCpuLock() {
	        if (sCpWakeLock != null) {
	            sCpWakeLock.release();
	            // Cleared so that the next acquire creates a fresh lock.
	            sCpWakeLock = null;
	        }
	        
	        
	    }
}
