package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore, whose servers cannot be reached here: the documents live in
 * memory, shared by every reference of the process, keyed by their path ("users/u1/stations/s").
 * Fields are kept in Firestore's own types (whole numbers come back as Long, decimals as Double,
 * arrays as lists; a set is refused). Calls answer with a finished Task, whose listeners run on the
 * main thread.
 */
public class FirebaseFirestore {
	private static final FirebaseFirestore instance = new FirebaseFirestore();
	final Map<String, Map<String, Object>> documents = new HashMap<>();

	public static FirebaseFirestore getInstance() {
		return instance;
	}

	public CollectionReference collection(String collectionPath) {
		return new CollectionReference(this, collectionPath);
	}

	static <T> Task<T> done(T result) {
		TaskCompletionSource<T> source = new TaskCompletionSource<>();
		source.setResult(result);
		return source.getTask();
	}

	/**
	 * Dates, Timestamps, GeoPoints, Blobs, document references and plain objects are refused here,
	 * though Firestore stores them all.
	 */
	static Object normalize(Object value) {
		if (value instanceof Integer || value instanceof Short || value instanceof Byte)
			return ((Number) value).longValue();
		if (value instanceof Float)
			return ((Float) value).doubleValue();
		if (value instanceof Map) {
			Map<String, Object> map = new HashMap<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				map.put((String) entry.getKey(), normalize(entry.getValue()));
			return map;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object item : (List<?>) value)
				list.add(normalize(item));
			return list;
		}
		if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long || value instanceof Double)
			return value;
		throw new IllegalArgumentException("Could not serialize a value of " + value.getClass().getName());
	}
}
