/*
 * Robolectric tests of cover mode. Boot starts the mode unless Setting_reboot is false.
 * ProximityService turns proximity readings into the DB sensor flag and into ClockView, SlideView
 * or CallView, depending on the clock and delay settings, the call flags and the orientation.
 * startService registers a fake proximity sensor before creating and starting the service, and
 * cover sends one distance reading through it.
 */
package com.peldebex.sviewcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

public class CoverTest extends PhoneTestBase {

	@Test
	public void bootStartsTheModeUnlessStartAtBootIsOff() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertModeAlarm(true);
		assertNotNull(modeNotification());
		assertTrue(MainView.running);
	}

	@Test
	public void bootWithStartAtBootOffLeavesTheModeOff() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Setting_reboot", false).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertModeAlarm(false);
		assertNull(modeNotification());
		assertFalse(MainView.running);
	}

	Sensor proximity;

	void startService() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// cover() sends its events from this sensor, so startService must run before it.
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).addSensor(proximity);
		Robolectric.buildService(ProximityService.class).create().startCommand(0, 1);
	}

	void cover(float distance) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {distance}).build());
	}

	@Test
	public void closingTheCoverShowsTheClockAndOpeningItBringsItBack() {
		startService();
		// Distance 0 reads as closed: sensor becomes 1 and the clock starts.
		cover(0);
		assertEquals(1, db().getprox());
		assertEquals(ClockView.class.getName(), started(nextActivity()));

		top(ClockView.class);
		// Distance 5 reads as open and sets sensor back to 0; with ClockView on top a ClockView
		// start and a held wake lock are still expected.
		cover(5);
		assertEquals(0, db().getprox());
		assertEquals(ClockView.class.getName(), started(nextActivity()));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void theClockWaitsForTheDelayInSeconds() throws InterruptedException {
		// Delay 1 holds the clock back for a second of closed cover, so quick repeated closed
		// readings start nothing.
		db().update("delay", 1);
		startService();
		cover(0);
		cover(0);
		assertNull(nextActivity());
		// Opening the cover starts the wait again.
		cover(5);
		// Real sleeps rather than looper time, so this test takes about two seconds to run.
		Thread.sleep(1000);
		cover(0);
		assertNull(nextActivity());
		Thread.sleep(1000);
		cover(0);
		assertEquals(ClockView.class.getName(), started(nextActivity()));
	}

	@Test
	public void closingTheCoverDuringACallShowsTheCallScreens() {
		startService();
		// The static call flags win over the clock: ringing brings SlideView and an active call
		// brings CallView.
		CallReceiver.isRinging = true;
		cover(0);
		assertEquals(SlideView.class.getName(), started(nextActivity()));
		CallReceiver.isRinging = false;
		CallReceiver.iscalling = true;
		cover(0);
		assertEquals(CallView.class.getName(), started(nextActivity()));
	}

	@Test
	public void theClockStaysAwayWhenItIsOff() {
		// Clock 0 keeps the clock screen away entirely, even with the cover closed.
		db().update("clock", 0);
		startService();
		cover(0);
		assertNull(nextActivity());
	}

	@Test
	public void screenAndOrientationReachTheServicesReceiver() {
		startService();
		// The service is started first because these broadcasts are checked through its receiver.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(CallReceiver.isScreenon);
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(CallReceiver.isScreenon);

		// Switching to landscape qualifiers and broadcasting the change sets islandscape, after
		// which closing the cover starts nothing.
		RuntimeEnvironment.setQualifiers("land");
		broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		assertTrue(CallReceiver.islandscape);
		cover(0);
		assertNull(nextActivity());
	}
}
