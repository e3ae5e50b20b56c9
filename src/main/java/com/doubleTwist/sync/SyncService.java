package com.doubleTwist.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps settings and purchases in step with the signed-in account. Nobody can be signed in
 * here, so a start has nothing to bring in step and ends at once.
 */
public class SyncService extends Service {

	public static void start(Context context) {
		context.startService(new Intent(context, SyncService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("SyncService", "no account to sync");
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
