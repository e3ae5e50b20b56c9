/*
 * Static accessors for the default SharedPreferences of the context's package, looked up afresh on
 * each call. The overloaded get and put pick the value type from the default's or the value's Java
 * type and hand off to the typed methods. Every write commits with apply, which updates memory at
 * once and saves to disk in the background.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's default shared preferences.
 */
public class Prefs {
	/**
	 * Every method goes through here, so all keys share one preferences file; reading a key stored
	 * under another type throws ClassCastException.
	 */
	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		return preferences(context).getInt(key, defaultValue);
	}

	public static void putInt(Context context, String key, int value) {
		preferences(context).edit().putInt(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return preferences(context).getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		preferences(context).edit().putBoolean(key, value).apply();
	}

	public static long getLong(Context context, String key, long defaultValue) {
		return preferences(context).getLong(key, defaultValue);
	}

	public static void putLong(Context context, String key, long value) {
		preferences(context).edit().putLong(key, value).apply();
	}

	public static boolean contains(Context context, String key) {
		return preferences(context).contains(key);
	}

	/**
	 * The overload is chosen by the static type of the default: get(context, key, 5) reads an int
	 * and get(context, key, 5L) a long, so the literal must match how the key was written.
	 */
	public static String get(Context context, String key, String defaultValue) {
		return preferences(context).getString(key, defaultValue);
	}

	public static int get(Context context, String key, int defaultValue) {
		return getInt(context, key, defaultValue);
	}

	public static boolean get(Context context, String key, boolean defaultValue) {
		return getBoolean(context, key, defaultValue);
	}

	public static long get(Context context, String key, long defaultValue) {
		return getLong(context, key, defaultValue);
	}

	/**
	 * Returns the preferences' own set, which must not be changed; get makes the modifiable copy.
	 */
	public static Set<String> getSet(Context context, String key, Set<String> defaultValue) {
		return preferences(context).getStringSet(key, defaultValue);
	}

	/**
	 * A copy, which the caller may change and put back; null when the key is absent and null was
	 * given as the default.
	 */
	public static Set<String> get(Context context, String key, Set<String> defaultValue) {
		Set<String> values = getSet(context, key, defaultValue);
		return (values != null) ? new HashSet<String>(values) : null;
	}

	public static void put(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).apply();
	}

	public static void put(Context context, String key, int value) {
		putInt(context, key, value);
	}

	public static void put(Context context, String key, boolean value) {
		putBoolean(context, key, value);
	}

	public static void put(Context context, String key, long value) {
		putLong(context, key, value);
	}

	/**
	 * A null set removes the key, as putStringSet defines.
	 */
	public static void put(Context context, String key, Set<String> value) {
		preferences(context).edit().putStringSet(key, value).apply();
	}
}
