package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Cloud Firestore (see FirebaseFirestore): one document. */
public class DocumentReference {
	private final FirebaseFirestore firestore;
	private final String path;

	DocumentReference(FirebaseFirestore firestore, String path) {
		this.firestore = firestore;
		this.path = path;
	}

	public String getId() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public CollectionReference collection(String collectionPath) {
		return new CollectionReference(firestore, path + "/" + collectionPath);
	}

	public Task<DocumentSnapshot> get() {
		return FirebaseFirestore.done(read());
	}

	/**
	 * The document becomes the given map of fields.
	 */
	public Task<Void> set(Object data) {
		return set(data, null);
	}

	/**
	 * With SetOptions.merge() the given fields are written and the others kept.
	 */
	@SuppressWarnings("unchecked")
	public Task<Void> set(Object data, SetOptions options) {
		// Only maps are accepted here; Firestore also takes objects, mapping their fields.
		Map<String, Object> fields = (Map<String, Object>) FirebaseFirestore.normalize(data);
		synchronized (firestore) {
			Map<String, Object> document = firestore.documents.get(path);
			// Merge replaces nested maps whole here; Firestore merges them field by field.
			if (options == null || document == null)
				firestore.documents.put(path, fields);
			else
				document.putAll(fields);
		}
		return FirebaseFirestore.done(null);
	}

	DocumentSnapshot read() {
		synchronized (firestore) {
			Map<String, Object> document = firestore.documents.get(path);
			return new DocumentSnapshot(getId(), document != null ? new HashMap<>(document) : null);
		}
	}
}
