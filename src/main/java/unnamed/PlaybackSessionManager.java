/*
 * Keeps the remote-playback session state of one route and turns session and item requests into
 * ControlPoint calls. setControlPoint must be called before anything can play, because
 * startSession refuses to start without one. Session and item ids are counters written as strings,
 * and only the current item can be found, seeked or removed. Listeners hear of session status
 * after start, end, pause and resume, and of item status when an item is canceled, finishes or has
 * fresh status.
 */
package unnamed;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaSessionStatus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The remote-playback sessions of one route, in front of its ControlPoint. There is one session
 * at a time and one item in it: a new item replaces the current one and plays at once. The
 * ControlPoint's events come back to the listeners as item status changes.
 */
public class PlaybackSessionManager implements ControlPoint.Listener {
	public interface SessionListener {
		void onSessionStatusChanged();

		void onItemStatusChanged(PlaybackItem playbackItem);
	}

	private final String tag;
	/**
	 * Never emptied; adding the same listener twice calls it twice.
	 */
	private final ArrayList<SessionListener> listeners = new ArrayList<SessionListener>();
	private ControlPoint controlPoint;
	/** Session ids count up from 1; the last one stays known after it ends. */
	private int lastSessionId = 0;
	private boolean sessionValid = false;
	private boolean paused = false;
	/**
	 * Item ids keep counting across sessions, so ids are not reused within one manager.
	 */
	private int lastItemId = 0;
	/**
	 * Null between items, after a stop or after completion.
	 */
	private PlaybackItem currentItem;

	public PlaybackSessionManager(String tag) {
		this.tag = tag;
	}

	public void addListener(SessionListener listener) {
		listeners.add(listener);
	}

	public void setControlPoint(ControlPoint controlPoint) {
		this.controlPoint = controlPoint;
		// Routes the ControlPoint's events to the callbacks at the end of this class.
		controlPoint.setListener(this);
	}

	public boolean hasSession() {
		return sessionValid;
	}

	public String getSessionId() {
		// Null after endSession, although the ended id remains known to getSessionStatus.
		return sessionValid ? Integer.toString(lastSessionId) : null;
	}

	public PlaybackItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Ends the current session, if any, and starts a new one. Fails (null) while there is no
	 * ControlPoint to play on.
	 */
	public String startSession() {
		if (controlPoint == null) {
			Log.d(tag, "startSession: no control point");
			return null;
		}
		// Ending first cancels any old item and tells listeners about the old session before the
		// new one starts; the first session gets "1" and the next "2".
		endSession();
		lastSessionId++;
		sessionValid = true;
		paused = false;
		notifySessionStatus();
		return getSessionId();
	}

	public boolean endSession() {
		if (!sessionValid) {
			return false;
		}
		// The item is canceled while the session is still valid, so its listeners see it before
		// the session ends.
		stopSession();
		sessionValid = false;
		paused = false;
		notifySessionStatus();
		return true;
	}

	/**
	 * ACTIVE for the current session, ENDED for the last one once it has ended, INVALIDATED for
	 * any other id.
	 */
	public MediaSessionStatus getSessionStatus(String sessionId) {
		int state = MediaSessionStatus.SESSION_STATE_INVALIDATED;
		// After two sessions, the second now ended, "2" gives ENDED while "1" and null give
		// INVALIDATED; the > 0 check keeps "0" invalid before any session.
		if (lastSessionId > 0 && Integer.toString(lastSessionId).equals(sessionId)) {
			state = sessionValid ? MediaSessionStatus.SESSION_STATE_ACTIVE
					: MediaSessionStatus.SESSION_STATE_ENDED;
		}
		return new MediaSessionStatus.Builder(state).setQueuePaused(paused).build();
	}

	/**
	 * Starts a session if there is none, stops the current item and plays the new one from the
	 * given position. Returns null when no session can be started.
	 */
	public PlaybackItem createItem(Uri uri, HashMap<String, String> headers, String mimeType,
			Bundle metadata, long position, PendingIntent statusUpdateReceiver) {
		// A session is started only when none exists; that fails only without a ControlPoint.
		if (!sessionValid && startSession() == null) {
			return null;
		}
		// Any item already playing is canceled and reported before the new one takes its place.
		stopSession();
		// The counter rises before use, so the first item id is "1".
		PlaybackItem item = new PlaybackItem(getSessionId(), Integer.toString(++lastItemId), uri,
				headers, mimeType, metadata, position, statusUpdateReceiver);
		paused = false;
		// The item is marked playing before the ControlPoint is told, which already raises its
		// version to 1.
		item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_PLAYING);
		currentItem = item;
		// currentItem is set before play, so events the ControlPoint sends during play find the
		// item.
		controlPoint.play(item);
		return item;
	}

	/**
	 * Removes the item: the current one is stopped and canceled. Returns null for any other id.
	 */
	public PlaybackItem removeItem(String itemId) {
		PlaybackItem item = findCurrent(itemId);
		if (item != null) {
			stopSession();
		}
		return item;
	}

	/**
	 * The current item with its status read afresh from the ControlPoint, or null for any other
	 * id.
	 */
	public PlaybackItem findItem(String itemId) {
		PlaybackItem item = findCurrent(itemId);
		if (item != null) {
			controlPoint.getStatus(item, false);
		}
		return item;
	}

	public PlaybackItem seekItem(String itemId, long position) {
		PlaybackItem item = findCurrent(itemId);
		if (item != null) {
			// The target position is stored before the seek, so the item reports it even before
			// the player gets there.
			item.setPosition(position);
			controlPoint.seek(item);
		}
		return item;
	}

	public void pauseSession() {
		if (sessionValid) {
			paused = true;
			// Without an item, pausing only sets the flag, which the session status then reports.
			if (currentItem != null) {
				controlPoint.pause();
				controlPoint.getStatus(currentItem, false);
			}
			notifySessionStatus();
		}
	}

	public void resumeSession() {
		if (sessionValid) {
			paused = false;
			if (currentItem != null) {
				controlPoint.resume();
				controlPoint.getStatus(currentItem, false);
			}
			notifySessionStatus();
		}
	}

	/**
	 * Stops the current item, which ends canceled; the session stays.
	 */
	public void stopSession() {
		PlaybackItem item = currentItem;
		if (item != null) {
			// Cleared before stop, so a completion or status event sent during the stop finds no
			// current item.
			currentItem = null;
			controlPoint.stop();
			item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_CANCELED);
			notifyItemStatus(item);
		}
	}

	private PlaybackItem findCurrent(String itemId) {
		// Item ids are never null, so a null itemId simply matches nothing.
		if (currentItem != null && currentItem.getItemId().equals(itemId)) {
			return currentItem;
		}
		return null;
	}

	private void notifySessionStatus() {
		for (SessionListener listener : listeners) {
			listener.onSessionStatusChanged();
		}
	}

	private void notifyItemStatus(PlaybackItem item) {
		for (SessionListener listener : listeners) {
			listener.onItemStatusChanged(item);
		}
	}

	@Override
	public void onCompletion() {
		PlaybackItem item = currentItem;
		if (item != null) {
			// The session stays valid after completion; the next createItem plays in it without
			// starting another.
			currentItem = null;
			item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_FINISHED);
			notifyItemStatus(item);
		}
	}

	@Override
	public void onStateChanged() {
		if (currentItem != null) {
			// Ignored between items, since there is nothing to read status for.
			controlPoint.getStatus(currentItem, true);
		}
	}

	@Override
	public void onStatusUpdated() {
		if (currentItem != null) {
			notifyItemStatus(currentItem);
		}
	}
}
