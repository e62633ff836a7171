/*
 * Counts notifications from the message app picked in AppListDialog. Each notification-state event
 * whose package matches "msg_app" adds one to "msg_cnt" in the "share" preferences. If a ClockView
 * has been created, its static handler is then asked to redraw.
 */
package com.peldebex.sviewcall;

import android.accessibilityservice.AccessibilityService;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;

/**
 * 메시지 알림 감지
 * Counts the notifications of the chosen message app in share "msg_cnt" and refreshes an open
 * ClockView.
 */
public class Accessibility extends AccessibilityService {

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		SharedPreferences firstexe = getSharedPreferences("share", MODE_PRIVATE);
		// String.valueOf turns a null package into the text "null". An unset "msg_app" reads as
		// null, which equals nothing, so nothing is counted until an app is chosen.
		if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
				&& String.valueOf(event.getPackageName()).equals(firstexe.getString("msg_app", null))) {
			firstexe.edit().putInt("msg_cnt", firstexe.getInt("msg_cnt", 0) + 1).commit();
			if (ClockView.handler != null) {
				ClockView.handler.sendEmptyMessage(1);
			}
		}
	}

	@Override
	public void onInterrupt() {
	}
}
