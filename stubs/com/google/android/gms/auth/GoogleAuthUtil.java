package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil, whose token service cannot be reached here.
 * For a Google account (type com.google) on the device, the scope
 * "audience:server:client_id:<id>" gives an unsigned ID token (a JWT with "alg":"none") whose
 * payload names the account ("email") and the audience ("aud").
 */
public final class GoogleAuthUtil {
	private static final String AUDIENCE = "audience:server:client_id:";

	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		// Works on any thread here; Play services' getToken throws IllegalStateException on the
		// main thread.
		boolean known = false;
		for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
			known |= account.name.equals(accountName);
		if (!known)
			throw new GoogleAuthException("BadUsername");
		if (!scope.startsWith(AUDIENCE))
			throw new GoogleAuthException("UNREGISTERED_ON_API_CONSOLE");
		try {
			String payload = new JSONObject().put("email", accountName).put("aud", scope.substring(AUDIENCE.length())).toString();
			int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
			return Base64.encodeToString("{\"alg\":\"none\"}".getBytes("UTF-8"), flags) + "." + Base64.encodeToString(payload.getBytes("UTF-8"), flags) + ".";
		} catch (org.json.JSONException e) {
			throw new GoogleAuthException(e.toString());
		}
	}
}
