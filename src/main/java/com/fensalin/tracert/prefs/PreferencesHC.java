/*
 * Calls Utils.applyTheme before super.onCreate, because an activity's theme has to be set before
 * it creates its views.
 */
package com.fensalin.tracert.prefs;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.fensalin.tracert.Utils;

/**
 * From Honeycomb on, Main opens this activity with PreferencesFragment as its fragment.
 */
public class PreferencesHC extends SherlockPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
	Utils.applyTheme(this);
	super.onCreate(savedInstanceState);
    }
}
