/*
 * Wraps a MediaItem and puts in a new empty MediaItem when given null, so getMediaItem never
 * returns null.
 */
package unnamed;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;

public class MediaItemWrapper {
	private MediaItem mediaItem;
	public MediaItemWrapper(MediaItem mediaItem) {
		this.mediaItem = mediaItem;
		if (this.mediaItem == null) {
			this.mediaItem = new MediaItem();
		}
	}
	MediaItem getMediaItem() {
		return mediaItem;
	}
}
