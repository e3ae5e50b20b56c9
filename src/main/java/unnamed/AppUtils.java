package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The purchases the store confirmed, kept as the set of their SKUs.
 */
public class AppUtils {
	/**
	 * The store's key for checking purchase signatures. It is not part of the sources, so no
	 * purchase verifies.
	 */
	public static String publicKey = null;

	private static Set<String> getSkus(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("PurchasedSkus", new HashSet<String>());
	}

	public static boolean isPremium(Context context) {
		return !getSkus(context).isEmpty();
	}

	public static boolean isSubscribed(Context context) {
		return getSkus(context).contains("twistpass_monthly");
	}

	public static boolean canShowUpsell(Context context) {
		return !isPremium(context);
	}

	public static boolean isBillingSkipped(Context context) {
		return Prefs.getBoolean(context, "BillingSkipped", false);
	}

	public static void savePurchase(Context context, Purchase purchase) {
		Set<String> skus = new HashSet<>(getSkus(context));
		skus.add(purchase.getSku());
		PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("PurchasedSkus", skus).apply();
	}

	public static void savePurchases(Context context, List<Purchase> purchases) {
		Set<String> skus = new HashSet<>();
		for (Purchase purchase : purchases)
			skus.add(purchase.getSku());
		PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("PurchasedSkus", skus).apply();
	}

	public static void acknowledgePurchase(Context context, Purchase purchase) {
		Log.i("AppUtils", "purchase to acknowledge: " + purchase.getSku());
	}
}
