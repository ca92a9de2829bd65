/*
 * Preference screen built from the prefs XML, with the saved theme applied before super.onCreate
 * so the screen uses it.
 */
package com.fensalin.tracert.prefs;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.fensalin.tracert.R;
import com.fensalin.tracert.Utils;

public class Preferences extends SherlockPreferenceActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	Utils.applyTheme(this);
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.prefs);
    }
}
