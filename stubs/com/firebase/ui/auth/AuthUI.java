package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

/**
 * Stand-in for FirebaseUI Auth, the sign-in screens in front of Firebase Authentication. It builds
 * the sign-in request; no sign-in screen answers it, so nobody gets signed in unless a test or run
 * answers it with signIn.
 */
public class AuthUI {
	private static final AuthUI instance = new AuthUI();

	public static AuthUI getInstance() {
		return instance;
	}

	/**
	 * What the sign-in screen does when the user signs in with this address: the user becomes
	 * FirebaseAuth's current user, and the returned intent is the screen's answer (RESULT_OK).
	 */
	public static Intent signIn(String email) {
		FirebaseAuth.getInstance().signInAs(email);
		return new Intent().putExtra("email", email);
	}

	public SignInIntentBuilder createSignInIntentBuilder() {
		return new SignInIntentBuilder();
	}

	/** One way to sign in, by its provider id ("password", "phone", "google.com"). */
	public static class IdpConfig {
		private final String providerId;

		private IdpConfig(String providerId) {
			this.providerId = providerId;
		}

		public static class Builder {
			private final String providerId;

			public Builder(String providerId) {
				this.providerId = providerId;
			}

			public IdpConfig build() {
				return new IdpConfig(providerId);
			}
		}
	}

	public static class SignInIntentBuilder {
		private final Intent intent = new Intent("com.firebase.ui.auth.SIGN_IN");

		public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
			String[] ids = new String[providers.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = providers.get(i).providerId;
			intent.putExtra("providers", ids);
			return this;
		}

		public SignInIntentBuilder setLogo(int logo) {
			intent.putExtra("logo", logo);
			return this;
		}

		public SignInIntentBuilder setTosUrl(String tosUrl) {
			intent.putExtra("tosUrl", tosUrl);
			return this;
		}

		public SignInIntentBuilder setPrivacyPolicyUrl(String privacyPolicyUrl) {
			intent.putExtra("privacyPolicyUrl", privacyPolicyUrl);
			return this;
		}

		public SignInIntentBuilder setTheme(int theme) {
			intent.putExtra("theme", theme);
			return this;
		}

		/**
		 * This intent carries only an action and extras; FirebaseUI's build returns an intent that
		 * opens its own sign-in activity.
		 */
		public Intent build() {
			return intent;
		}
	}
}
