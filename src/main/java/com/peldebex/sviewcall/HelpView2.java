/*
 * Help screen that only inflates the help layout and has no behaviour of its own.
 */
package com.peldebex.sviewcall;

import android.app.Activity;
import android.os.Bundle;

/**
 * 도움말 화면
 */
public class HelpView2 extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
