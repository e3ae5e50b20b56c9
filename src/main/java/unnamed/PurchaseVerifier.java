/*
 * Checks a store purchase by verifying an RSA signature over the purchase JSON with the app's
 * public key.
 */
package unnamed;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's RSA signature of a purchase.
 */
public class PurchaseVerifier {
	/**
	 * The key is Base64 X.509 DER and the JSON is hashed as its exact UTF-8 bytes, so any change
	 * gives false; bad Base64 or key data throws instead.
	 */
	public static boolean verify(String base64Key, String json, String signature) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(key);
		verifier.update(json.getBytes("UTF-8"));
		return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
	}
}
