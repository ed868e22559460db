/*
 * Keeps one random UUID per install in private SharedPreferences. sync must run before getOpenUDID
 * returns anything but null, and isInitialized reports whether it has. The value sits in a static
 * field shared by every caller.
 */
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps a per-install ID in the app's SharedPreferences
 */
public class A4GOpenUDID_manager {

	private static final String PREFS_NAME = "openudid_prefs";

	private static final String PREF_KEY = "openudid";

	private static String openUDID;

	/**
	 * Loads this install's ID, making and storing a new random one the first time
	 *
	 * @param   context   the android.content.Context of the app
	 */
	public static synchronized void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		openUDID = prefs.getString(PREF_KEY, null);
		if (openUDID == null) {
			openUDID = UUID.randomUUID().toString();
			// commit writes before returning, so the ID stays the same from the first sync on.
			prefs.edit().putString(PREF_KEY, openUDID).commit();
		}
	}

	public static boolean isInitialized() {
		return openUDID != null;
	}

	public static String getOpenUDID() {
		return openUDID;
	}
}
