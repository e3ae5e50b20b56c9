/*
 * Serves podcasts, directory rows, subscriptions and episodes from one SQLite database by URI.
 * Each call matches its URI with MATCHER. where() then turns any id in the URI into a condition
 * ahead of the caller's selection, and table() or queryTable() picks what to act on. Reads use
 * episodes_view and aggregate subqueries, while writes use the plain tables. Every write that
 * changed a row ends in notifyChange on the authority root, the URI every returned cursor watches.
 */
package com.doubleTwist.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The podcast store behind NGPodcastStore, on SQLite. An episode is unlistened until it was played
 * to its end (FurthestPlayPosition reaching Duration; "mark played" sets it past any end). Every
 * change notifies the authority's root URI, which every returned cursor watches.
 */
public class NGPodcastProvider extends ContentProvider {
	/**
	 * Codes returned by MATCHER; an unmatched URI gives UriMatcher.NO_MATCH, which table rejects
	 * with IllegalArgumentException.
	 */
	static final int PODCASTS = 1;
	static final int PODCAST_ID = 2;
	static final int PODCAST_EPISODES = 3;
	static final int DIRECTORY = 4;
	static final int SUBSCRIPTIONS = 5;
	static final int EPISODES = 6;
	static final int EPISODE_ID = 7;

	static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(NGPodcastStore.AUTHORITY, "podcasts", PODCASTS);
		// # matches digits only; where() reads the id from the last segment for PODCAST_ID, and
		// from segment 1 for PODCAST_EPISODES (podcasts/7/episodes gives 7).
		MATCHER.addURI(NGPodcastStore.AUTHORITY, "podcasts/#", PODCAST_ID);
		MATCHER.addURI(NGPodcastStore.AUTHORITY, "podcasts/#/episodes", PODCAST_EPISODES);
		MATCHER.addURI(NGPodcastStore.AUTHORITY, "directory", DIRECTORY);
		MATCHER.addURI(NGPodcastStore.AUTHORITY, "subscriptions", SUBSCRIPTIONS);
		MATCHER.addURI(NGPodcastStore.AUTHORITY, "episodes", EPISODES);
		MATCHER.addURI(NGPodcastStore.AUTHORITY, "episodes/#", EPISODE_ID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "podcasts.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE podcasts (_id INTEGER PRIMARY KEY, FeedUrl TEXT UNIQUE, FullTitle TEXT, Author TEXT, Description TEXT, ArtworkPath TEXT, SubscriptionCount INTEGER DEFAULT 0, Username TEXT, Password TEXT)");
			// The NOT NULL defaults matter for the UNIQUE triple: SQLite treats nulls as distinct
			// there, so a null column would let a repeated page row in twice.
			db.execSQL("CREATE TABLE directory (_id INTEGER PRIMARY KEY, SearchTerms TEXT NOT NULL DEFAULT '', CategoryId INTEGER NOT NULL DEFAULT -1, PodcastId INTEGER, UNIQUE (SearchTerms, CategoryId, PodcastId))");
			db.execSQL("CREATE TABLE episodes (_id INTEGER PRIMARY KEY, PodcastId INTEGER, Guid TEXT, FullTitle TEXT, Synopsis TEXT, Type TEXT, SourceUri TEXT, Size INTEGER DEFAULT 0, Duration INTEGER DEFAULT 0, PublicationDate INTEGER DEFAULT 0, Location TEXT, PartialLocation TEXT,"
					+ " LastPlayPosition INTEGER DEFAULT 0, FurthestPlayPosition INTEGER DEFAULT 0, IsNew INTEGER DEFAULT 0, UNIQUE (PodcastId, Guid))");
			// MAX(Duration, 1) keeps an episode of unknown Duration 0 unlistened until
			// FurthestPlayPosition reaches 1; with Duration 60000, a furthest position of 59000
			// gives 1 and 60000 gives 0. The inner join drops episodes that have no podcast row.
			db.execSQL("CREATE VIEW episodes_view AS SELECT e.*, e.FurthestPlayPosition < MAX(e.Duration, 1) AS Unlistened, p.FullTitle AS PodcastTitle, p.ArtworkPath AS ArtworkPath"
					+ " FROM episodes e JOIN podcasts p ON p._id=e.PodcastId");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Only podcasts, directory and episodes can be written; SUBSCRIPTIONS throws here, so that URI
	 * is read-only.
	 */
	private static String table(int match) {
		switch (match) {
			case PODCASTS:
			case PODCAST_ID:
				return "podcasts";
			case DIRECTORY:
				return "directory";
			case PODCAST_EPISODES:
			case EPISODES:
			case EPISODE_ID:
				return "episodes";
			default:
				throw new IllegalArgumentException("unknown uri");
		}
	}

