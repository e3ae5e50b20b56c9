package unnamed;

import android.net.Uri;

/**
 * Turns a media id into the URI its stream plays from.
 */
public interface UriResolver {
	Uri resolve(String mediaId);
}
