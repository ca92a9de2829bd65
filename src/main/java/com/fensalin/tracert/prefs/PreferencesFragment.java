/*
 * Fragment form of the same prefs screen, which sets the theme on its host activity before loading
 * preferences.
 */
package com.fensalin.tracert.prefs;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.fensalin.tracert.R;
import com.fensalin.tracert.Utils;

public class PreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
	Utils.applyTheme(this);
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.prefs);
    }
}
