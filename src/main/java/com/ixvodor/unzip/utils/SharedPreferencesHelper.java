/*
 * Reads and writes string and boolean values in one private SharedPreferences file chosen by name.
 * Each put commits at once.
 */
package com.ixvodor.unzip.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
	Context context;
	SharedPreferences sp;
	SharedPreferences.Editor editor;

	public SharedPreferencesHelper(Context c, String name) {
		context = c;
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public void putValue(String key, String value) {
		// A new editor for each put; commit writes synchronously and its result is ignored.
		editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void putBooleanValue(String key, Boolean value) {
		editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public String getValue(String key) {
		// A missing key reads as "", and as false in getBooleanValue.
		return sp.getString(key, "");
	}

	public Boolean getBooleanValue(String key) {
		return sp.getBoolean(key, false);
	}
}
