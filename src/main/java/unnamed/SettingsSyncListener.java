/*
 * Handles the read of one Firestore settings document and syncs it with local Prefs in a single
 * direction, using AllPlayAvailability.settingTypes to map each key to its value type. Both
 * directions run only after a successful read, and a failed read is only logged. Values whose type
 * matches none of the branches are skipped. The upload is sent only when at least one local value
 * was found, and its failure is only logged.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * When doc.exists() is true, the document's values overwrite local preferences. Otherwise the local
 * preferences listed in AllPlayAvailability.settingTypes are uploaded.
 */
final class SettingsSyncListener implements OnCompleteListener<DocumentSnapshot> {

	final Context context;
	final DocumentReference store;

	SettingsSyncListener(Context context, DocumentReference store) {
		this.context = context;
		this.store = store;
	}

	@Override
	public void onComplete(Task<DocumentSnapshot> task) {
		if(task.isSuccessful()) {
			// The sync flag is set as soon as the read succeeds, before either direction runs, so
			// a failed upload is not retried later.
			Prefs.put(context, "FirebaseSettingsSync", true);
			DocumentSnapshot doc = task.getResult();
			if(doc.exists()) {
				Map<String, Object> data = doc.getData();
				Class<?> type;
				boolean val = false;
				for(String key : data.keySet()) {
					// A key not listed in settingTypes, such as one from another app version, is
					// skipped.
					type = AllPlayAvailability.settingTypes.get(key);
					if(type == null) continue;
					if(type.equals(String.class)) {
						Prefs.put(context, key, (String)data.get(key));
					} else if(type.equals(String[].class)) {
						Set<String> vals = new HashSet<String>();
						// Firestore returns arrays as lists, so each is copied into a set for
						// Prefs and any duplicates collapse.
						vals.addAll((List<String>)data.get(key));
						Prefs.put(context, key, vals);
					} else if(type.equals(Integer.class)) {
						// Firestore returns whole numbers as Long, so both boxed types are
						// accepted and narrowed to int; for example, 42L is stored as 42.
						Object o = data.get(key);
						if(o instanceof Integer) Prefs.put(context, key, ((Integer)o).intValue());
						else if(o instanceof Long) Prefs.put(context, key, ((Long)o).intValue());
					} else if(type.equals(Boolean.class)) {
						val = (Boolean)data.get(key);
						Prefs.put(context, key, val);
					} else if(type.equals(Long.class)) {
						Prefs.put(context, key, ((Long)data.get(key)).longValue());
					}
				}
			} else {
				Map<String, Object> data = new HashMap<String, Object>();
				Class<?> type;
				Set<String> vals = null;
				boolean val;
				for(String key : AllPlayAvailability.settingTypes.keySet()) {
					// Only keys already present locally are uploaded, so unset settings are not
					// written with their defaults.
					if(Prefs.contains(context, key)) {
						type = AllPlayAvailability.settingTypes.get(key);
						if(type.equals(String.class)) {
							String sVal = Prefs.get(context, key, (String)null);
							if(sVal != null) data.put(key, sVal);
						} else if(type.equals(String[].class)) {
							vals = Prefs.getSet(context, key, null);
							// Sets are uploaded as lists, because Firestore has no set type.
							if(vals != null) data.put(key, Arrays.asList(vals.toArray()));
						} else if(type.equals(Integer.class)) {
							data.put(key, Prefs.get(context, key, 0));
						} else if(type.equals(Boolean.class)) {
							val = Prefs.get(context, key, false);
							// a disabled scrobble setting is not uploaded
							if(!"LastFmScrobble".equals(key) || val) data.put(key, val);
						} else if(type.equals(Long.class)) {
							data.put(key, Prefs.get(context, key, (long)0));
						}
					}
				}
				// A map that stays empty triggers no write at all.
				if(data.size() > 0) {
					store.set(data).addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							if(!task.isSuccessful()) {
								Log.e("SettingsUtils", "error saving settings", task.getException());
							}
						}
					});
				}
			}
		} else {
			Log.e("SettingsUtils", "error getting settings", task.getException());
		}
	}

}
