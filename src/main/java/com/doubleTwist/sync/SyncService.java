package com.doubleTwist.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Cloud sync of settings and purchases for the signed-in account. So far a start is only logged
 * and ends; the syncing itself belongs with sign-in.
 */
public class SyncService extends Service {

	public static void start(Context context) {
		context.startService(new Intent(context, SyncService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("SyncService", "sync requested");
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
