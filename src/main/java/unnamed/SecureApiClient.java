/*
 * Holds the client's pairing identity and the error type the session code throws.
 * SessionCredentials is made once with generate, saved as the string from toString and rebuilt
 * with parse. SessionClient sends its id and public key during pairing and signs nonces with sign.
 * ResponseException carries a receiver status, or -1 when SessionClient rejects a receiver's
 * proof, key or signature.
 */
package unnamed;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

/**
 * The client side of pairing with a receiver: the client's long-term identity and the error a
 * receiver's refusal raises.
 */
public class SecureApiClient {
	/**
	 * A client id with its long-term EC key pair (P-256); the receiver keeps the public key when
	 * it pairs and checks the client's signatures against it afterwards.
	 */
	public static class SessionCredentials {
		public final String id;
		private final KeyPair keyPair;

		private SessionCredentials(String id, KeyPair keyPair) {
			this.id = id;
			this.keyPair = keyPair;
		}

		/**
		 * The id is 8 random bytes written as 16 upper-case hex digits; a missing EC provider
		 * surfaces as IllegalStateException.
		 */
		public static SessionCredentials generate() {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
				generator.initialize(256);
				byte[] idBytes = new byte[8];
				new SecureRandom().nextBytes(idBytes);
				return new SessionCredentials(SessionClient.toHex(idBytes).toUpperCase(Locale.US), generator.generateKeyPair());
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Reads what toString wrote: the id, the private and the public key, separated by ':'.
		 */
		public static SessionCredentials parse(String formatted) {
			// Base64 never contains ':', so the split is unambiguous while the id has none; fewer
			// than three parts throws ArrayIndexOutOfBoundsException and bad key data
			// IllegalArgumentException.
			String[] parts = formatted.split(":");
			try {
				KeyFactory factory = KeyFactory.getInstance("EC");
				return new SessionCredentials(parts[0], new KeyPair(
						factory.generatePublic(new X509EncodedKeySpec(Base64.decode(parts[2], Base64.NO_WRAP))),
						factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(parts[1], Base64.NO_WRAP)))));
			} catch (GeneralSecurityException e) {
				throw new IllegalArgumentException(e);
			}
		}

		public byte[] getPublicKey() {
			return keyPair.getPublic().getEncoded();
		}

		/**
		 * A new Signature per call, so concurrent calls share no state; the result is a
		 * DER-encoded ECDSA signature over the SHA-256 of data.
		 */
		public byte[] sign(byte[] data) throws GeneralSecurityException {
			Signature signature = Signature.getInstance("SHA256withECDSA");
			signature.initSign(keyPair.getPrivate());
			signature.update(data);
			return signature.sign();
		}

		@Override
		public String toString() {
			// The string includes the PKCS#8 private key, so whoever holds it can act as this
			// client.
			return id + ":" + Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP)
					+ ":" + Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
		}
	}

	/**
	 * A receiver refused a request (its status code) or failed to prove it is the paired device.
	 */
	public static class ResponseException extends RuntimeException {
		public final int status;

		public ResponseException(int status, String message) {
			super(message + " (" + status + ")");
			this.status = status;
		}
	}
}
