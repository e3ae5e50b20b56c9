package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes values of the app's default shared preferences.
 */
public class PrefsHelper {
	public static String get(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	/**
	 * Returns a copy, which the caller may change and put back; null when the key is absent and
	 * null was given as the default.
	 */
	public static Set<String> get(Context context, String key, Set<String> defValue) {
		Set<String> values = prefs(context).getStringSet(key, defValue);
		return (values != null) ? new HashSet<String>(values) : null;
	}

	public static void put(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static void put(Context context, String key, Set<String> values) {
		prefs(context).edit().putStringSet(key, values).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
