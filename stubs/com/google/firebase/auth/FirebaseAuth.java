package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Firebase Authentication, whose servers cannot be reached here: nobody is signed
 * in until a test or run signs in through the FirebaseUI stand-in (AuthUI.signIn), which calls
 * signInAs. The user id is the same for the same address each time.
 */
public class FirebaseAuth {
	private static final FirebaseAuth instance = new FirebaseAuth();
	/**
	 * Kept only for the process here; Firebase keeps sign-in across app restarts.
	 */
	private FirebaseUser currentUser = null;

	public static FirebaseAuth getInstance() {
		return instance;
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}

	public void signOut() {
		currentUser = null;
	}

	public FirebaseUser signInAs(String email) {
		String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
		return currentUser = new FirebaseUser(uid, email);
	}
}
