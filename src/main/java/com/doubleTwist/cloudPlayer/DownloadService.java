/*
 * Keeps every episode download in one static list shared by the whole process, which callers reach
 * through download, cancel and findDownload. download lists a new Download and starts the service,
 * then Download.start queues it on the single worker thread. Download.run moves it from pending to
 * running, fetches the file and, once it completes, calls remove, which unlists it and stops the
 * service when the list is empty. State changes reach per-download ProgressListeners and global
 * DownloadListeners only through posts to the main-thread handler, so listener code never runs on
 * the worker.
 */
package com.doubleTwist.cloudPlayer;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.doubleTwist.podcast.PodcastUpdateService;
import com.doubleTwist.providers.NGPodcastStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads podcast episodes (domain 1) into the app's storage, one at a time on a worker thread.
 * A download is listed from its start until its file is complete or it is cancelled: pending while
 * it waits, running with its progress while it fetches (the file is the episode's PartialLocation
 * then, and its Location once complete). One that failed stays listed, neither pending nor
 * running, until it is started again; on HTTP 401 the podcast's credentials are asked for
 * (PodcastUpdateService.requestCredentials). Listeners are called on the main thread. The service
 * runs while downloads are listed.
 */
public class DownloadService extends Service {
	private static final String TAG = "DownloadService";

	public interface ProgressListener {
		void updateButtons();

		void updateProgress();
	}

	public interface DownloadListener {
		void onDownloadAdded(Download download);

		void onDownloadRemoved(Download download);
	}

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread runs every queued Download in the order queued, so at most one fetch is active at
	 * a time.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Guarded by synchronizing on the list itself in every static method that reads or changes it.
	 */
	private static final List<Download> downloads = new ArrayList<>();
	private static final List<DownloadListener> listeners = new ArrayList<>();

	public static class Download implements Runnable {
		private final Context context;
		private final int domain;
		private final long id;
		/**
		 * These flags are written on the worker and by callers on other threads, and read by the
		 * UI; volatile makes each write visible to the other threads.
		 */
		private volatile boolean pending = false;
		private volatile boolean running = false;
		private volatile boolean cancelled = false;
		private volatile float progress = 0;
		private final List<ProgressListener> progressListeners = new ArrayList<>();

		Download(Context context, int domain, long id) {
			this.context = context.getApplicationContext();
			this.domain = domain;
			this.id = id;
		}

