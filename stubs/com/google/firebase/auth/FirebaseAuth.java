package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication, whose servers cannot be reached here: nobody is signed
 * in.
 */
public class FirebaseAuth {
	private static final FirebaseAuth instance = new FirebaseAuth();
	private FirebaseUser currentUser = null;

	public static FirebaseAuth getInstance() {
		return instance;
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}
}
