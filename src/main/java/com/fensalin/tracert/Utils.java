/*
 * Reads the "theme" preference, defaulting to "0", and applies AppTheme_Light for "0" or AppTheme
 * for "1". Any other value leaves the current theme unchanged.
 */
package com.fensalin.tracert;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.fensalin.tracert.prefs.PreferencesFragment;

public class Utils {

	public final static int INTENT_PREFS=0;
		
	public static void applyTheme(Activity act) {
	    String tema = PreferenceManager.getDefaultSharedPreferences(act).getString("theme", "0");
	    // setTheme only affects views inflated afterwards, so callers invoke this before
	    // super.onCreate.
	    if (tema.equals("0"))
		act.setTheme(R.style.AppTheme_Light);
	    else if (tema.equals("1"))
		act.setTheme(R.style.AppTheme);
	}
	
	public static void applyTheme(PreferencesFragment fragment) {
	    // Applies the theme to the host activity, so the fragment must already be attached.
	    String tema = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getString("theme", "0");
	    if (tema.equals("0"))
		fragment.getActivity().setTheme(R.style.AppTheme_Light);
	    else if (tema.equals("1"))
		fragment.getActivity().setTheme(R.style.AppTheme);
	}
}
