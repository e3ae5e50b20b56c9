package unnamed;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Only logs when task.isSuccessful() is false; nothing is retried or reported back.
 */
final class SettingSaveListener implements OnCompleteListener<Void> {

	@Override
	public void onComplete(Task<Void> task) {
		if(!task.isSuccessful()) Log.e("SettingsUtils", "error saving setting", task.getException());
	}

}
