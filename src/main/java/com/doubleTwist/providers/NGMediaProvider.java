package com.doubleTwist.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The media library behind NGMediaStore, on SQLite. Every change notifies the authority's root
 * URI, which every returned cursor watches, so open lists reload.
 */
public class NGMediaProvider extends ContentProvider {
	static final int MEDIA = 1;
	static final int MEDIA_ID = 2;
	static final int FOLDERS = 3;
	static final int COLLECTIONS = 4;
	static final int COLLECTION_ID = 5;
	static final int ENTRIES = 6;

	static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(NGMediaStore.AUTHORITY, "media", MEDIA);
		MATCHER.addURI(NGMediaStore.AUTHORITY, "media/#", MEDIA_ID);
		MATCHER.addURI(NGMediaStore.AUTHORITY, "folders", FOLDERS);
		MATCHER.addURI(NGMediaStore.AUTHORITY, "collections", COLLECTIONS);
		MATCHER.addURI(NGMediaStore.AUTHORITY, "collections/#", COLLECTION_ID);
		MATCHER.addURI(NGMediaStore.AUTHORITY, "collections/#/entries", ENTRIES);
	}

	/**
	 * Name column, its table and the media column holding its id. A name given on a media insert
	 * or update is stored once in its table and replaced by its id.
	 */
	private static final String[][] NAME_TABLES = {
		{ "ArtistName", "artists", "ArtistId" },
		{ "AlbumName", "albums", "AlbumId" },
		{ "GenreName", "genres", "GenreId" },
		{ "ComposerName", "composers", "ComposerId" },
	};

	private static final String MEDIA_COLUMNS = "Type, Title, ArtistId, AlbumId, GenreId, ComposerId, FolderId, TrackNumber, Year, Duration, AudioCodec, SourceType, LocalPath, DateAdded, DateModified, Pinned, UserRating, PlayCount, ArtworkLocalPath, ArtistName, AlbumName, GenreName, ComposerName, AlbumArtworkLocalPath";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "media.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String[] t : NAME_TABLES)
				db.execSQL("CREATE TABLE " + t[1] + " (_id INTEGER PRIMARY KEY, " + t[0] + " TEXT UNIQUE, ArtworkLocalPath TEXT)");
			db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, Type INTEGER, Title TEXT, ArtistId INTEGER, AlbumId INTEGER, GenreId INTEGER, ComposerId INTEGER, FolderId INTEGER, TrackNumber INTEGER, Year INTEGER, Duration INTEGER, AudioCodec INTEGER DEFAULT 0, SourceType INTEGER DEFAULT 0, LocalPath TEXT UNIQUE, DateAdded INTEGER, DateModified INTEGER, Pinned INTEGER DEFAULT 0, UserRating INTEGER DEFAULT 0, PlayCount INTEGER DEFAULT 0, ArtworkLocalPath TEXT)");
			db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY, Name TEXT, Path TEXT UNIQUE, ParentId INTEGER)");
			db.execSQL("CREATE TABLE collections (_id INTEGER PRIMARY KEY, Name TEXT, ArtworkLocalPath TEXT, Pinned INTEGER DEFAULT 0, DateModified INTEGER)");
			db.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY, CollectionId INTEGER, MediaId INTEGER, PlayOrder INTEGER)");
			db.execSQL("CREATE TRIGGER media_deleted AFTER DELETE ON media BEGIN DELETE FROM entries WHERE MediaId=old._id; END");
			db.execSQL("CREATE TRIGGER collection_deleted AFTER DELETE ON collections BEGIN DELETE FROM entries WHERE CollectionId=old._id; END");
			db.execSQL("CREATE VIEW media_view AS SELECT media.*, ArtistName, AlbumName, GenreName, ComposerName, albums.ArtworkLocalPath AS AlbumArtworkLocalPath FROM media"
					+ " LEFT JOIN artists ON artists._id=ArtistId LEFT JOIN albums ON albums._id=AlbumId LEFT JOIN genres ON genres._id=GenreId LEFT JOIN composers ON composers._id=ComposerId");
			db.execSQL("CREATE VIEW entries_view AS SELECT entries._id AS _id, CollectionId, MediaId, PlayOrder, " + MEDIA_COLUMNS + " FROM entries JOIN media_view ON media_view._id=MediaId");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper helper;
	private volatile boolean inBatch = false;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	private static String table(int match) {
		switch (match) {
			case MEDIA:
			case MEDIA_ID:
				return "media";
			case FOLDERS:
				return "folders";
			case COLLECTIONS:
			case COLLECTION_ID:
				return "collections";
			case ENTRIES:
				return "entries";
			default:
				throw new IllegalArgumentException("unknown uri");
		}
	}

	/**
	 * The URI's own condition (row id or collection id) ANDed with the caller's selection; args
	 * receives the values in that order.
	 */
	private static String where(Uri uri, int match, String selection, String[] selectionArgs, List<String> args) {
		String where = null;
		if (match == MEDIA_ID || match == COLLECTION_ID) {
			where = "_id=?";
			args.add(uri.getLastPathSegment());
		} else if (match == ENTRIES) {
			where = "CollectionId=?";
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
		String table = table(match);
		ArrayList<String> args = new ArrayList<>();
		String where = where(uri, match, selection, selectionArgs, args);
		if (match == MEDIA || match == MEDIA_ID || match == ENTRIES) {
			table += "_view";
			if ("1".equals(uri.getQueryParameter("localOnly")))
				where = (where == null) ? "LocalPath IS NOT NULL" : "(" + where + ") AND LocalPath IS NOT NULL";
		}
		Cursor c = helper.getReadableDatabase().query(table, projection, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), NGMediaStore.AUTHORITY_URI);
		return c;
	}

	private static void resolveNames(SQLiteDatabase db, ContentValues values) {
		for (String[] t : NAME_TABLES) {
			if (!values.containsKey(t[0]))
				continue;
			String name = values.getAsString(t[0]);
			values.remove(t[0]);
			Long id = null;
			if (name != null) {
				Cursor c = db.query(t[1], new String[] { "_id" }, t[0] + "=?", new String[] { name }, null, null, null);
				try {
					if (c.moveToFirst())
						id = c.getLong(0);
				} finally {
					c.close();
				}
				if (id == null) {
					ContentValues row = new ContentValues();
					row.put(t[0], name);
					id = db.insertOrThrow(t[1], null, row);
				}
			}
			values.put(t[2], id);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		if (match == MEDIA_ID || match == COLLECTION_ID)
			throw new IllegalArgumentException("insert into a row uri");
		SQLiteDatabase db = helper.getWritableDatabase();
		values = new ContentValues(values);
		if (match == MEDIA)
			resolveNames(db, values);
		else if (match == ENTRIES)
			values.put("CollectionId", Long.parseLong(uri.getPathSegments().get(1)));
		long id = db.insertOrThrow(table(match), null, values);
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		values = new ContentValues(values);
		if (match == MEDIA || match == MEDIA_ID)
			resolveNames(db, values);
		ArrayList<String> args = new ArrayList<>();
		String where = where(uri, match, selection, selectionArgs, args);
		int count = db.update(table(match), values, where, args.toArray(new String[args.size()]));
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
	 * One transaction, and one notification at the end instead of one per operation.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		inBatch = true;
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			inBatch = false;
			db.endTransaction();
			notifyChange();
		}
	}

	private void notifyChange() {
		if (!inBatch)
			getContext().getContentResolver().notifyChange(NGMediaStore.AUTHORITY_URI, null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
