/*
 * Reads display and account settings through Prefs and the screen configuration, and keeps
 * settings in step with the signed-in Firebase user. saveAccount stores the address, records the
 * account under the user's Realtime Database entry and calls syncSettings. syncSettings registers
 * settingSaver and fetches the user's Firestore settings document for SettingsSyncListener. From
 * then on, settingSaver uploads each change of a key listed in settingTypes, but only while
 * FirebaseSettingsSync is true.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The user's display and account settings, and what the screen allows.
 */
public class AllPlayAvailability {

	/**
	 * The settings that follow the signed-in user, each with the type it is kept as (String[]: a
	 * set of strings).
	 */
	public static final Map<String, Class<?>> settingTypes = new HashMap<>();

	static {
		// Changes to keys not listed here are never uploaded by settingSaver.
		settingTypes.put("ThemeStyle", Integer.class);
		settingTypes.put("LockPortrait", Boolean.class);
		settingTypes.put("LoudnessNormalization", Boolean.class);
		settingTypes.put("LastFmScrobble", Boolean.class);
		settingTypes.put("UpsellDismissed", Long.class);
	}

	/**
	 * Once synced, a changed setting is saved to the signed-in user's settings document.
	 */
	private static final SharedPreferences.OnSharedPreferenceChangeListener settingSaver = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			// Read from getAll since the type differs per key; a removed key gives null and is not
			// uploaded.
			Object value = preferences.getAll().get(key);
			DocumentReference settingsRef = getSettingsRef();
			// settingsRef is null once nobody is signed in, although the listener stays
			// registered.
			if (settingsRef == null || value == null || !settingTypes.containsKey(key) || !preferences.getBoolean("FirebaseSettingsSync", false))
				return;
			Map<String, Object> data = new HashMap<>();
			// A string set becomes a list because Firestore has arrays, not sets; {a, b} is
			// written as [a, b] or [b, a].
			data.put(key, (value instanceof Set) ? new ArrayList<Object>((Set<?>) value) : value);
			// merge writes only this field, leaving the document's other settings as they are.
			settingsRef.set(data, SetOptions.merge()).addOnCompleteListener(new SettingSaveListener());
		}
	};

	/**
	 * The style of the theme the user chose, or null for the app's own.
	 */
	public static Integer getThemeStyle(Context context) {
		// 0 doubles as the unset value.
		int style = Prefs.getInt(context, "ThemeStyle", 0);
		return style != 0 ? style : null;
	}

	/**
	 * True once the settings were synced with a signed-in user.
	 */
	public static boolean isSyncEnabled(Context context) {
		return Prefs.getBoolean(context, "FirebaseSettingsSync", false);
	}

	public static void setLoudnessNormalization(Context context, boolean enabled) {
		Prefs.putBoolean(context, "LoudnessNormalization", enabled);
	}

	public static boolean isTablet(Context context) {
		// Uses the shortest side, 600dp, so the answer is the same in both orientations.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * True when the user locked the screen to portrait.
	 */
	public static boolean isPortraitLocked(Context context) {
		return Prefs.getBoolean(context, "LockPortrait", false);
	}

	/**
	 * Keeps the signed-in address; with a signed-in user, the account goes into the user's
	 * accounts list and the settings are synced.
	 */
	public static void saveAccount(Context context, String email) {
		Prefs.put(context, "Account", email);
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user == null)
			return;
		// The entry goes under users/<uid>/accounts; AccountSyncListener gets one read of that
		// list along with the new record.
		DatabaseReference accountsRef = FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).child("accounts");
		accountsRef.addListenerForSingleValueEvent(new AccountSyncListener(new AccountRecord(user.getUid(), email), false, accountsRef));
		syncSettings(context);
	}

	/**
	 * The first sync after sign-in takes the user's settings document when there is one, else
	 * uploads the local settings; from then on each changed setting is saved.
	 */
	public static void syncSettings(Context context) {
		DocumentReference settingsRef = getSettingsRef();
		if (settingsRef == null)
			return;
		// settingSaver is a static field, which keeps it alive while the preferences hold their
		// listeners only weakly.
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(settingSaver);
		// The application context keeps the pending read from holding on to an activity.
		settingsRef.get().addOnCompleteListener(new SettingsSyncListener(context.getApplicationContext(), settingsRef));
	}

	private static DocumentReference getSettingsRef() {
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		// One Firestore document per user, at settings/<uid>.
		return (user != null) ? FirebaseFirestore.getInstance().collection("settings").document(user.getUid()) : null;
	}

	public static boolean isDarkTheme(Context context) {
		TypedValue value = new TypedValue();
		// Dark only when isLightTheme resolves to false; a theme without the attribute counts as
		// light.
		return context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true) && value.data == 0;
	}

	/**
	 * Whether lists that also have a grid start as lists (the "show counts" setting).
	 */
	public static boolean getDefaultValue(Context context) {
		return false;
	}

	public static int getGridSpanCount(Context context) {
		// One column per 180dp, at least two: 411dp gives 2 and 800dp gives 4.
		return Math.max(2, context.getResources().getConfiguration().screenWidthDp / 180);
	}

	public static boolean isWideScreen(Context context) {
		Configuration configuration = context.getResources().getConfiguration();
		// Uses the current width, which changes with orientation, so a device can be wide in
		// landscape only.
		return configuration.screenWidthDp >= 720;
	}

	/**
	 * The linked cloud store that media ids of CLOUD_ACCOUNT items are found in; none is linked.
	 */
	public static CloudAccount getCloudAccount(Context context) {
		return null;
	}

	/**
	 * The resolvers of URI_RESOLVER and REMOTE_RESOLVER items; no such store is set up.
	 */
	public static UriResolver getUriResolver(Context context) {
		return null;
	}

	public static RemoteResolver getRemoteResolver(Context context) {
		return null;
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
