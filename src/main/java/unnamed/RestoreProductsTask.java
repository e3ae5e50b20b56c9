/*
 * Fetches the products owned by an account from the web service on a new thread and records any
 * that are not yet held locally. restoreProducts captures a Handler so that callbacks run on the
 * calling thread. fetchProducts gets an id token, tries the request up to three times, then parses
 * the JSON array. Any exception it throws reaches the callback's onError.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.LinkedListMultimap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestoreProductsTask {

	public static interface RestoreCallback {
		void onError(Exception e);
		void onProducts(List<String> products);
	}

	public static void restoreProducts(final Context context, final String accountName, final RestoreCallback callback) {
		// The no-argument Handler binds to the calling thread's Looper, so the caller must have
		// one, and both callbacks are posted back there.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					fetchProducts(context, accountName, handler, callback);
				} catch(final Exception e) {
					Log.e("RestoreProductsTask", "doInBackground error", e);
					if(callback != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onError(e);
							}
						});
					}
				}
			}
		}).start();
	}

	private static void fetchProducts(final Context context, final String accountName, final Handler handler, final RestoreCallback callback) throws Exception {
		String idToken = WebserviceHelper.fetchAuthToken(context, accountName);
		if(idToken == null) throw new Exception("failed to get idToken for accountName=" + accountName);
		LinkedListMultimap<String, String> params = LinkedListMultimap.create();
		params.put("id_token", idToken);
		WebserviceHelper webservice = new WebserviceHelper(context, AppUtils.getApiUrl());
		Exception error = null;
		String json = null;
		// Up to three attempts are made. A success breaks out at once, while each failed attempt,
		// the last included, waits three seconds.
		for(int i = 0; i < 3; i++) {
			WebserviceHelper.Response result = null;
			try {
				result = webservice.getWithQuery("users/products", params);
				if(result == null) error = new Exception("null result");
			} catch(final Exception e) {
				error = e;
			}
			if(result != null) {
				String text = result.getText();
				if(result.isSuccess()) {
					json = text;
					error = null;
					break;
				}
				// A non-success status is replaced by the server's own code and message when the
				// body parses as a response/status object.
				error = new Exception("http error " + result.statusCode);
				if(!TextUtils.isEmpty(text)) {
					try {
						JSONObject obj = new JSONObject(text).getJSONObject("response").getJSONObject("status");
						String message = obj.getString("message");
						int code = obj.getInt("code");
						error = new Exception("error code=" + code + " message: " + message);
					} catch(Exception e) {
						Log.e("RestoreProductsTask", "json error", e);
					}
				}
			}
			if(error != null) Log.e("RestoreProductsTask", "request attempt=" + i + " error", error);
			try {
				//noinspection BusyWait
				Thread.sleep(3000);
			} catch(InterruptedException ignored) {
			}
		}
		// json is set only on success. Otherwise the error from the last attempt is thrown.
		if(json != null) {
			final ArrayList<String> products = new ArrayList<String>();
			JSONArray arr = new JSONArray(json);
			for(int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				String productId = obj.getString("sku");
				// magic_radio only counts when the server marks it as valid
				if("magic_radio".equals(productId) && !obj.getJSONObject("extra").getBoolean("valid")) continue;
				// Only newly added skus reach the callback, so the list is empty when every
				// product was already held.
				if(!AppUtils.hasProduct(context, productId)) {
					AppUtils.addProduct(context, productId);
					products.add(productId);
				}
			}
			if(callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onProducts(products);
					}
				});
			}
		} else {
			throw error;
		}
	}

}
