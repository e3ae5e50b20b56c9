package unnamed;

import android.util.Log;

import org.json.JSONObject;

/**
 * Only logs. A null result, an unsuccessful result, a nonzero response.status.code or unparsable
 * JSON each log under "PremiumUtils"; success does nothing.
 */
final class AppUtils$1 implements WebserviceHelper.Callback {

	@Override
	public void onResponse(WebserviceHelper.Response result) {
		if (result == null)
			Log.e("PremiumUtils", "inapp purchase returned no result");
		else if (!result.isSuccess())
			Log.e("PremiumUtils", "inapp purchase returned error: " + result.statusCode);
		else {
			try {
				JSONObject response = new JSONObject(result.getText());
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
}
