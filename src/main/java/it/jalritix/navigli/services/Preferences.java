package it.jalritix.navigli.services;

import android.content.Context;
import android.content.SharedPreferences;

import it.jalritix.navigli.Constants;

/**
 * String settings of the app, kept in the app's SharedPreferences so that they survive a
 * restart. initialize must run once, at start-up, before getCurrent is used.
 */
public class Preferences {

	private static Preferences current;

	private SharedPreferences sharedPreferences;

	private Preferences(Context context) {
		sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void initialize(Context context) {
		current = new Preferences(context);
	}

	public static Preferences getCurrent() {
		return current;
	}

	/**
	 * Returns the value stored under key, or null when there is none.
	 */
	public String getString(String key) {
		return sharedPreferences.getString(key, null);
	}

	/**
	 * Stores value under key, written to disk before this returns.
	 */
	public void set(String key, String value) {
		sharedPreferences.edit().putString(key, value).commit();
	}
}
