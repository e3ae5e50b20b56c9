/*
 * Turns remote-playback control intents into calls on a PlaybackSessionManager and answers through
 * the router's callback and, where given, pending intents. onControlRequest dispatches on the
 * action; each handler reads the session ID, item ID, position and other extras, calls the session
 * manager and returns whether the request was accepted. Item status changes reported by the
 * session manager go to the item's own status receiver, while session status goes to the receiver
 * captured at START_SESSION until END_SESSION clears it. Subclasses supply the route's backend by
 * configuring the shared sessionManager.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import java.util.HashMap;

public abstract class BaseRouteController extends MediaRouteProvider.RouteController {
	private static final String TAG = "BaseRouteController";
	private final Context context;
	protected final String routeId;
	/**
	 * One instance per controller, so session and item state are not shared between routes.
	 */
	protected final PlaybackSessionManager sessionManager =
			new PlaybackSessionManager("mrp");
	/**
	 * Set from the START_SESSION extras and cleared after END_SESSION succeeds; while it is null,
	 * sendSessionStatus sends nothing.
	 */
	private PendingIntent sessionUpdateReceiver;
	
	public BaseRouteController(Context context, String routeId) {
		this.context = context;
		this.routeId = routeId;
		// Session-level changes are ignored and only item status changes are forwarded; a null
		// item falls back to the current item in sendItemStatus.
		this.sessionManager.addListener(new PlaybackSessionManager.SessionListener() {
			@Override
			public void onSessionStatusChanged() {
			}

			@Override
			public void onItemStatusChanged(PlaybackItem playbackItem) {
				sendItemStatus(playbackItem);
			}
		});
	}
	
	/**
	 * Sends the session manager's current status for sessionId to the receiver registered at
	 * session start; a cancelled receiver is only logged and remains stored.
	 */
	private void sendSessionStatus(String sessionId) {
		if (sessionUpdateReceiver != null) {
			Intent intent = new Intent();
			intent.putExtra("android.media.intent.extra.SESSION_ID", sessionId);
			intent.putExtra("android.media.intent.extra.SESSION_STATUS",
					sessionManager.getSessionStatus(sessionId).asBundle());
			try {
				sessionUpdateReceiver.send(context, 0, intent);
			} catch (PendingIntent.CanceledException ex) {
				Log.d(TAG, this.routeId + ": Failed to send session status update!");
			}
		}
	}
	
	/**
	 * Uses the item's own receiver rather than sessionUpdateReceiver; nothing is sent when there
	 * is no current item or the item has no receiver.
	 */
	private void sendItemStatus(PlaybackItem item) {
		if (item == null) {
			item = this.sessionManager.getCurrentItem();
		}
		if (item != null) {
			PendingIntent pendingIntent = item.getStatusUpdateReceiver();
			if (pendingIntent != null) {
				Intent intent = new Intent();
				intent.putExtra("android.media.intent.extra.SESSION_ID", item.getSessionId());
				intent.putExtra("android.media.intent.extra.ITEM_ID", item.getItemId());
				intent.putExtra("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
				try {
					pendingIntent.send(context, 0, intent);
				} catch (PendingIntent.CanceledException ex) {
					Log.d(TAG, this.routeId + ": Failed to send status update!");
				}
			}
		}
	}
	
	/**
	 * A null session ID is accepted as the current session. Any existing session is stopped before
	 * the item is created, so PLAY replaces what was playing instead of queuing after it;
	 * handleEnqueue repeats the session check and does the rest.
	 */
	private boolean handlePlay(Intent intent, MediaRouter.ControlRequestCallback callback) {
		String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");

		// Only the current session is valid.
		if (sessionId != null && !sessionId.equals(this.sessionManager.getSessionId())) {
			Log.d(TAG, "handlePlay fails because of bad sid=" + sessionId);
			return false;
		}
		
		// Creating a new item stops the current one
		if (this.sessionManager.hasSession())
			this.sessionManager.stopSession();
		
		return handleEnqueue(intent, callback);
	}
	
	/**
	 * Returns false only for a session ID that is not current or a missing URI. Once an item is
	 * requested it returns true even if createItem returns null, in which case the failure reaches
	 * callback.onError instead.
	 */
	private boolean handleEnqueue(Intent intent, MediaRouter.ControlRequestCallback callback) {
		String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");

		// Only the current session is valid.
		if (sessionId != null && !sessionId.equals(this.sessionManager.getSessionId())) {
			Log.d(TAG, "handleEnqueue fails because of bad sid=" + sessionId);
			return false;
		}
		
		Uri uri = intent.getData();
		// Ensure the media item has a URI.
		if (uri == null) {
			Log.d(TAG, "handleEnqueue fails because of bad uri=" + uri);
			return false;
		}

		String action = intent.getAction();
		if (action.equals("android.media.intent.action.ENQUEUE")) {
			// Enqueue is not queued separately.
		}

		// Plays the media item immediately so ignore action.
		
		// Parse the media item metadata.
		String mime = intent.getType();

		// 0 means "from the start"
		long position = intent.getLongExtra("android.media.intent.extra.ITEM_POSITION", 0);
		Bundle metadata = intent.getBundleExtra("android.media.intent.extra.ITEM_METADATA");
		intent.getBundleExtra("android.media.intent.extra.HTTP_HEADERS");
		// The status receiver may be absent; the item then gets null and sendItemStatus skips it.
		PendingIntent statusUpdateReceiver = intent.getParcelableExtra("android.media.intent.extra.ITEM_STATUS_UPDATE_RECEIVER");
		
		HashMap<String,String> headersMap = new HashMap<String,String>();
		// Each header value is cast to String, so a non-string value in the bundle throws
		// ClassCastException.
		Bundle headerBundle = intent.getParcelableExtra("android.media.intent.extra.HTTP_HEADERS");
		if (headerBundle != null) {
			for (String key : headerBundle.keySet()) {
				headersMap.put(key, (String)headerBundle.get(key));
			}
		}

		// Begin loading the media.
		PlaybackItem item = sessionManager.createItem(
				uri, headersMap, mime, metadata, position, statusUpdateReceiver);
		
		// Return the session and the status of the item.
		if (callback != null) {
			if (item != null) {
				Bundle bundle = new Bundle();
				bundle.putString("android.media.intent.extra.SESSION_ID", item.getSessionId());
				bundle.putString("android.media.intent.extra.ITEM_ID", item.getItemId());
				bundle.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
				callback.onResult(bundle);
			} else {
				callback.onError("Failed to open " + uri.toString(), null);
			}
		}
		return true;
	}
		
	/**
	 * Unlike PLAY and ENQUEUE, a null session ID is rejected here; returns true only when
	 * removeItem found and removed the item.
	 */
	private boolean handleRemove(Intent intent, MediaRouter.ControlRequestCallback callback) {
		String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");

		// Only the current session is valid.
		if (sessionId == null || !sessionId.equals(sessionManager.getSessionId())) {
			return false;
		}

		String itemId = intent.getStringExtra("android.media.intent.extra.ITEM_ID");
		
		PlaybackItem item = sessionManager.removeItem(itemId);
		if (callback != null) {
			if (item != null) {
				Bundle bundle = new Bundle();
				bundle.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
				callback.onResult(bundle);
			} else {
				callback.onError("Failed to remove, sid="
						+ sessionId
						+ ", iid="
						+ itemId, null);
			}
		}
		return item != null;
	}

	/**
	 * Requires the current session ID; a missing ITEM_POSITION seeks to 0. The result mirrors
	 * whether seekItem returned an item.
	 */
	private boolean handleSeek(Intent intent, MediaRouter.ControlRequestCallback callback) {
		String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");

		// Only the current session is valid.
		if (sessionId == null || !sessionId.equals(sessionManager.getSessionId())) {
			return false;
		}

		String itemId = intent.getStringExtra("android.media.intent.extra.ITEM_ID");
		long position = intent.getLongExtra("android.media.intent.extra.ITEM_POSITION", 0);
		PlaybackItem item = sessionManager.seekItem(itemId, position);
		if (callback != null) {
			if (item != null) {
				Bundle bundle = new Bundle();
				bundle.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
				callback.onResult(bundle);
			} else {
				callback.onError("Failed to seek, sid="
						+ sessionId
						+ ", iid="
						+ itemId
						+ ", pos="
						+ position, null);
			}
		}
		if (item != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * The session ID is read only for the error message; the lookup uses the item ID alone.
	 */
	private boolean handleGetStatus(Intent intent, MediaRouter.ControlRequestCallback callback) {
		String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");

		String itemId = intent.getStringExtra("android.media.intent.extra.ITEM_ID");
		PlaybackItem item = sessionManager.findItem(itemId);
		if (callback != null) {
			if (item != null) {
				Bundle bundle = new Bundle();
				bundle.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
				callback.onResult(bundle);
			} else {
				callback.onError("Failed to get status, sid="
						+ sessionId
						+ ", iid="
						+ itemId, null);
			}
		}
		if (item != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * success is true only when the request's session ID equals the current one. With a callback
	 * and a match, session and item status are returned only if there is a current item, and the
	 * session receiver is notified in either case.
	 */
	private boolean handlePause(Intent intent, MediaRouter.ControlRequestCallback callback) {
		String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
		boolean success = sessionId != null && sessionId.equals(sessionManager.getSessionId());
		sessionManager.pauseSession();
		
		if (callback != null) {
			if (!success) {
				callback.onError("Failed to pause, sid="
						+ sessionId, null);
			} else {
				PlaybackItem currentItem = sessionManager.getCurrentItem();
				if (currentItem != null) {
					Bundle bundle = new Bundle();
					bundle.putBundle("android.media.intent.extra.SESSION_STATUS",
							sessionManager.getSessionStatus(sessionId).asBundle());
					bundle.putBundle("android.media.intent.extra.ITEM_STATUS",
							currentItem.getStatus().asBundle());
					callback.onResult(bundle);
				}
				
				sendSessionStatus(sessionId);
			}
		}
		return success;
	}
	
	/**
	 * Follows the same steps as handlePause, calling resumeSession; the result again reports only
	 * whether the session ID matched.
	 */
	private boolean handleResume(Intent intent, MediaRouter.ControlRequestCallback callback) {
		String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
		boolean success = sessionId != null && sessionId.equals(sessionManager.getSessionId());
		sessionManager.resumeSession();
		if (callback != null) {
			if (!success) {
				callback.onError("Failed to resume, sid="
						+ sessionId, null);
			} else {
				PlaybackItem currentItem = sessionManager.getCurrentItem();
				if (currentItem != null) {
					Bundle bundle = new Bundle();
					bundle.putBundle("android.media.intent.extra.SESSION_STATUS",
							sessionManager.getSessionStatus(sessionId).asBundle());
					bundle.putBundle("android.media.intent.extra.ITEM_STATUS",
							currentItem.getStatus().asBundle());
					callback.onResult(bundle);
				}
				
				sendSessionStatus(sessionId);
			}
		}
		return success;
	}

	/**
	 * On a matching session the callback receives an empty bundle, and the session receiver is
	 * sent the status as it stands after stopSession.
	 */
	private boolean handleStop(Intent intent, MediaRouter.ControlRequestCallback callback) {
		String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
		boolean success = sessionId != null && sessionId.equals(sessionManager.getSessionId());
		sessionManager.stopSession();
		
		if (callback != null) {
			if (!success) {
				callback.onError("Failed to stop, sid="
							+ sessionId, null);
			} else {
				callback.onResult(new Bundle());
				sendSessionStatus(sessionId);
			}
		}
		return success;
	}
	
	/**
	 * The session-update receiver is stored only when a callback was given and the session
	 * started, after the result is delivered, and is then sent the new session's status at once.
	 * Without a callback the session still starts but no receiver is stored.
	 */
	private boolean handleStartSession(Intent intent, MediaRouter.ControlRequestCallback callback) {
		String sessionId = sessionManager.startSession();
		if (callback != null) {
			if (sessionId != null) {
				Bundle bundle = new Bundle();
				bundle.putString("android.media.intent.extra.SESSION_ID", sessionId);
				Bundle sessionStatusBundle = sessionManager.getSessionStatus(sessionId).asBundle();
				bundle.putBundle("android.media.intent.extra.SESSION_STATUS", sessionStatusBundle);
				callback.onResult(bundle);

				sessionUpdateReceiver = intent.getParcelableExtra(
						"android.media.intent.extra.SESSION_STATUS_UPDATE_RECEIVER");
				sendSessionStatus(sessionId);
			} else {
				callback.onError("Failed to start session.", null);
			}
		}
		if (sessionId != null) {
			return true;
		}
		return false;
	}
	
	private boolean handleGetSessionStatus(Intent intent, MediaRouter.ControlRequestCallback callback) {
		String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
		// Any session ID, including null, is passed to getSessionStatus; a null status makes the
		// request fail.
		MediaSessionStatus sessionStatus = sessionManager.getSessionStatus(sessionId);
		if (callback != null) {
			if (sessionStatus != null) {
				Bundle bundle = new Bundle();
				bundle.putBundle("android.media.intent.extra.SESSION_STATUS",
						sessionManager.getSessionStatus(sessionId).asBundle());
				callback.onResult(bundle);
			} else {
				callback.onError("Failed to get session status, sid="
						+ sessionId, null);
			}
		}
		if (sessionStatus != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Once the ID matches, endSession's own result decides success. On success with a callback,
	 * the stored receiver is notified one last time before it is cleared.
	 */
	private boolean handleEndSession(Intent intent, MediaRouter.ControlRequestCallback callback) {
		String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");

		// Only the current session is valid.
		boolean success = sessionId != null && sessionId.equals(sessionManager.getSessionId());
		// This assumes that we're never going to end a "null" session.
		if (success) {
			success = sessionManager.endSession();
		}
		
		if (callback != null) {
			if (!success) {
				callback.onError("Failed to end session, sid=" + sessionId, null);
			} else {
				Bundle bundle = new Bundle();
				// Session state 1: ended
				MediaSessionStatus status = new MediaSessionStatus.Builder(MediaSessionStatus.SESSION_STATE_ENDED).build();
				bundle.putBundle("android.media.intent.extra.SESSION_STATUS", status.asBundle());
				callback.onResult(bundle);
				sendSessionStatus(sessionId);
				sessionUpdateReceiver = null;
			}
		}
		return success;
	}

	/**
	 * Intents without the REMOTE_PLAYBACK category or with an action not listed here return false,
	 * telling the router the request was not handled; otherwise the matching handler's boolean is
	 * returned.
	 */
	@Override
	public boolean onControlRequest(Intent intent,
			MediaRouter.ControlRequestCallback callback) {
		String action = intent.getAction();
		if (intent.hasCategory("android.media.intent.category.REMOTE_PLAYBACK")) {
			if (action.equals("android.media.intent.action.PLAY")) {
				return handlePlay(intent, callback);
			} else if (action.equals("android.media.intent.action.ENQUEUE")) {
				return handleEnqueue(intent, callback);
			} else if (action.equals("android.media.intent.action.REMOVE")) {
				return handleRemove(intent, callback);
			} else if (action.equals("android.media.intent.action.SEEK")) {
				return handleSeek(intent, callback);
			} else if (action.equals("android.media.intent.action.GET_STATUS")) {
				return handleGetStatus(intent, callback);
			} else if (action.equals("android.media.intent.action.PAUSE")) {
				return handlePause(intent, callback);
			} else if (action.equals("android.media.intent.action.RESUME")) {
				return handleResume(intent, callback);
			} else if (action.equals("android.media.intent.action.STOP")) {
				return handleStop(intent, callback);
			} else if (action.equals("android.media.intent.action.START_SESSION")) {
				return handleStartSession(intent, callback);
			} else if (action.equals("android.media.intent.action.GET_SESSION_STATUS")) {
				return handleGetSessionStatus(intent, callback);
			} else if (action.equals("android.media.intent.action.END_SESSION")) {
				return handleEndSession(intent, callback);
			}
		}
		return false;
	}
}
