/*
 * Maps a media id to a playback URI plus the HTTP headers to send with it.
 */
package unnamed;

import android.net.Uri;
import android.util.Pair;

import java.util.Map;

/**
 * Turns a media id into the URI its stream plays from, with the request headers it needs.
 */
public interface RemoteResolver {
	Pair<Uri, Map<String, String>> resolve(String mediaId);
}
