/*
 * Lets a ListPreference, whose entry values are strings, keep an int-typed value. The chosen
 * string is parsed and stored with persistInt, and the stored int is turned back into a string
 * when the list asks for it.
 */
package com.fensalin.tracert.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Offers a list of colours and stores the chosen one as an int, which Main reads with getInt.
 */
public class ColorListPreference extends ListPreference {

    public ColorListPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
	// A value that is not a decimal integer throws NumberFormatException here.
	return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
	// defaultReturnValue is not used: with nothing stored, this reports "0".
	return String.valueOf(getPersistedInt(0));
    }
}
