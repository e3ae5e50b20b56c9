/*
 * Wraps HttpURLConnection for GET, POST and DELETE calls against one base URL, returning each
 * result as a Response with status, content type, redirect target and raw body. The public request
 * methods build the URL from base, path and a multimap query, then call executeGet or executeWrite
 * up to retryCount + 1 times. Instance settings such as headers, authorization, referer and the
 * user agent built in the constructor go on every request. The async variants run the same
 * blocking calls on a new thread and hand the Response back through a Handler, and a static helper
 * fetches an auth token with retries.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.common.collect.Multimap;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class WebserviceHelper {
	/**
	 * Result holder filled by executeGet and executeWrite; body stays null when no bytes came
	 * back, and location is set only for a redirect that was not followed.
	 */
	public static class Response {
		public int statusCode;
		public String contentType;
		public String location;
		public byte[] body;

		private String text;

		public boolean isSuccess() {
			// Integer division groups codes by hundreds: 204 gives 2 and counts as success, while
			// 302 gives 3.
			return (statusCode / 100) == 2;
		}

		public boolean isRedirect() {
			return (statusCode / 100) == 3;
		}

		/**
		 * Decodes the body once and caches it. Bodies of three or more bytes starting with a
		 * UTF-16 byte-order mark are decoded as UTF-16, which reads the mark to pick the byte
		 * order; anything else is read as UTF-8. An empty body (left null) reads as "".
		 */
		public String getText() {
			// If decoding throws, text stays null, null is returned, and the next call decodes
			// again.
			if (text == null) {
				String encoding = "UTF-8";

				try {
					if (body != null && body.length > 2) {
						if ((body[0] == (byte) 0xff) && (body[1] == (byte) 0xfe)) {
							encoding = "UTF-16";
						} else if ((body[1] == (byte) 0xff) && (body[0] == (byte) 0xfe)) {
							encoding = "UTF-16";
						}
					}

					text = (body != null) ? new String(body, encoding) : "";
				} catch (Exception e) {
					Log.e("WebserviceHelper", "encoding error", e);
				}
			}

			return text;
		}
	}

	/**
	 * Receives the Response, which may be null, on the thread whose Handler the async methods
	 * captured.
	 */
	public static interface Callback {
		public void onResponse(Response response);
	}

	public static String fetchAuthToken(Context context, String account) {
		// Up to three attempts; only IOException, a network error, is retried, after a one-second
		// pause.
		int tries = 3;
		String token = null;

		try {
			while (tries > 0) {
				try {
					// Asks for an ID token whose audience is the server client ID.
					token = GoogleAuthUtil.getToken(context, account, "audience:server:client_id" + ":" + "YOUR_CLIENT_ID.apps.googleusercontent.com");

					break;
				} catch (IOException e) {
					try {
						Log.e("WebserviceHelper", "getToken network error", e);

						Thread.sleep(1000);

						tries--;
					} catch (Exception interrupted) {
						Log.e("WebserviceHelper", "getToken error", interrupted);

						break;
					}
				}
			}
		} catch (Exception e) {
			// Any other failure from getToken, such as an auth error, ends here and the method
			// returns null.
			Log.e("WebserviceHelper", "getToken error", e);
		}

		return token;
	}

	/**
	 * Joins every multimap entry as key=value with &, in the multimap's iteration order, so
	 * duplicate keys give repeated pairs. Only values are percent-encoded: q="a b" and n="1"
	 * become q=a%20b&n=1. Null or empty input gives an empty string.
	 */
	public static String buildQueryString(Multimap<String, String> params) {
		StringBuilder query = new StringBuilder();

		if ((params != null) && (params.size() > 0)) {
			Map.Entry<String, String>[] entries = params.entries().toArray(new Map.Entry[0]);

			for (int i = 0; i < entries.length; i++) {
				if (i > 0) {
					query.append("&");
				}

				Map.Entry<String, String> entry = entries[i];

				try {
					String encodedValue = Uri.encode(entry.getValue());

					query.append(entry.getKey());
					query.append("=");
					query.append(encodedValue);
				} catch (Exception e) {
					Log.e("WebserviceHelper", "encoding error", e);
				}
			}
		}

		return query.toString();
	}

	/**
	 * Timeouts are in seconds and are multiplied by 1000 when applied.
	 */
	private int connectTimeout = 30;
	private int readTimeout = 30;
	/**
	 * Redirect hops executeGet may take; 0 returns 3xx responses to the caller with location set.
	 */
	private int maxRedirects = 1;
	/**
	 * Extra attempts after the first, so 2 means up to three requests per call.
	 */
	private int retryCount = 0;
	private String authorization = null;
	private String userAgent = null;
	private String referer = null;
	private Context appContext = null;
	private String baseUrl = null;
	/**
	 * Created by the first setHeader and sent on every request.
	 */
	private HashMap<String, String> headers = null;

	// Accepts a certificate that is valid either for the main site host or for the requested host.
	private HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();

			return hv.verify("www.music-app.example", session) || hv.verify(hostname, session);
		}
	};

	public WebserviceHelper(Context context, String baseUrl) {
		this(context, baseUrl, 0);
	}

	public WebserviceHelper(Context context, String baseUrl, int retryCount) {
		// Keeps the application context, so holding this helper does not keep the caller's context
		// alive.
		this.appContext = context.getApplicationContext();
		this.retryCount = retryCount;
		this.baseUrl = baseUrl;

		String pkg = context.getPackageName();

		// A base URL equal to the tracker template gets the package name put in place of %s.
		if ("http://tracker.music-app.example/track/%s".equals(this.baseUrl)) {
			this.baseUrl = String.format(this.baseUrl, pkg);
		}

		try {
			PackageManager pm = context.getPackageManager();

			PackageInfo info = pm.getPackageInfo(pkg, 0);

			String version = info.versionName;
			// TextUtils.isEmpty(null) is true, so build is always the version code.
			String build = (TextUtils.isEmpty(null)) ? String.valueOf(info.versionCode) : null;

			String name = "";

			if ("com.example.cloudPlayer".equals(pkg)) {
				name = "CloudPlayer; ";
			}

			// Holds app version, optional app name, build, Android release and default locale; if
			// the package lookup throws, userAgent stays null and no User-Agent header is sent.
			userAgent = String.format("MusicApp/%s (%sBuild %s; Android %s; %s; gzip)", version, name, build, Build.VERSION.RELEASE, Locale.getDefault().toString());
		} catch (Exception e) {
			Log.e("WebserviceHelper", "user-agent error", e);
		}
	}

	/**
	 * Performs one GET and follows up to redirectCount redirects by recursion; returns null when
	 * the connection cannot be opened or reading fails.
	 */
	private Response executeGet(String url, int redirectCount) {
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		Response response = null;

		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();

			// With hops allowed, the connection follows same-protocol redirects itself; those it
			// leaves, such as http to https, reach the Location check below.
			urlConnection.setInstanceFollowRedirects(redirectCount > 0);
			urlConnection.setConnectTimeout(connectTimeout * 1000);
			urlConnection.setReadTimeout(readTimeout * 1000);

			// The prefix is https, so the cast holds; these connections get the verifier that also
			// accepts the main site certificate.
			if (url.startsWith("https://cdn.music-app.example/api/v1/")) {
				((HttpsURLConnection) urlConnection).setHostnameVerifier(hostnameVerifier);
			}

			// addRequestProperty appends, so a custom header with the same name as a fixed one
			// below is sent alongside it, not replaced.
			if (headers != null) {
				for (String name : headers.keySet()) {
					urlConnection.addRequestProperty(name, headers.get(name));
				}
			}

			// gzip is requested unless a caller set Accept-Encoding; since it is asked for
			// explicitly, decompression is done below rather than by the connection.
			if ((headers == null) || (headers.get("Accept-Encoding") == null)) {
				urlConnection.addRequestProperty("Accept-Encoding", "gzip");
			}

			if (referer != null) {
				urlConnection.addRequestProperty("Referer", referer);
			}

			if (authorization != null) {
				urlConnection.addRequestProperty("Authorization", authorization);
			}

			if (userAgent != null) {
				urlConnection.addRequestProperty("User-Agent", userAgent);
			}

			in = new BufferedInputStream(urlConnection.getInputStream());
		} catch (IOException e) {
			// A null connection means building the URL or opening failed, so there is nothing to
			// read; otherwise getInputStream threw, often for a 4xx or 5xx status, and the error
			// stream supplies the body.
			if (urlConnection == null) {
				Log.e("WebserviceHelper", "get error", e);

				return null;
			}

			in = urlConnection.getErrorStream();

			if (in != null) {
				in = new BufferedInputStream(in);
			}
		} catch (Exception e) {
			Log.e("WebserviceHelper", "get error", e);

			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			return null;
		}

		try {
			response = new Response();

			response.contentType = urlConnection.getContentType();
			// getResponseCode can throw when the request never got an answer; the catch below then
			// returns null.
			response.statusCode = urlConnection.getResponseCode();

			if ((response.statusCode == HttpURLConnection.HTTP_MOVED_TEMP) || (response.statusCode == HttpURLConnection.HTTP_MOVED_PERM) || (response.statusCode == HttpURLConnection.HTTP_SEE_OTHER)) {
				String newUrl = urlConnection.getHeaderField("Location");

				if (!TextUtils.isEmpty(newUrl)) {
					if (redirectCount > 0) {
						// Each hop lowers the budget by one; the finally block still closes this
						// connection before the recursive result is returned.
						return executeGet(newUrl, redirectCount - 1);
					} else {
						// Out of hops: the 3xx is returned with location set and its body is not
						// read.
						response.location = newUrl;
					}
				} else {
					Log.e("WebserviceHelper", "Redirect but missing newUrl");
				}
			}

			if ((in != null) && (response.location == null)) {
				String encoding = urlConnection.getHeaderField("Content-Encoding");

				// indexOf also matches values such as x-gzip.
				if ((encoding != null) && (encoding.indexOf("gzip") != -1)) {
					in = new GZIPInputStream(in);
				}

				byte[] bytes = ByteStreams.toByteArray(in);

				// An empty body leaves body null, which getText reads as an empty string.
				if (bytes.length > 0) {
					response.body = bytes;
				}
			}
		} catch (Exception e) {
			Log.e("WebserviceHelper", "get error", e);

			response = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log.e("WebserviceHelper", "stream close error", e);
				}
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return response;
	}

	/**
	 * Sends one POST, or a DELETE when isDelete is true, with an optional UTF-8 body; no
	 * Accept-Encoding is added and no gzip or Location handling is done.
	 */
	private Response executeWrite(String url, String contentType, String body, boolean isDelete) {
		byte[] bytes = null;

		if (body != null) {
			try {
				bytes = body.getBytes("UTF-8");
			} catch (Exception e) {
				Log.e("WebserviceHelper", "encoding error", e);

				return null;
			}
		}

		HttpURLConnection urlConnection = null;
		InputStream in = null;
		Response response = null;

		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();

			// DELETE sends no body, so output is enabled only for POST; setDoOutput(true) also
			// makes the default method POST.
			urlConnection.setDoOutput(!isDelete);

			if (isDelete) {
				urlConnection.setRequestMethod("DELETE");
			}

			if (contentType != null) {
				urlConnection.setRequestProperty("Content-Type", contentType);
			}

			// Fixed-length mode sends Content-Length up front and streams instead of buffering;
			// the count must match the bytes written, 0 when there is no body.
			urlConnection.setFixedLengthStreamingMode((bytes != null) ? bytes.length : 0);
			urlConnection.setConnectTimeout(connectTimeout * 1000);
			urlConnection.setReadTimeout(readTimeout * 1000);

			if (url.startsWith("https://cdn.music-app.example/api/v1/")) {
				((HttpsURLConnection) urlConnection).setHostnameVerifier(hostnameVerifier);
			}

			if (headers != null) {
				for (String name : headers.keySet()) {
					urlConnection.addRequestProperty(name, headers.get(name));
				}
			}

			if (referer != null) {
				urlConnection.addRequestProperty("Referer", referer);
			}

			if (authorization != null) {
				urlConnection.addRequestProperty("Authorization", authorization);
			}

			if (userAgent != null) {
				urlConnection.addRequestProperty("User-Agent", userAgent);
			}

			// The body is written only after every header is set, since opening the output stream
			// sends the headers.
			if (bytes != null) {
				BufferedOutputStream out = null;

				try {
					out = new BufferedOutputStream(urlConnection.getOutputStream());

					out.write(bytes);
					out.flush();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (Exception e) {
							Log.e("WebserviceHelper", "stream close error", e);
						}
					}
				}
			}

			in = new BufferedInputStream(urlConnection.getInputStream());
		} catch (IOException e) {
			// Same fallback as executeGet: no connection means nothing to read, otherwise the
			// error stream carries the body of a failed status.
			if (urlConnection == null) {
				Log.e("WebserviceHelper", (isDelete) ? "delete error" : "post error", e);

				return null;
			}

			in = urlConnection.getErrorStream();

			if (in != null) {
				in = new BufferedInputStream(in);
			}
		} catch (Exception e) {
			Log.e("WebserviceHelper", (isDelete) ? "delete error" : "post error", e);

			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			return null;
		}

		try {
			response = new Response();

			response.contentType = urlConnection.getContentType();
			response.statusCode = urlConnection.getResponseCode();

			if (in != null) {
				byte[] responseBytes = ByteStreams.toByteArray(in);

				if (responseBytes.length > 0) {
					response.body = responseBytes;
				}
			}
		} catch (Exception e) {
			Log.e("WebserviceHelper", (isDelete) ? "delete error" : "post error", e);

			response = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log.e("WebserviceHelper", "stream close error", e);
				}
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return response;
	}

	/**
	 * Appends path and query to baseUrl as given, adding no slash: base B, path /x and param n=1
	 * give B/x?n=1.
	 */
	private String buildUrl(String path, Multimap<String, String> params) {
		StringBuilder url = new StringBuilder(baseUrl);

		if (!TextUtils.isEmpty(path)) {
			url.append(path);
		}

		String query = buildQueryString(params);

		if (query.length() > 0) {
			url.append("?").append(query);
		}

		return url.toString();
	}

	public Response getPath(String path) {
		return getWithQuery(path, null);
	}

	public Response get() {
		return getWithQuery(null, null);
	}

	/**
	 * Retries on null or non-2xx results but stops at a 3xx, which arrives only when redirects
	 * were not followed; returns the last attempt, possibly null.
	 */
	public Response getWithQuery(String path, Multimap<String, String> params) {
		Response response = null;

		String url = buildUrl(path, params);

		for (int i = 0; i < retryCount + 1; i++) {
			response = executeGet(url, maxRedirects);

			if ((response != null) && response.isSuccess()) {
				break;
			}

			if ((response != null) && response.isRedirect()) {
				break;
			}
		}

		return response;
	}

	public Response postEmpty(String path) {
		return post(path, null, null, null);
	}

	/**
	 * Retries until a 2xx, so any 3xx or error is repeated up to retryCount more times; returns
	 * the last attempt, possibly null.
	 */
	public Response post(String path, Multimap<String, String> params, String contentType, String body) {
		Response response = null;

		String url = buildUrl(path, params);

		for (int i = 0; i < retryCount + 1; i++) {
			response = executeWrite(url, contentType, body, false);

			if ((response != null) && response.isSuccess()) {
				break;
			}
		}

		return response;
	}

	public Response deletePath(String path) {
		return delete(path, null);
	}

	/**
	 * Same retry rule as post; the DELETE carries no body or content type.
	 */
	public Response delete(String path, Multimap<String, String> params) {
		Response response = null;

		String url = buildUrl(path, params);

		for (int i = 0; i < retryCount + 1; i++) {
			response = executeWrite(url, null, null, true);

			if ((response != null) && response.isSuccess()) {
				break;
			}
		}

		return response;
	}

	/**
	 * Returns this so it can be chained after the constructor.
	 */
	public WebserviceHelper setMaxRedirects(int count) {
		maxRedirects = count;

		return this;
	}

	public void setAuthorization(String value) {
		authorization = value;
	}

	public void setReferer(String value) {
		referer = value;
	}

	public void setBearerToken(String value) {
		// Stored as the Authorization value, replacing any earlier one.
		setAuthorization("Bearer " + value);
	}

	/**
	 * A repeated name replaces the earlier value.
	 */
	public void setHeader(String name, String value) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}

		headers.put(name, value);
	}

	/**
	 * Runs getWithQuery on a new thread per call and posts the Response, possibly null, to the
	 * Handler. new Handler() binds to the calling thread's Looper, so with a callback this must be
	 * called from a thread that has one, and the callback runs there.
	 */
	public void getWithQueryAsync(final String path, final Multimap<String, String> params, final Callback callback) {
		final Handler handler = (callback != null) ? new Handler() : null;

		new Thread(new Runnable() {
			public void run() {
				try {
					final Response response = getWithQuery(path, params);

					if ((handler != null) && (callback != null)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onResponse(response);
							}
						});
					}
				} catch (Exception e) {
					// An exception here means the callback is never called.
					Log.e("WebserviceHelper", "performPostAsync error", e);
				}
			}
		}).start();
	}

	public void getAsync(String path, Callback callback) {
		getWithQueryAsync(path, null, callback);
	}

	/**
	 * Same threading as getWithQueryAsync around post; without a callback the request still runs
	 * and its result is dropped.
	 */
	public void postAsync(final String path, final Multimap<String, String> params, final String contentType, final String body, final Callback callback) {
		final Handler handler = (callback != null) ? new Handler() : null;

		new Thread(new Runnable() {
			public void run() {
				try {
					final Response response = post(path, params, contentType, body);

					if ((handler != null) && (callback != null)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onResponse(response);
							}
						});
					}
				} catch (Exception e) {
					Log.e("WebserviceHelper", "performPostAsync error", e);
				}
			}
		}).start();
	}
}
