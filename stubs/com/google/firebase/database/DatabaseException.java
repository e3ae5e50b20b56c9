package com.google.firebase.database;

/** Stand-in for the Firebase Realtime Database (see FirebaseDatabase): a refused value or call. */
public class DatabaseException extends RuntimeException {
	public DatabaseException(String message) {
		super(message);
	}
}
