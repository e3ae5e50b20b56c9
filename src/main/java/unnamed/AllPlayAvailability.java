package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.TypedValue;

/**
 * The user's display and account settings, and what the screen allows.
 */
public class AllPlayAvailability {

	/**
	 * The style of the theme the user chose, or null for the app's own.
	 */
	public static Integer getPlayServicesError(Context context) {
		int style = Prefs.getInt(context, "ThemeStyle", 0);
		return style != 0 ? style : null;
	}

	public static boolean isSyncEnabled(Context context) {
		return Prefs.getBoolean(context, "SyncEnabled", false);
	}

	public static void setLoudnessNormalization(Context context, boolean enabled) {
		Prefs.putBoolean(context, "LoudnessNormalization", enabled);
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * True when the user locked the screen to portrait.
	 */
	public static boolean isLandscapePreferred(Context context) {
		return Prefs.getBoolean(context, "LockPortrait", false);
	}

	public static void saveAccount(Context context, String email) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Account", email).apply();
	}

	public static boolean isDarkTheme(Context context) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true) && value.data == 0;
	}

	/**
	 * Whether lists that also have a grid start as lists (the "show counts" setting).
	 */
	public static boolean getDefaultValue(Context context) {
		return false;
	}

	public static int getGridSpanCount(Context context) {
		return Math.max(2, context.getResources().getConfiguration().screenWidthDp / 180);
	}

	public static boolean isWideScreen(Context context) {
		Configuration configuration = context.getResources().getConfiguration();
		return configuration.screenWidthDp >= 720;
	}

	/**
	 * True while AllPlay speakers are in use; they play only files on the device.
	 */
	public static boolean isAvailable(Context context) {
		return Prefs.getBoolean(context, "AllPlayEnabled", false);
	}

	/**
	 * True when the lists show only the music on the device.
	 */
	public static boolean isLocalOnlyMode(Context context) {
		return Prefs.getBoolean(context, "LocalOnly", false);
	}

	/**
	 * True when artist names keep the theme's text colours instead of their artwork's.
	 */
	public static boolean isColoredTextDisabled(Context context) {
		return Prefs.getBoolean(context, "ColoredTextDisabled", false);
	}
}
