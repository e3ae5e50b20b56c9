package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Cloud Firestore (see FirebaseFirestore): the documents under one path. */
public class CollectionReference {
	private final FirebaseFirestore firestore;
	private final String path;

	CollectionReference(FirebaseFirestore firestore, String path) {
		this.firestore = firestore;
		this.path = path;
	}

	public DocumentReference document(String documentPath) {
		return new DocumentReference(firestore, path + "/" + documentPath);
	}

	/**
	 * Documents come in HashMap order here; Firestore returns them ordered by document ID.
	 */
	public Task<QuerySnapshot> get() {
		List<DocumentSnapshot> documents = new ArrayList<>();
		synchronized (firestore) {
			for (String documentPath : firestore.documents.keySet()) {
				if (documentPath.startsWith(path + "/") && documentPath.indexOf('/', path.length() + 1) < 0)
					documents.add(document(documentPath.substring(path.length() + 1)).read());
			}
		}
		return FirebaseFirestore.done(new QuerySnapshot(documents));
	}
}
