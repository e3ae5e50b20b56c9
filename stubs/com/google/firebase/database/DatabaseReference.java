package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database (see FirebaseDatabase): one place of the tree. A
 * write is in the tree when the call returns; its completion listener and the listeners of
 * reads are called on the main thread.
 */
public class DatabaseReference {
	private static long lastPushTime = 0;
	private static int pushCount = 0;
	private final FirebaseDatabase database;
	private final List<String> path;

	DatabaseReference(FirebaseDatabase database, List<String> path) {
		this.database = database;
		this.path = path;
	}

	public interface CompletionListener {
		void onComplete(DatabaseError error, DatabaseReference ref);
	}

	/**
	 * Keys are not checked here; the SDK throws DatabaseException for a path with '.', '#', '$',
	 * '[' or ']'.
	 */
	public DatabaseReference child(String pathString) {
		List<String> childPath = new ArrayList<>(path);
		for (String key : pathString.split("/")) {
			if (!key.isEmpty())
				childPath.add(key);
		}
		return new DatabaseReference(database, childPath);
	}

	/**
	 * A new child whose key sorts after the keys pushed before it.
	 */
	public DatabaseReference push() {
		// Keys are a dash, 13-digit milliseconds and a 6-digit counter, unlike the SDK's
		// 20-character push IDs.
		synchronized (DatabaseReference.class) {
			long now = System.currentTimeMillis();
			pushCount = (now == lastPushTime) ? pushCount + 1 : 0;
			lastPushTime = now;
			return child(String.format("-%013d%06d", now, pushCount));
		}
	}

	public String getKey() {
		return path.isEmpty() ? null : path.get(path.size() - 1);
	}

	public void setValue(Object value, CompletionListener listener) {
		write(FirebaseDatabase.normalize(value));
		// Completion always reports success; the SDK reports a DatabaseError when the server
		// refuses the write.
		complete(listener);
	}

	public void removeValue(CompletionListener listener) {
		write(null);
		complete(listener);
	}

	public void addListenerForSingleValueEvent(final ValueEventListener listener) {
		final DataSnapshot snapshot;
		synchronized (database) {
			Object node = database.root;
			for (int i = 0; i < path.size() && node != null; i++)
				node = (node instanceof Map) ? ((Map<?, ?>) node).get(path.get(i)) : null;
			snapshot = new DataSnapshot(getKey(), FirebaseDatabase.normalize(node));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onDataChange(snapshot);
			}
		});
	}

	/**
	 * Null removes the value, and then the parents left without children.
	 */
	@SuppressWarnings("unchecked")
	private void write(Object value) {
		synchronized (database) {
			List<Map<String, Object>> nodes = new ArrayList<>(Arrays.asList(database.root));
			for (int i = 0; i < path.size() - 1; i++) {
				Object next = nodes.get(i).get(path.get(i));
				if (!(next instanceof Map))
					nodes.get(i).put(path.get(i), next = new TreeMap<String, Object>());
				nodes.add((Map<String, Object>) next);
			}
			if (value != null) {
				nodes.get(path.size() - 1).put(getKey(), value);
				return;
			}
			nodes.get(path.size() - 1).remove(getKey());
			for (int i = path.size() - 1; i > 0 && nodes.get(i).isEmpty(); i--)
				nodes.get(i - 1).remove(path.get(i - 1));
		}
	}

	private void complete(final CompletionListener listener) {
		if (listener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(null, DatabaseReference.this);
			}
		});
	}
}
