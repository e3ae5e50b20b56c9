/*
 * Holds what a route needs to play one item, along with the status it reports back. The
 * constructor fixes the request; state, position and duration change through setters as the player
 * reports. getStatus packs them, with the time they were read, into a MediaItemStatus. Setters
 * raise the version only on a real change, so comparing two versions tells whether any of the
 * three moved in between.
 */
package unnamed;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaItemStatus;

import java.util.HashMap;

/**
 * One item of remote playback: what to play (URI, MIME type, HTTP headers, metadata and start
 * position), where its status updates go, and its last known state, position and duration. The
 * version counts the changes to that state, position and duration.
 */
public class PlaybackItem {
	private final String sessionId;
	private final String itemId;
	private final Uri uri;
	private final HashMap<String, String> headers;
	private final String mimeType;
	private final Bundle metadata;
	private final long startPosition;
	private final PendingIntent statusUpdateReceiver;
	/**
	 * Every item starts pending until a session manager or player moves it on.
	 */
	private int playbackState = MediaItemStatus.PLAYBACK_STATE_PENDING;
	private long position;
	/**
	 * -1 until a duration has been set.
	 */
	private long duration = -1;
	/**
	 * The creation time, so a status built before any update carries that time.
	 */
	private long lastUpdateTime = SystemClock.elapsedRealtime();
	private int version = 0;

	/**
	 * A missing metadata bundle is taken as an empty one, since the route controllers read it
	 * without a check.
	 */
	public PlaybackItem(String sessionId, String itemId, Uri uri, HashMap<String, String> headers,
			String mimeType, Bundle metadata, long startPosition, PendingIntent statusUpdateReceiver) {
		this.sessionId = sessionId;
		this.itemId = itemId;
		this.uri = uri;
		this.headers = headers;
		this.mimeType = mimeType;
		this.metadata = (metadata != null) ? metadata : new Bundle();
		this.startPosition = startPosition;
		// The position starts at the start position, so a status asked for before playback moves
		// reports it.
		this.position = startPosition;
		this.statusUpdateReceiver = statusUpdateReceiver;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getItemId() {
		return itemId;
	}

	public Uri getUri() {
		return uri;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public String getMimeType() {
		return mimeType;
	}

	public Bundle getMetadata() {
		return metadata;
	}

	public long getStartPosition() {
		return startPosition;
	}

	public PendingIntent getStatusUpdateReceiver() {
		return statusUpdateReceiver;
	}

	/**
	 * One of MediaItemStatus.PLAYBACK_STATE_*.
	 */
	public int getState() {
		return playbackState;
	}

	public long getPosition() {
		return position;
	}

	public int getVersion() {
		return version;
	}

	public void setPlaybackState(int playbackState) {
		if (this.playbackState != playbackState) {
			this.playbackState = playbackState;
			// Setting PLAYING twice raises the version once; the same holds for position and
			// duration.
			version++;
		}
	}

	public void setPosition(long position) {
		if (this.position != position) {
			this.position = position;
			version++;
		}
	}

	public void setDuration(long duration) {
		if (this.duration != duration) {
			this.duration = duration;
			version++;
		}
	}

	/**
	 * The elapsedRealtime at which the state was last read, given as the status timestamp.
	 */
	public void setLastUpdateTime(long lastUpdateTime) {
		// Does not change the version: a new read time with the same values counts as no change.
		this.lastUpdateTime = lastUpdateTime;
	}

	public MediaItemStatus getStatus() {
		return new MediaItemStatus.Builder(playbackState)
				.setContentPosition(position)
				.setContentDuration(duration)
				.setTimestamp(lastUpdateTime)
				.build();
	}
}
