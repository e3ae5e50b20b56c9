/*
 * Turns one page of directory results into store rows. loadSearchPage and loadCategoryPage build
 * the request path and key, and loadPage fetches and parses the JSON. For each result it inserts
 * the podcast, saves its artwork, and adds a directory row tying the podcast to the search words
 * or category. Search pages use category -1 and category pages use empty search words, so each
 * directory row belongs to one list only. The returned count tells a finished list (0) from a
 * failure (below 0).
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.doubleTwist.podcast.PodcastUpdateService;
import com.doubleTwist.providers.NGPodcastStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Fetches pages of the podcast directory: the podcasts found for search words, or those of a
 * category. They go into the podcast store (a known feed is updated) with a directory row each, so
 * NGPodcastStore.Podcasts by SearchTerms or CategoryId lists them in the order found. Blocking: run
 * off the main thread. The directory's base URL is the system property podcast.directory.url (a
 * server on this machine in runs and tests); it answers
 * search?term=..&start=..&count=.. and category/ID?start=..&count=.. with
 * {"results":[{"title","author","description","feedUrl","artworkUrl"},...]}.
 */
public class PodcastPager {
	private static final String TAG = "PodcastPager";

	static String getDirectoryUrl() {
		// Read on every call, so a property set later takes effect on the next page.
		return System.getProperty("podcast.directory.url", "https://podcasts.example/directory/");
	}

	/**
	 * The rows added: 0 when the page brought no more, below 0 when the directory was not read.
	 */
	public static int loadSearchPage(Context context, String query, int start, int count) {
		try {
			// The words are URL-encoded, so "rock & roll" is sent as "rock+%26+roll".
			return loadPage(context, "search?term=" + URLEncoder.encode(query, "UTF-8") + "&start=" + start + "&count=" + count, query, -1);
		} catch (IOException e) {
			return -1;
		}
	}

	public static int loadCategoryPage(Context context, int categoryId, int start, int count) {
		return loadPage(context, "category/" + categoryId + "?start=" + start + "&count=" + count, "", categoryId);
	}

	private static int loadPage(Context context, String call, String searchTerms, int categoryId) {
		ContentResolver resolver = context.getContentResolver();
		HttpURLConnection connection = null;
		try {
			connection = PodcastUpdateService.connect(getDirectoryUrl() + call, null, null);
			// Any status other than 200, including other 2xx codes, counts as failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, call + ": HTTP " + connection.getResponseCode());
				return -1;
			}
			// A body without "results" throws JSONException and gives -1.
			JSONArray results = new JSONObject(read(connection.getInputStream())).getJSONArray("results");
			int added = 0;
			for (int i = 0; i < results.length(); i++) {
				JSONObject result = results.getJSONObject(i);
				ContentValues podcast = new ContentValues();
				// feedUrl is required: a result without it throws, and the page returns -1 while
				// the rows already inserted stay in the store. Missing title, author or
				// description become empty strings.
				podcast.put("FeedUrl", result.getString("feedUrl"));
				podcast.put("FullTitle", result.optString("title"));
				podcast.put("Author", result.optString("author"));
				podcast.put("Description", result.optString("description"));
				Uri uri = resolver.insert(NGPodcastStore.Podcasts.getContentUri(), podcast);
				// The id is taken from the last path segment of the returned URI, so a URI ending
				// in /42 gives 42.
				long podcastId = Long.parseLong(uri.getLastPathSegment());
				// Only a missing artworkUrl skips the artwork step.
				String artworkUrl = result.optString("artworkUrl", null);
				if (artworkUrl != null) {
					ContentValues artwork = new ContentValues();
					artwork.put("ArtworkPath", PodcastUpdateService.saveArtwork(context, podcastId, artworkUrl));
					resolver.update(uri, artwork, null, null);
				}
				ContentValues entry = new ContentValues();
				entry.put("SearchTerms", searchTerms);
				entry.put("CategoryId", categoryId);
				entry.put("PodcastId", podcastId);
				// Only directory rows the store accepted, with a non-null URI, are counted.
				if (resolver.insert(NGPodcastStore.PodcastDirectory.getContentUri(), entry) != null)
					added++;
			}
			return added;
		} catch (IOException | JSONException e) {
			Log.w(TAG, "cannot read the directory", e);
			return -1;
		} finally {
			// Runs on every path, the early HTTP failure included.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies 8 KB at a time until read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		// The whole body is decoded as UTF-8 in one go, so no multi-byte character is split
		// between buffers.
		return out.toString("UTF-8");
	}
}
