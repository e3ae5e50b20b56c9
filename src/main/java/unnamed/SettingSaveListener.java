package unnamed;

import android.util.Log;

/**
 * Only logs when task.b() is false; nothing is retried or reported back.
 */
final class SettingSaveListener implements ffr<Void> {

	@Override
	public void a(ffv<Void> task) {
		if(!task.b()) Log.e("SettingsUtils", "error saving setting", task.d());
	}

}
