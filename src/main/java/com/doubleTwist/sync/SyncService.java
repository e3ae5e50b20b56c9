/*
 * Runs one settings sync per start and then stops at once; the sync's reads and writes complete in
 * callbacks after the service is gone.
 */
package com.doubleTwist.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import unnamed.AllPlayAvailability;

/**
 * Cloud sync of the settings for the signed-in account (AllPlayAvailability.syncSettings); with
 * nobody signed in a start only ends.
 */
public class SyncService extends Service {

	public static void start(Context context) {
		context.startService(new Intent(context, SyncService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("SyncService", "sync requested");
		AllPlayAvailability.syncSettings(this);
		// stopSelf(startId) keeps the service running if a newer start has arrived, and
		// START_NOT_STICKY means it is not restarted after being killed.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
