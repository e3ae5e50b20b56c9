package com.firebase.ui.auth;

import android.content.Intent;

/**
 * Stand-in for FirebaseUI Auth (see AuthUI): the answer of a sign-in screen, read from its result
 * intent ("email", or "error" when sign-in failed).
 */
public class IdpResponse {
	private final String email;
	private final Exception error;

	private IdpResponse(String email, Exception error) {
		this.email = email;
		this.error = error;
	}

	/**
	 * Reads plain string extras, where FirebaseUI reads a parcelled response.
	 */
	public static IdpResponse fromResultIntent(Intent data) {
		if (data == null)
			return null;
		String error = data.getStringExtra("error");
		return new IdpResponse(data.getStringExtra("email"), error != null ? new Exception(error) : null);
	}

	public String getEmail() {
		return email;
	}

	public Exception getError() {
		return error;
	}
}
