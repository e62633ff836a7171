/*
 * Shows a grid of every app that has a launcher activity and stores the tapped one as the message
 * app (type 1) or the music app (any other type). The choice is written to the "share" preferences
 * under "msg_app" or "music_app", plus the same key with "_name". The matching DBController row is
 * set to 1, and MainView is asked through its static handler to redraw before the dialog closes.
 */
package com.peldebex.sviewcall;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.peldebex.sviewcall.adapter.AppListAdapter;
import com.peldebex.sviewcall.object.AppInfo;

import java.util.ArrayList;

/**
 * 앱 선택 Dialog
 * Lists the launchable apps; type 1 picks the message app, type 2 the music app.
 */
public class AppListDialog extends Dialog {

	public AppListDialog(final Context context, final int type) {
		super(context);
		setContentView(R.layout.app_list);
		setTitle(type == 1 ? "Message app" : "Music app");

		final SharedPreferences firstexe = context.getSharedPreferences("share", Context.MODE_PRIVATE);
		// Every type other than 1 means the music slot: here, in the title, in the DB row name and
		// in skipping the msg_cnt reset.
		final String key = type == 1 ? "msg_app" : "music_app";
		final String selected = firstexe.getString(key, null);

		PackageManager pm = context.getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		final ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
			String pkg = info.activityInfo.packageName;
			// The last argument is 1 only for the package already stored under the key, so the
			// adapter can mark it. With nothing stored, selected is null and every app gets 0.
			apps.add(new AppInfo(info.loadLabel(pm).toString(), info.loadIcon(pm), pkg, pkg.equals(selected) ? 1 : 0));
		}

		GridView grid = (GridView) findViewById(R.id.app_grid);
		grid.setAdapter(new AppListAdapter(context, apps));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppInfo app = apps.get(position);
				SharedPreferences.Editor firstexeEditor = firstexe.edit();
				firstexeEditor.putString(key, app.getApp_package());
				firstexeEditor.putString(key + "_name", app.getApp_name());
				if (type == 1) {
					// A newly picked message app starts counting from zero, because Accessibility
					// only ever adds to msg_cnt.
					firstexeEditor.putInt("msg_cnt", 0);
				}
				firstexeEditor.commit();

				new DBController(context).update(type == 1 ? "msg" : "music", 1);
				if (MainView.handler != null) {
					MainView.handler.sendEmptyMessage(1);
				}
				dismiss();
			}
		});
	}
}
