/*
 * Fetches directory lists for the radio screens and flattens them. browse chooses what to load
 * from the URL, and fetch builds a request on the base URL with render=json. parse checks the
 * answer, and addOutlines walks its outline tree depth first into one list. Favourite guide ids
 * are kept in Prefs under the FAVORITES_URL string, which also serves as the favourites folder's
 * URL. setFavorites broadcasts every change.
 */
package com.doubleTwist.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.doubleTwist.cloudPlayer.R;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.Prefs;
import unnamed.WebserviceHelper;

/**
 * The radio directory's web API (OPML outlines, rendered as JSON): the top level, a folder's
 * sections, search results, and the favourite stations, which are kept locally by guide id. The
 * directory's base URL comes from the system property radio.url.
 */
public class RadioTimeHelper {
	/**
	 * Serves both as the Prefs key of the favourites and as the pseudo URL that browse recognises.
	 */
	public static final String FAVORITES_URL = "RadioFavorites";
	public static final String ACTION_FAVORITES_CHANGED = "com.doubleTwist.action.RADIO_FAVORITES_CHANGED";

	/**
	 * One outline of an answer: a section header, a folder (type "link", URL of its contents), a
	 * station (type "audio", URL of its stream) or a plain text line (type "text").
	 */
	public static class BrowseItem implements Serializable {
		public boolean isHeader;
		public String text;
		public String URL;
		public String type;
		public String guide_id;
		public String image;
		public String subtext;
		public String formats;

		/**
		 * The stream format as a badge ("MP3"), or null when the answer names none.
		 */
		public String getFormat() {
			// Upper-cases the formats value as given, so mp3 becomes MP3.
			return formats == null ? null : formats.toUpperCase();
		}

		public String getSubtext() {
			return subtext;
		}
	}

	public static String getBaseUrl() {
		return System.getProperty("radio.url", "http://opml.radiotime.com/");
	}

	/**
	 * The list at the url: the top level when null (led by a Favorites folder while there are
	 * favourites), the favourite stations for FAVORITES_URL.
	 */
	public static List<BrowseItem> browse(Context context, String url) throws Exception {
		if (FAVORITES_URL.equals(url)) {
			List<BrowseItem> items = new ArrayList<>();
			// One Describe request per favourite, one after another; any failed request throws,
			// and no list is returned.
			for (String id : getFavorites(context))
				items.addAll(fetch(context, "Describe.ashx", "id", id));
			return items;
		}
		if (url != null)
			return parse(new WebserviceHelper(context, url + (url.contains("?") ? "&" : "?") + "render=json").get());
		List<BrowseItem> items = fetch(context, "Browse.ashx", null, null);
		if (hasFavorites(context)) {
			BrowseItem favorites = new BrowseItem();
			favorites.type = "link";
			favorites.text = context.getString(R.string.radio_favorites);
			favorites.URL = FAVORITES_URL;
			// Inserted at index 0 so it heads the list.
			items.add(0, favorites);
		}
		return items;
	}

	public static List<BrowseItem> search(Context context, String query) throws Exception {
		return fetch(context, "Search.ashx", "query", query);
	}

	private static List<BrowseItem> fetch(Context context, String path, String key, String value) throws Exception {
		Multimap<String, String> params = ArrayListMultimap.create();
		if (key != null)
			params.put(key, value);
		params.put("render", "json");
		return parse(new WebserviceHelper(context, getBaseUrl()).getWithQuery(path, params));
	}

	/**
	 * The outlines of the answer's body, each section as a header item followed by its children.
	 * No answer, an HTTP error or a head status other than 200 throws, and so does an answer that
	 * is not such JSON.
	 */
	static List<BrowseItem> parse(WebserviceHelper.Response response) throws Exception {
		if (response == null || !response.isSuccess() || response.body == null)
			throw new IOException("no answer: " + (response == null ? null : response.statusCode));
		JSONObject answer = new JSONObject(response.getText());
		JSONObject head = answer.getJSONObject("head");
		// A head without a status counts as 200.
		if (!"200".equals(head.optString("status", "200")))
			throw new IOException("directory error " + head.optString("status") + ": " + head.optString("fault"));
		List<BrowseItem> items = new ArrayList<>();
		addOutlines(answer.getJSONArray("body"), items);
		return items;
	}

	private static void addOutlines(JSONArray outlines, List<BrowseItem> items) throws Exception {
		for (int i = 0; i < outlines.length(); i++) {
			JSONObject outline = outlines.getJSONObject(i);
			BrowseItem item = new BrowseItem();
			// Every outline needs text; a missing one throws JSONException and fails the whole
			// list.
			item.text = outline.getString("text");
			items.add(item);
			JSONArray children = outline.optJSONArray("children");
			if (children != null) {
				// A section's children follow it directly and are flattened the same way, so
				// deeper sections become headers too. For example, a body with section Local
				// holding station A gives header Local, then A. A header keeps only its text.
				item.isHeader = true;
				addOutlines(children, items);
				continue;
			}
			item.type = outline.optString("type", null);
			item.URL = outline.optString("URL", null);
			// Unlike the other fields, guide_id becomes an empty string when absent, not null.
			item.guide_id = outline.optString("guide_id");
			item.image = outline.optString("image", null);
			item.subtext = outline.optString("subtext", null);
			item.formats = outline.optString("formats", null);
		}
	}

	public static boolean hasFavorites(Context context) {
		return !getFavorites(context).isEmpty();
	}

	public static Set<String> getFavorites(Context context) {
		// Read anew on each call; an empty set when none are stored.
		return Prefs.getSet(context, FAVORITES_URL, new HashSet<String>());
	}

	/**
	 * Keeps the favourites' guide ids and tells the lists (ACTION_FAVORITES_CHANGED).
	 */
	public static void setFavorites(Context context, Set<String> guideIds) {
		Prefs.put(context, FAVORITES_URL, guideIds);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_FAVORITES_CHANGED));
	}
}
