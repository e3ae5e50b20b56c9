package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database, whose servers cannot be reached here: one tree of
 * values in memory, shared by every reference of the process. Values are kept as the database
 * keeps them (maps ordered by key, whole numbers as Long, decimals as Double); callbacks come on
 * the main thread after the call returns, as the SDK's do.
 */
public class FirebaseDatabase {
	private static final FirebaseDatabase instance = new FirebaseDatabase();
	final Map<String, Object> root = new TreeMap<>();

	public static FirebaseDatabase getInstance() {
		return instance;
	}

	public DatabaseReference getReference(String path) {
		return new DatabaseReference(this, new ArrayList<String>()).child(path);
	}

	/**
	 * A copy in the database's own types; a null value in a map is left out.
	 */
	static Object normalize(Object value) {
		if (value instanceof Integer || value instanceof Short || value instanceof Byte)
			return ((Number) value).longValue();
		if (value instanceof Float)
			return ((Float) value).doubleValue();
		if (value instanceof Map) {
			Map<String, Object> map = new TreeMap<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (entry.getValue() != null)
					map.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
			}
			return map.isEmpty() ? null : map;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object item : (List<?>) value)
				list.add(normalize(item));
			return list;
		}
		if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long || value instanceof Double)
			return value;
		throw new DatabaseException("Cannot store a value of " + value.getClass().getName());
	}
}
