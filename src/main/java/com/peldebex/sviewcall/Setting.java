/*
 * Preference screen whose clock, view and delay entries are backed by DBController rows instead of
 * the default preferences. onCreate copies the stored values into the widgets and registers this
 * activity as their change listener. onPreferenceChange then writes each change back under the
 * preference's key.
 */
package com.peldebex.sviewcall;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * 설정 화면
 * Setting_notification and Setting_reboot are kept by the framework; clock, view and delay are
 * shown from DBController and written back to it.
 */
public class Setting extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	DBController db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);

		db = new DBController(this);
		((CheckBoxPreference) findPreference("clock")).setChecked(db.getclock() == 1);
		((CheckBoxPreference) findPreference("view")).setChecked(db.getview() == 1);
		((ListPreference) findPreference("delay")).setValue(String.valueOf(db.getdelay()));

		findPreference("clock").setOnPreferenceChangeListener(this);
		findPreference("view").setOnPreferenceChangeListener(this);
		findPreference("delay").setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Check boxes deliver a Boolean, stored as 1 or 0. The delay list delivers its entry value
		// as a string, so "3" is stored as 3 seconds. Returning true lets the widget accept the
		// change.
		if (newValue instanceof Boolean) {
			db.update(preference.getKey(), (Boolean) newValue ? 1 : 0);
		} else {
			db.update(preference.getKey(), Integer.parseInt((String) newValue));
		}
		return true;
	}
}
