package com.google.firebase.firestore;

/** Stand-in for Cloud Firestore (see FirebaseFirestore): how set() treats the fields it is not given. */
public class SetOptions {
	private static final SetOptions MERGE = new SetOptions();

	private SetOptions() {
	}

	public static SetOptions merge() {
		return MERGE;
	}
}
