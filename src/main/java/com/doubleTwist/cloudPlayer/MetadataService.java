/*
 * Extracts embedded cover pictures for library tracks that have a local file but no artwork.
 * onStartCommand starts one background run unless one is already going, which it judges by the
 * shared static status. update first reads all candidate ids and paths. It then saves each track's
 * picture as <id>.img, stores the path, and publishes a fresh Status after every track. Every run
 * ends by setting the status to null and stopping the service.
 */
package com.doubleTwist.cloudPlayer;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.doubleTwist.providers.NGMediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Finds artwork for the library: the picture embedded in each local file without artwork is
 * saved under files/artwork and becomes its ArtworkLocalPath. While it works, getStatus() tells
 * how far it got, and every change is sent as the local broadcast
 * "com.doubleTwist.albumArtwork.status".
 */
public class MetadataService extends Service {
	private static final String TAG = "MetadataService";
	public static final String ACTION_STATUS = "com.doubleTwist.albumArtwork.status";

	public static class Status {
		public boolean isFinished = false;
		public int done = 0;
		public int total = 0;
	}

	/**
	 * Each published Status is replaced, never changed, so a reader always sees a consistent
	 * snapshot; volatile makes the new object visible to other threads.
	 */
	private static volatile Status status = null;

	/**
	 * The width of the screen, in pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Null while no update runs.
	 */
	public static Status getStatus() {
		return status;
	}

	public static void scheduleUpdate(Context context) {
		context.startService(new Intent(context, MetadataService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A start while a run is going does nothing; the running thread carries on.
		if (status == null) {
			status = new Status();
			new Thread(TAG) {
				@Override
				public void run() {
					try {
						update();
					} catch (Exception e) {
						Log.e(TAG, "update error", e);
					} finally {
						// Reset after every run, failed or not, so getStatus and the broadcast
						// report that nothing is running.
						setStatus(null);
						stopSelf(startId);
					}
				}
			}.start();
		}
		return START_NOT_STICKY;
	}

	private void setStatus(Status newStatus) {
		status = newStatus;
		// The broadcast carries no data; listeners read the state through getStatus.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_STATUS));
	}

	private void update() throws Exception {
		ArrayList<Long> ids = new ArrayList<>();
		ArrayList<String> paths = new ArrayList<>();
		Cursor c = getContentResolver().query(NGMediaStore.Media.CONTENT_URI, new String[] { "_id", "LocalPath" },
				"LocalPath IS NOT NULL AND ArtworkLocalPath IS NULL", null, null);
		// The cursor is read to the end and closed before the slow per-file work begins.
		try {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
				paths.add(c.getString(1));
			}
		} finally {
			c.close();
		}
		File dir = new File(getFilesDir(), "artwork");
		dir.mkdirs();
		Status progress = new Status();
		progress.total = ids.size();
		setStatus(progress);
		// With 3 tracks the statuses read 0/3, 1/3, 2/3, then 3/3 finished; with no tracks only
		// 0/0, unfinished, is sent before the final null.
		for (int i = 0; i < ids.size(); i++) {
			long id = ids.get(i);
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(paths.get(i));
				byte[] picture = retriever.getEmbeddedPicture();
				if (picture != null) {
					File file = new File(dir, id + ".img");
					FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(picture);
					} finally {
						out.close();
					}
					ContentValues values = new ContentValues();
					values.put("ArtworkLocalPath", file.getAbsolutePath());
					getContentResolver().update(NGMediaStore.Media.getContentUri(id), values, null, null);
				}
			} catch (RuntimeException e) {
				Log.w(TAG, "no artwork in " + paths.get(i), e);
			} finally {
				retriever.release();
			}
			Status next = new Status();
			next.total = progress.total;
			next.done = i + 1;
			// Every track counts as done, with or without a picture.
			next.isFinished = next.done == next.total;
			setStatus(next);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