	/**
	 * The table or subquery a URI reads.
	 */
	private static String queryTable(int match) {
		switch (match) {
			case PODCASTS:
				// The LEFT JOIN keeps podcasts that no directory page found, with null directory
				// columns, and repeats a podcast once per page that found it; DirectoryOrder is
				// the directory row id.
				return "(SELECT p.*, d.SearchTerms AS SearchTerms, d.CategoryId AS CategoryId, d._id AS DirectoryOrder FROM podcasts p LEFT JOIN directory d ON d.PodcastId=p._id)";
			case SUBSCRIPTIONS:
				// COUNT skips nulls, so a CASE with no ELSE counts only matching episodes, and a
				// podcast without episodes gets 0 from COUNT(e._id). E.g. three episodes, two of
				// them unlistened and one of those IsNew, give 3, 2 and 1.
				return "(SELECT p.*, COUNT(e._id) AS EpisodeCount, COUNT(CASE WHEN e.Unlistened THEN 1 END) AS UnlistenedCount,"
						+ " COUNT(CASE WHEN e.Unlistened AND e.IsNew THEN 1 END) AS NewCount"
						+ " FROM podcasts p LEFT JOIN episodes_view e ON e.PodcastId=p._id WHERE p.SubscriptionCount>0 GROUP BY p._id)";
			case PODCAST_EPISODES:
			case EPISODES:
			case EPISODE_ID:
				return "episodes_view";
			default:
				return table(match);
		}
	}

	/**
	 * The URI's own condition (row id or podcast id) ANDed with the caller's selection; args
	 * receives the values in that order.
	 */
	private static String where(Uri uri, int match, String selection, String[] selectionArgs, List<String> args) {
		// Stays null when neither the URI nor the caller restricts, so the call then covers every
		// row.
		String where = null;
		if (match == PODCAST_ID || match == EPISODE_ID) {
			where = "_id=?";
			// The id goes into args before the caller's values, so its ? is bound first, matching
			// its place first in the text.
			args.add(uri.getLastPathSegment());
		} else if (match == PODCAST_EPISODES) {
			where = "PodcastId=?";
			args.add(uri.getPathSegments().get(1));
		}
		if (selection != null) {
			where = (where == null) ? selection : where + " AND (" + selection + ")";
			if (selectionArgs != null)
				args.addAll(Arrays.asList(selectionArgs));
		}
		return where;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		ArrayList<String> args = new ArrayList<>();
		String where = where(uri, match, selection, selectionArgs, args);
		if (match == PODCASTS && sortOrder == null)
			sortOrder = "DirectoryOrder";
		Cursor c = helper.getReadableDatabase().query(queryTable(match), projection, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		// The root rather than this URI, so a change anywhere in the provider refreshes every open
		// cursor.
		c.setNotificationUri(getContext().getContentResolver(), NGPodcastStore.AUTHORITY_URI);
		return c;
	}

	/**
	 * A podcast whose FeedUrl is known already is updated with the values instead; a directory row
	 * or an episode (by its Guid) that is there already is not added again (null).
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		values = new ContentValues(values);
		long id = -1;
		// A known FeedUrl updates that row and keeps its id, so the insert below is skipped and
		// the existing row's URI comes back.
		if (match == PODCASTS && values.containsKey("FeedUrl")) {
			Cursor c = db.query("podcasts", new String[] { "_id" }, "FeedUrl=?", new String[] { values.getAsString("FeedUrl") }, null, null, null);
			if (c.moveToFirst())
				id = c.getLong(0);
			c.close();
			if (id != -1)
				db.update("podcasts", values, "_id=?", new String[] { String.valueOf(id) });
		} else if (match == PODCAST_EPISODES) {
			// The URI's podcast id overrides any PodcastId in the values.
			values.put("PodcastId", Long.parseLong(uri.getPathSegments().get(1)));
		} else if (match != DIRECTORY) {
			// Reached by a PODCASTS insert without FeedUrl and by every other URI except
			// DIRECTORY.
			throw new IllegalArgumentException("insert into " + uri);
		}
		if (id == -1)
			id = db.insertWithOnConflict(table(match), null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (id == -1)
			return null;
		notifyChange();
		// Episodes come back as episodes/<id>, the URI openFile serves.
		return ContentUris.withAppendedId(match == PODCAST_EPISODES ? NGPodcastStore.Episodes.getContentUri() : uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		ArrayList<String> args = new ArrayList<>();
		String where = where(uri, match, selection, selectionArgs, args);
		// Writes go to the plain table, so view columns such as Unlistened cannot appear in the
		// selection.
		int count = helper.getWritableDatabase().update(table(match), values, where, args.toArray(new String[args.size()]));
		if (count > 0)
			notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		ArrayList<String> args = new ArrayList<>();
		String where = where(uri, match, selection, selectionArgs, args);
		int count = helper.getWritableDatabase().delete(table(match), where, args.toArray(new String[args.size()]));
		if (count > 0)
			notifyChange();
		return count;
	}

	/**
	 * An episode's downloaded file, for a player of another app (video episodes).
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only an EPISODE_ID URI whose row exists and has a Location yields a file; other URIs,
		// unknown ids and episodes not downloaded end in FileNotFoundException.
		Cursor c = query(uri, new String[] { "Location" }, null, null, null);
		String location = (MATCHER.match(uri) == EPISODE_ID && c.moveToFirst()) ? c.getString(0) : null;
		c.close();
		if (location == null)
			throw new FileNotFoundException(uri + " is not downloaded");
		return ParcelFileDescriptor.open(new File(location), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(NGPodcastStore.AUTHORITY_URI, null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
