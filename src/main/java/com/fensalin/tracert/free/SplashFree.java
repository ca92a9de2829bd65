/*
 * Splash subclass whose createIntent sends the user to MainFree.
 */
package com.fensalin.tracert.free;

import android.content.Intent;

import com.fensalin.tracert.Splash;

public class SplashFree extends Splash {

	@Override
	public Intent createIntent() {
		return new Intent(this, MainFree.class);
	}

}
