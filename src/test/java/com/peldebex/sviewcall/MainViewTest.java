/*
 * Robolectric tests of the main screen and its dialogs. launch checks that MainView is the
 * launcher entry before building it, and the mode area starts and stops ProximityService. Each app
 * slot opens AppListDialog only once the Accessibility service is enabled, and Setting writes
 * clock and delay into DBController. pickAndClearSlot runs the full pick, highlight and clear
 * cycle for either slot, given its view ids, preference key and DB row name.
 */
package com.peldebex.sviewcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class MainViewTest extends PhoneTestBase {

	MainView launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails early if the manifest's launcher activity is not MainView.
		assertEquals(MainView.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(MainView.class, launcher).setup().get();
	}

	static View content(MainView main) {
		// The first child of the content frame is the root of whichever layout MainView chose.
		return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void assertSlotUnselected(MainView main, int useId, int nameId) {
		assertFalse(((CheckBox) main.findViewById(useId)).isChecked());
		// An unchosen slot shows an unchecked box and the text "unselected".
		assertEquals("unselected", ((TextView) main.findViewById(nameId)).getText().toString());
	}

	@Test
	public void startShowsMain2WithModeOffAndBothSlotsUnselected() {
		MainView main = launch();
		// On the default display the root is a LinearLayout; the 480x800 hdpi case below gives a
		// FrameLayout instead.
		assertTrue(content(main) instanceof LinearLayout);
		assertEquals(View.VISIBLE, main.findViewById(R.id.on_off_layout2).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.on_off_layout).getVisibility());
		assertSlotUnselected(main, R.id.msg_use, R.id.msg_app_name);
		assertSlotUnselected(main, R.id.music_use, R.id.music_app_name);
	}

	@Test
	public void startWithServiceRunningShowsModeOn() {
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName(app, ProximityService.class);
		// Reporting ProximityService as running makes MainView open in the on state.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(service));
		MainView main = launch();
		assertEquals(View.VISIBLE, main.findViewById(R.id.on_off_layout).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.on_off_layout2).getVisibility());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void startOn480x800AtDensity15ShowsMain3() {
		// hdpi gives density 1.5, and together with a height of 800 this switches the layout
		// choice.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(800);
		assertTrue(content(launch()) instanceof FrameLayout);
	}

	@Test
	public void tappingTheModeAreaTurnsTheModeOnAndOff() {
		MainView main = launch();

		// on_off_layout2 is the tap target while the mode is off, and on_off_layout while it is
		// on.
		main.findViewById(R.id.on_off_layout2).performClick();
		assertModeAlarm(true);
		assertNotNull(modeNotification());
		assertEquals("S View Mode Start", ShadowToast.getTextOfLatestToast());
		assertTrue(share().getBoolean("service", false));
		assertTrue(MainView.running);
		assertEquals(View.VISIBLE, main.findViewById(R.id.on_off_layout).getVisibility());

		// Sensor is set to 1 first to show that stopping the mode resets it to 0.
		db().update("sensor", 1);
		main.findViewById(R.id.on_off_layout).performClick();
		assertModeAlarm(false);
		assertEquals(ProximityService.class.getName(), started(shadowOf(app).getNextStoppedService()));
		assertNull(modeNotification());
		assertEquals(0, db().getprox());
		assertFalse(MainView.running);
		assertEquals("S View Mode Stop", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.on_off_layout2).getVisibility());
	}

	void installLauncherApp(String pkg, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		// loadLabel returns nonLocalizedLabel, which becomes the name the grid shows.
		info.nonLocalizedLabel = label;
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers the app for the same launcher query that AppListDialog makes.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
	}

	void pickAndClearSlot(int topId, int bodyId, int useId, int nameId, String key, String dbName) {
		installLauncherApp("com.example.talk", "Talk");
		installLauncherApp("com.example.tunes", "Tunes");
		MainView main = launch();
		main.findViewById(topId).performClick();

		main.findViewById(bodyId).performClick();
		// Without the Accessibility service enabled, the body tap opens accessibility settings and
		// shows no dialog.
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertNull(ShadowDialog.getLatestDialog());

		// Enabling this app's Accessibility component in secure settings lets the next body tap
		// open the picker.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.peldebex.sviewcall/com.peldebex.sviewcall.Accessibility");
		main.findViewById(bodyId).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) dialog.findViewById(R.id.app_grid);
		ListAdapter apps = grid.getAdapter();
		int tunes = -1;
		// The grid's order is not fixed, so Tunes is found by the label each cell shows.
		for (int i = 0; i < apps.getCount(); i++) {
			if ("Tunes".equals(((TextView) apps.getView(i, null, grid).findViewById(R.id.title)).getText().toString())) {
				tunes = i;
			}
		}
		assertTrue(apps.getCount() >= 2 && tunes >= 0);

		// Tunes is picked for either slot; the slot only decides which keys and DB row receive it.
		grid.performItemClick(null, tunes, tunes);
		// Runs the MainView redraw that the dialog requested through its handler.
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("com.example.tunes", share().getString(key, null));
		assertEquals("Tunes", share().getString(key + "_name", null));
		assertEquals(1, db().get(dbName));
		assertTrue(((CheckBox) main.findViewById(useId)).isChecked());
		assertEquals("Tunes", ((TextView) main.findViewById(nameId)).getText().toString());

		main.findViewById(bodyId).performClick();
		ListAdapter picked = ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.app_grid)).getAdapter();
		View cell = picked.getView(tunes, null, grid);
		// The chosen app's cell has a background set, which is how the highlight is checked.
		assertNotNull(cell.findViewById(R.id.content_layout).getBackground());
		// A recycled cell drops the highlight when it shows an app that is not picked.
		assertNull(picked.getView(tunes == 0 ? 1 : 0, cell, grid).findViewById(R.id.content_layout).getBackground());

		// Tapping the top area of a chosen slot clears it: the row goes back to 0, the key is
		// removed and the slot shows as unselected.
		main.findViewById(topId).performClick();
		assertEquals(0, db().get(dbName));
		assertNull(share().getString(key, null));
		assertSlotUnselected(main, useId, nameId);
	}

	@Test
	public void messageSlotPicksAnAppOnlyWithTheAccessibilityServiceOn() {
		pickAndClearSlot(R.id.msg_top_layout, R.id.msg_body_layout, R.id.msg_use, R.id.msg_app_name, "msg_app", "msg");
		// msg_cnt is gone after the slot is cleared, although picking had set it to 0.
		assertFalse(share().contains("msg_cnt"));
	}

	@Test
	public void musicSlotPicksAnAppOnlyWithTheAccessibilityServiceOn() {
		pickAndClearSlot(R.id.music_top_layout, R.id.music_body_layout, R.id.music_use, R.id.music_app_name, "music_app", "music");
	}

	@Test
	public void settingsStoreClockAndDelayAndTheNotificationSwitch() {
		ActivityController<MainView> controller = Robolectric.buildActivity(MainView.class).setup();
		MainView main = controller.get();
		main.findViewById(R.id.General).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Setting.class.getName(), started(open));

		Setting setting = Robolectric.buildActivity(Setting.class, open).setup().get();
		// Screen items are counted from 0: position 2 turns clock off, 4 opens the delay list and
		// 0 toggles Setting_notification.
		setting.getPreferenceScreen().onItemClick(null, null, 2, 2);
		assertEquals(0, db().getclock());
		setting.getPreferenceScreen().onItemClick(null, null, 4, 4);
		AlertDialog delays = ShadowAlertDialog.getLatestAlertDialog();
		// Item 3 of the delay list is stored as a delay of 3 seconds.
		shadowOf(delays).clickOnItem(3);
		// ListPreference dismisses through a post to the dialog's window, which Robolectric leaves queued.
		delays.dismiss();
		idle();
		assertEquals(3, db().getdelay());
		setting.getPreferenceScreen().onItemClick(null, null, 0, 0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("Setting_notification", true));

		// The pause and resume come before the mode starts; with Setting_notification off, the
		// mode then runs without a notification.
		controller.pause().resume();
		main.findViewById(R.id.on_off_layout2).performClick();
		assertTrue(MainView.running);
		assertNull(modeNotification());
	}

	@Test
	public void helpOpensTheHelpText() {
		MainView main = launch();
		main.findViewById(R.id.help).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpView2.class.getName(), started(open));
		HelpView2 help = Robolectric.buildActivity(HelpView2.class, open).setup().get();
		// The help layout's root is a scroll container whose first child holds the help_text
		// string.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(help.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
	}
}
