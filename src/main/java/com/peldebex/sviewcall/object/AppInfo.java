/*
 * Value holder for one launchable app. AppListDialog builds one per launcher activity and reads
 * back its package and name when the item is tapped; all values are fixed at construction.
 */
package com.peldebex.sviewcall.object;

import android.graphics.drawable.Drawable;

/**
 * One launchable app in the app list; select is 1 for the app already chosen.
 */
public class AppInfo {
	String app_name;
	Drawable app_icon;
	String app_package;
	int select;
	public AppInfo(String app_name, Drawable app_icon, String app_package, int select) {
		this.app_name = app_name;
		this.app_icon = app_icon;
		this.app_package = app_package;
		this.select = select;
	}
	public String getApp_name() {
		return app_name;
	}
	public Drawable getApp_icon() {
		return app_icon;
	}
	public String getApp_package() {
		return app_package;
	}
	public int getSelect() {
		return select;
	}
}
