/*
 * Answers licensing questions from stored product sets. Store purchases are saved as SKUs under
 * "PurchasedSkus" in Prefs, and products restored for an account under "RestoredProducts".
 * isPremium, isSubscribed and canShowUpsell read only the purchased set, while hasProduct reads
 * both sets. acknowledgePurchase reports a purchase to the web service found through getApiUrl,
 * and isLoggedIn asks Firebase Auth for a signed-in user.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.doubleTwist.cloudPlayer.App;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The purchases the store confirmed, kept as the set of their SKUs, and the products the web
 * service restored for an account.
 */
public class AppUtils {
	/**
	 * The store's key for checking purchase signatures. It is not part of the sources, so no
	 * purchase verifies.
	 */
	public static String publicKey = null;

	/**
	 * An empty set when nothing has been saved. savePurchase and addProduct copy it before adding,
	 * instead of changing the returned set.
	 */
	private static Set<String> getSkus(Context context) {
		return Prefs.getSet(context, "PurchasedSkus", new HashSet<String>());
	}

	/**
	 * Any purchased SKU counts. For example, a set holding only "twistpass_monthly" gives true;
	 * restored products never do.
	 */
	public static boolean isPremium(Context context) {
		return !getSkus(context).isEmpty();
	}

	/**
	 * The free edition (not the full version).
	 */
	public static boolean isFree(Context context) {
		// Depends only on App.isFullVersion; the context is ignored.
		return !App.isFullVersion;
	}

	public static boolean isSubscribed(Context context) {
		return getSkus(context).contains("twistpass_monthly");
	}

	/**
	 * True exactly when isPremium is false.
	 */
	public static boolean canShowUpsell(Context context) {
		return !isPremium(context);
	}

	public static boolean isBillingSkipped(Context context) {
		return Prefs.getBoolean(context, "BillingSkipped", false);
	}

	/**
	 * Adds one SKU to the saved ones; buying the same SKU again leaves the set unchanged.
	 */
	public static void savePurchase(Context context, Purchase purchase) {
		Set<String> skus = new HashSet<>(getSkus(context));
		skus.add(purchase.getSku());
		Prefs.put(context, "PurchasedSkus", skus);
	}

	/**
	 * Replaces the saved set with this list, so a SKU missing from the list is dropped. An empty
	 * list clears it, and isPremium becomes false.
	 */
	public static void savePurchases(Context context, List<Purchase> purchases) {
		Set<String> skus = new HashSet<>();
		for (Purchase purchase : purchases)
			skus.add(purchase.getSku());
		Prefs.put(context, "PurchasedSkus", skus);
	}

	/**
	 * Reports the purchase to the web service, which keeps it for the account; the callback logs a
	 * failed report.
	 */
	public static void acknowledgePurchase(Context context, Purchase purchase) {
		try {
			// The body is {"data": original purchase JSON, "signature": store signature}; a
			// JSONException here is caught below.
			JSONObject body = new JSONObject().put("data", purchase.getOriginalJson()).put("signature", purchase.getSignature());
			new WebserviceHelper(context, getApiUrl()).postAsync("purchases/inapp", null, "application/json", body.toString(), new WebserviceHelper.Callback() {
				/**
				 * Only logs. A null result, an unsuccessful result, a nonzero response.status.code or unparsable
				 * JSON each log under "PremiumUtils"; success does nothing.
				 */
				@Override
				public void onResponse(WebserviceHelper.Response result) {
					if (result == null)
						Log.e("PremiumUtils", "inapp purchase returned no result");
					else if (!result.isSuccess())
						Log.e("PremiumUtils", "inapp purchase returned error: " + result.statusCode);
					else {
						try {
							JSONObject response = new JSONObject(result.getText());
							// The reply must have the shape {"response":{"status":{"code":n}}},
							// where 0 means accepted; a missing key throws and is logged as a JSON
							// error.
							JSONObject status = (JSONObject) ((JSONObject)response.get("response")).get("status");
							int code = status.getInt("code");
							if (code != 0) {
								Log.e("PremiumUtils", "inapp purchase response error, status code: " + code);
							}
						} catch (Exception e) {
							Log.e("PremiumUtils", "inapp purchase json error", e);
						}
					}
				}
			});
		} catch (Exception e) {
			Log.e("AppUtils", "purchase report error", e);
		}
	}

	/**
	 * The web service's base URL; the system property webservice.url points it elsewhere (a
	 * server on this machine).
	 */
	public static String getApiUrl() {
		// The default base is returned whenever the property is unset.
		return System.getProperty("webservice.url", "https://api.example/api/v1/");
	}

	/**
	 * Bought in the store or restored from the web service. Restored products are kept apart:
	 * they unlock nothing that needs a purchase the store signed.
	 */
	public static boolean hasProduct(Context context, String sku) {
		return getSkus(context).contains(sku) || Prefs.getSet(context, "RestoredProducts", new HashSet<String>()).contains(sku);
	}

	/**
	 * Writes only the restored set, so isPremium and isSubscribed are unaffected.
	 */
	public static void addProduct(Context context, String sku) {
		Set<String> skus = new HashSet<>(Prefs.getSet(context, "RestoredProducts", new HashSet<String>()));
		skus.add(sku);
		Prefs.put(context, "RestoredProducts", skus);
	}

	public static boolean isLoggedIn(Context context) {
		// The context is ignored.
		return FirebaseAuth.getInstance().getCurrentUser() != null;
	}
}
