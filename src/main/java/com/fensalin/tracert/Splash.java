/*
 * Subclasses choose the screen that follows by implementing createIntent, which runs on the main
 * thread once DELAY has passed.
 */
package com.fensalin.tracert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the splash layout for a moment, then opens the edition's main screen and closes itself.
 */
public abstract class Splash extends Activity {

	/**
	 * Milliseconds before the hand-over. App.launch idles the main looper by exactly this amount
	 * to reach it.
	 */
	public static final long DELAY = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(createIntent());
				finish();
			}
		}, DELAY);
	}

	public abstract Intent createIntent();
}
