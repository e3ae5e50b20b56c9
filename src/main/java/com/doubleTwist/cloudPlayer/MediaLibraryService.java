/*
 * Brings the media library in step with the files under the music folder, each scan on its own
 * thread. scan first loads the known media rows by path, with id and modification time, and the
 * known folder rows by path. The recursive scanFolder walk then inserts new folders, updates
 * changed files, inserts new ones and records every path it meets. scan finally deletes the media
 * and folder rows whose paths were not met. A running flag keeps a second start from beginning
 * another scan while one is in progress.
 */
package com.doubleTwist.cloudPlayer;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.doubleTwist.providers.NGMediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import unnamed.Prefs;

/**
 * Brings the library in step with the audio and video files under the music folder: new and
 * changed files are read with MediaMetadataRetriever (the file name stands in for a missing
 * title), removed ones leave the library, and every folder below the music folder becomes a
 * Folder row.
 */
public class MediaLibraryService extends Service {
	private static final String TAG = "MediaLibraryService";
	/**
	 * Extensions are compared after extension() lowercases them, so "Song.MP3" counts as audio.
	 */
	private static final String[] AUDIO = { "mp3", "m4a", "aac", "flac", "ogg", "opus", "wav" };
	private static final String[] VIDEO = { "mp4", "m4v", "mkv", "webm", "3gp" };

	/**
	 * Set before the scan thread starts and cleared when it ends, even after an error.
	 */
	private static volatile boolean running = false;

	/**
	 * True while a scan runs, so an empty list says that the library is being updated.
	 */
	public static boolean isScanning() {
		return running;
	}

	public static void start(Context context) {
		context.startService(new Intent(context, MediaLibraryService.class));
	}

	/**
	 * The folder saved under "MusicFolder", else the Music folder of the external storage.
	 */
	public static File getMusicFolder(Context context) {
		String path = Prefs.get(context, "MusicFolder", (String) null);
		// A saved path is used as it stands, without checking that it exists.
		return path != null ? new File(path) : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
	}

	/**
	 * Makes the folder the music folder and scans it.
	 */
	public static void setMusicFolder(Context context, String path) {
		Prefs.put(context, "MusicFolder", path);
		start(context);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// While a scan runs, another start does nothing, so a folder change made during a scan is
		// not scanned until the next start.
		if (!running) {
			running = true;
			new Thread("MediaLibraryService") {
				@Override
				public void run() {
					try {
						scan();
					} catch (Exception e) {
						Log.e(TAG, "scan error", e);
					} finally {
						running = false;
						// stopSelf(startId) stops the service only when no later start arrived
						// since; START_NOT_STICKY keeps the system from restarting it after it is
						// killed.
						stopSelf(startId);
					}
				}
			}.start();
		}
		return START_NOT_STICKY;
	}

	private void scan() throws Exception {
		ContentResolver resolver = getContentResolver();
		// Maps a local path to its row id at [0] and its stored modification time at [1].
		HashMap<String, long[]> media = new HashMap<>();
		Cursor c = resolver.query(NGMediaStore.Media.CONTENT_URI, new String[] { "_id", "LocalPath", "DateModified" }, "LocalPath IS NOT NULL", null, null);
		try {
			while (c.moveToNext())
				media.put(c.getString(1), new long[] { c.getLong(0), c.getLong(2) });
		} finally {
			c.close();
		}
		HashMap<String, Long> folders = new HashMap<>();
		c = resolver.query(NGMediaStore.Folder.CONTENT_URI, new String[] { "_id", "Path" }, null, null, null);
		try {
			while (c.moveToNext())
				folders.put(c.getString(1), c.getLong(0));
		} finally {
			c.close();
		}
		// File and folder paths share one set of seen paths, since no path is both.
		HashSet<String> seen = new HashSet<>();
		// The music folder itself gets no Folder row; its direct children get a null parent.
		scanFolder(resolver, getMusicFolder(this), null, media, folders, seen);

		// whatever was not seen has left the music folder
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		for (String path : media.keySet()) {
			if (!seen.contains(path))
				operations.add(ContentProviderOperation.newDelete(NGMediaStore.Media.getContentUri(media.get(path)[0])).build());
		}
		for (String path : folders.keySet()) {
			if (!seen.contains(path))
				operations.add(ContentProviderOperation.newDelete(NGMediaStore.Folder.CONTENT_URI).withSelection("_id=?", new String[] { String.valueOf(folders.get(path)) }).build());
		}
		if (!operations.isEmpty())
			resolver.applyBatch(NGMediaStore.AUTHORITY, operations);
	}