		public int getDomain() {
			return domain;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * The part fetched, 0 to 1; 0 while the length is not known.
		 */
		public float getProgress() {
			return progress;
		}

		/**
		 * Queues the download (again, after it failed); nothing while it is pending or running.
		 */
		public void start() {
			// This guard keeps one Download from being queued twice; a second run would write the
			// same partial file.
			if (pending || running)
				return;
			pending = true;
			// Resets the progress so a restart after a failure doesn't show the old fraction until
			// new bytes arrive.
			progress = 0;
			changed(true);
			worker.execute(this);
		}

		public void addListener(ProgressListener listener) {
			progressListeners.add(listener);
		}

		public void removeListener(ProgressListener listener) {
			progressListeners.remove(listener);
		}

		/**
		 * Tells the listeners on the main thread: of a new state, or of new progress only.
		 */
		private void changed(final boolean state) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Iterating over a copy lets a listener remove itself from inside its callback
					// without breaking the loop.
					for (ProgressListener listener : new ArrayList<>(progressListeners)) {
						if (state)
							listener.updateButtons();
						listener.updateProgress();
					}
				}
			});
		}

		@Override
		public void run() {
			// A download cancelled while still queued reaches here already unlisted and only
			// returns.
			if (cancelled)
				return;
			// Setting running before clearing pending means a concurrent start() always sees one
			// of them true, so it can't queue the download again.
			running = true;
			pending = false;
			changed(true);
			boolean done = false;
			try {
				done = fetch();
			} catch (IOException e) {
				Log.w(TAG, "download of episode " + id + " failed", e);
			}
			// After a failure the download stays listed with both flags false, which is what lets
			// start() queue it again.
			running = false;
			changed(true);
			if (done)
				remove(this);
		}

		/**
		 * Fetches the episode's enclosure to its file; false when it did not complete.
		 */
		private boolean fetch() throws IOException {
			Uri episodeUri = NGPodcastStore.Episodes.getEpisodeUri(id);
			Cursor c = context.getContentResolver().query(episodeUri, new String[] { "SourceUri", "PodcastId" }, null, null, null);
			// No episode row means nothing to fetch; the download then counts as failed.
			if (!c.moveToFirst()) {
				c.close();
				return false;
			}
			String source = c.getString(0);
			long podcastId = c.getLong(1);
			c.close();
			c = context.getContentResolver().query(NGPodcastStore.Podcasts.getContentUri(podcastId), new String[] { "Username", "Password" }, null, null, null);
			// No podcast row gives null credentials, and the connection is made without them.
			String username = c.moveToFirst() ? c.getString(0) : null;
			String password = c.moveToFirst() ? c.getString(1) : null;
			c.close();

			// Uses the app's external podcast folder, or internal storage when that is
			// unavailable, with one subfolder per podcast id.
			File folder = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
			folder = new File(folder != null ? folder : context.getFilesDir(), String.valueOf(podcastId));
			folder.mkdirs();
			String name = Uri.parse(source).getLastPathSegment();
			// The file is named by episode id plus the source's extension. For example, id 42 with
			// source ".../ep.mp3" gives "42.mp3", and the partial file is "42.mp3.part". A last
			// segment that starts with its only dot, such as ".mp3", adds no extension because the
			// index must be above 0.
			name = id + ((name != null && name.lastIndexOf('.') > 0) ? name.substring(name.lastIndexOf('.')) : "");
			File partial = new File(folder, name + ".part");
			HttpURLConnection connection = PodcastUpdateService.connect(source, username, password);
			try {
				int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, source + ": HTTP " + status);
					if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
						PodcastUpdateService.requestCredentials(context, podcastId, id);
					return false;
				}
				// PartialLocation is recorded before any bytes are written, so the row points at
				// the file being filled.
				setLocation(null, partial);
				// getContentLength is -1 when the server sends no length; progress then stays 0,
				// as the method comment says.
				long length = connection.getContentLength();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(partial);
				try {
					byte[] buffer = new byte[8192];
					long total = 0;
					// Cancellation is checked before each read, so a cancel stops the copy within
					// one 8192-byte buffer. The loop also ends when read returns -1 at the end of
					// the stream.
					for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						total += n;
						if (length > 0) {
							// For example, 4096 bytes of a 16384-byte file gives 0.25.
							progress = (float) total / length;
							changed(false);
						}
					}
				} finally {
					in.close();
					out.close();
				}
			} finally {
				connection.disconnect();
			}
			File file = new File(folder, name);
			// When cancelled, or when the rename fails, the partial file is deleted and both
			// columns are cleared, so the row points at no file.
			if (cancelled || !partial.renameTo(file)) {
				partial.delete();
				setLocation(null, null);
				return false;
			}
			// Only now does Location name the complete file, and PartialLocation is cleared.
			setLocation(file, null);
			return true;
		}

		private void setLocation(File file, File partial) {
			ContentValues values = new ContentValues();
			values.put("Location", file != null ? file.getAbsolutePath() : null);
			values.put("PartialLocation", partial != null ? partial.getAbsolutePath() : null);
			context.getContentResolver().update(NGPodcastStore.Episodes.getEpisodeUri(id), values, null, null);
		}
	}

	/**
	 * Downloads the episode; userRequested: asked for by the user, which also starts again a
	 * download of it that failed.
	 */
	public static void download(Context context, long episodeId, boolean userRequested) {
		// Episode downloads always use domain 1, so cancel and findDownload must be called with
		// domain 1 to reach them.
		Download download = findDownload(1, episodeId);
		if (download == null) {
			download = new Download(context, 1, episodeId);
			synchronized (downloads) {
				downloads.add(download);
			}
			notifyListeners(download, true);
			// The service is started for each newly listed download; remove stops it when the list
			// becomes empty.
			context.startService(new Intent(context, DownloadService.class));
		} else if (!userRequested) {
			return;
		}
		download.start();
	}

	public static void cancel(int domain, long id) {
		Download download = findDownload(domain, id);
		if (download != null) {
			// The flag is set before unlisting: a queued run then returns at once, and a running
			// fetch stops at its next buffer, returns false and so doesn't remove it again.
			download.cancelled = true;
			remove(download);
		}
	}

	public static Download findDownload(int domain, long id) {
		synchronized (downloads) {
			for (Download download : downloads) {
				if (download.domain == domain && download.id == id)
					return download;
			}
		}
		return null;
	}

	private static void remove(Download download) {
		boolean last;
		synchronized (downloads) {
			downloads.remove(download);
			// Emptiness is read inside the lock, so the stop decision matches the list right after
			// this removal.
			last = downloads.isEmpty();
		}
		notifyListeners(download, false);
		// The service is stopped through the download's application context, which outlives any
		// activity.
		if (last)
			download.context.stopService(new Intent(download.context, DownloadService.class));
	}

	private static void notifyListeners(final Download download, final boolean added) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : new ArrayList<>(listeners)) {
					if (added)
						listener.onDownloadAdded(download);
					else
						listener.onDownloadRemoved(download);
				}
			}
		});
	}

	public static void addListener(DownloadListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
