package com.google.firebase.database;

/** Stand-in for the Firebase Realtime Database (see FirebaseDatabase): why a call failed. */
public class DatabaseError {
	private final String message;

	DatabaseError(String message) {
		this.message = message;
	}

	public DatabaseException toException() {
		return new DatabaseException(message);
	}
}
