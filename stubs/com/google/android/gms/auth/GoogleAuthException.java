package com.google.android.gms.auth;

/** Stand-in for Google Play services (see GoogleAuthUtil): a token that cannot be had. */
public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
