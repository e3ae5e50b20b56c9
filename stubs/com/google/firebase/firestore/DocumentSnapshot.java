package com.google.firebase.firestore;

import java.util.Map;

/** Stand-in for Cloud Firestore (see FirebaseFirestore): a document as it was read. */
public class DocumentSnapshot {
	private final String id;
	private final Map<String, Object> data;

	DocumentSnapshot(String id, Map<String, Object> data) {
		this.id = id;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public boolean exists() {
		return data != null;
	}

	/**
	 * Null when the document does not exist.
	 */
	public Map<String, Object> getData() {
		return data;
	}
}