	private void scanFolder(ContentResolver resolver, File dir, Long folderId, HashMap<String, long[]> media, HashMap<String, Long> folders, HashSet<String> seen) throws Exception {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		// Sorting by path makes inserts within a folder follow name order.
		Arrays.sort(files);
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		for (File file : files) {
			String path = file.getAbsolutePath();
			// Names starting with a dot are skipped, hidden folders together with everything
			// inside them.
			if (file.getName().startsWith("."))
				continue;
			if (file.isDirectory()) {
				Long id = folders.get(path);
				if (id == null) {
					ContentValues values = new ContentValues();
					values.put("Name", file.getName());
					values.put("Path", path);
					values.put("ParentId", folderId);
					// A new folder is inserted at once rather than batched, because its id is
					// needed as ParentId and FolderId for its children.
					id = ContentUris.parseId(resolver.insert(NGMediaStore.Folder.CONTENT_URI, values));
				}
				seen.add(path);
				scanFolder(resolver, file, id, media, folders, seen);
				continue;
			}
			NGMediaStore.MediaType type = typeOf(file.getName());
			if (type == null)
				continue;
			seen.add(path);
			long[] known = media.get(path);
			// An equal modification time means unchanged, so the file's metadata isn't read again.
			if (known != null && known[1] == file.lastModified())
				continue;
			ContentValues values = readMetadata(file);
			values.put("Type", type.getValue());
			values.put("FolderId", folderId);
			values.put("DateModified", file.lastModified());
			// A known path keeps its row and LocalPath; only a new file gets LocalPath, SourceType
			// and DateAdded.
			if (known != null) {
				operations.add(ContentProviderOperation.newUpdate(NGMediaStore.Media.getContentUri(known[0])).withValues(values).build());
			} else {
				values.put("LocalPath", path);
				values.put("SourceType", NGMediaStore.SourceType.LOCAL.getValue());
				values.put("DateAdded", System.currentTimeMillis());
				operations.add(ContentProviderOperation.newInsert(NGMediaStore.Media.CONTENT_URI).withValues(values).build());
			}
		}
		// Rows are written in one batch per folder, after its subfolders have been handled.
		if (!operations.isEmpty())
			resolver.applyBatch(NGMediaStore.AUTHORITY, operations);
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		// The text after the last dot, lowercased: "Song.MP3" gives "mp3"; a name with no dot
		// gives "".
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}

	private static NGMediaStore.MediaType typeOf(String name) {
		String extension = extension(name);
		if (Arrays.asList(AUDIO).contains(extension))
			return NGMediaStore.MediaType.MUSIC;
		if (Arrays.asList(VIDEO).contains(extension))
			return NGMediaStore.MediaType.VIDEO;
		return null;
	}

	/**
	 * Title, artist, album, genre, composer, track (disc * 1000 + track), year, duration and codec.
	 * Unknown artists and albums are stored as "<unknown>".
	 */
	static ContentValues readMetadata(File file) {
		// tags[i] holds the value for keys[i]; if the file can't be read, every tag stays null and
		// the defaults below apply.
		String[] tags = new String[9];
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE,
				MediaMetadataRetriever.METADATA_KEY_COMPOSER, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,
				MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER, MediaMetadataRetriever.METADATA_KEY_YEAR,
				MediaMetadataRetriever.METADATA_KEY_DURATION };
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getAbsolutePath());
			for (int i = 0; i < keys.length; i++)
				tags[i] = retriever.extractMetadata(keys[i]);
		} catch (RuntimeException e) {
			Log.w(TAG, "no metadata in " + file, e);
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				Log.w(TAG, "release error", e);
			}
		}
		String name = file.getName();
		ContentValues values = new ContentValues();
		// Files reach here only with a known extension, so a dot exists: "song.mp3" is 8
		// characters long, minus the 3-character extension and the dot, giving "song".
		values.put("Title", !TextUtils.isEmpty(tags[0]) ? tags[0] : name.substring(0, name.length() - extension(name).length() - 1));
		values.put("ArtistName", !TextUtils.isEmpty(tags[1]) ? tags[1] : "<unknown>");
		values.put("AlbumName", !TextUtils.isEmpty(tags[2]) ? tags[2] : "<unknown>");
		values.put("GenreName", TextUtils.isEmpty(tags[3]) ? null : tags[3]);
		values.put("ComposerName", TextUtils.isEmpty(tags[4]) ? null : tags[4]);
		Integer track = leadingNumber(tags[5]);
		Integer disc = leadingNumber(tags[6]);
		if (track != null)
			values.put("TrackNumber", (disc != null ? disc * 1000 : 0) + track);
		values.put("Year", leadingNumber(tags[7]));
		values.put("Duration", leadingNumber(tags[8]));
		String extension = extension(name);
		// m4a maps to AAC and ogg to VORBIS; every other extension is passed to fromName.
		NGMediaStore.AudioCodec codec = "m4a".equals(extension) ? NGMediaStore.AudioCodec.AAC
				: "ogg".equals(extension) ? NGMediaStore.AudioCodec.VORBIS : NGMediaStore.AudioCodec.fromName(extension);
		values.put("AudioCodec", codec.getValue());
		return values;
	}

	/**
	 * The number a tag starts with: "3/12" gives 3, "1999-05-01" gives 1999.
	 */
	private static Integer leadingNumber(String tag) {
		if (tag == null)
			return null;
		int end = 0;
		while (end < tag.length() && Character.isDigit(tag.charAt(end)))
			end++;
		// At most nine digits are kept, so the value always fits an int; "abc" has no leading
		// digit and gives null.
		return end == 0 ? null : Integer.valueOf(tag.substring(0, Math.min(end, 9)));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
