/*
 * Handles MediaRouter remote-playback control intents for one route. onControlRequest sends each
 * action to a handler, and the handlers keep a single currentItem. Device work is left to the
 * abstract prepare, seek, pause, play, stop and fillStatus methods, and most callbacks are
 * answered with the item's status bundle. A play must come first: seek and status requests must
 * name the item id that play created. Subclasses call notifyStatusChanged to push status to the
 * item's PendingIntent, which happens only when fillStatus changed the item's version.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;

import java.util.HashMap;
import java.util.UUID;

public abstract class BaseItemRouteController extends MediaRouteProvider.RouteController {
  /**
   * In the methods here it is used only in log messages.
   */
  protected final String routeId;
  private final Context context;
  /**
   * Null until the first play with a URI; each later play replaces it.
   */
  private PlaybackItem currentItem;

  public BaseItemRouteController(Context context, String routeId) {
    this.context = context;
    this.routeId = routeId;
  }

  /**
   * Assumes currentItem is set. With no receiver nothing is sent, and a cancelled receiver is only
   * logged.
   */
  private void sendStatusUpdate() {
    final PendingIntent statusUpdateReceiver = currentItem.getStatusUpdateReceiver();
    if (statusUpdateReceiver == null) {
      return;
    }
    Intent intent = new Intent();
    intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, currentItem.getItemId());
    intent.putExtra(MediaControlIntent.EXTRA_ITEM_STATUS, currentItem.getStatus().asBundle());
    try {
      statusUpdateReceiver.send(context, 0, intent);
    } catch (PendingIntent.CanceledException e) {
      Log.e("MyRouteController", routeId + ": failed to send status update", e);
    }
  }

  private boolean handlePlay(Intent intent, MediaRouter.ControlRequestCallback callback) {
    Uri uri = intent.getData();
    // Without a URI the request is declined and the current item stays.
    if (uri == null) {
      Log.d("MyRouteController", "handlePlay null uri");
      return false;
    }

    String type = intent.getType();
    // The position defaults to 0 when the request carries none.
    long position = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0);
    Bundle metadata = intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_METADATA);

    intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_HTTP_HEADERS);
    // Null when the sender wants no updates, in which case sendStatusUpdate sends nothing.
    PendingIntent receiver = intent.getParcelableExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER);

    HashMap<String, String> headersValue = new HashMap<>();
    Bundle headerBundle = intent.getParcelableExtra(MediaControlIntent.EXTRA_ITEM_HTTP_HEADERS);
    if (headerBundle != null) {
      // Every header value must be a String; any other type makes the cast throw.
      for (String key : headerBundle.keySet()) {
        headersValue.put(key, (String) headerBundle.get(key));
      }
    }

    // Each play replaces the current item with a fresh random id, so later seek and status
    // requests must carry this new id.
    currentItem = new PlaybackItem("", UUID.randomUUID().toString(), uri, headersValue, type, metadata,
        position, receiver);
    // The result bundle below is built after prepare, so it carries whatever status prepare left
    // on the item.
    prepare(currentItem);

    if (callback != null) {
      Bundle result = new Bundle();
      result.putString(MediaControlIntent.EXTRA_SESSION_ID, currentItem.getSessionId());
      result.putString(MediaControlIntent.EXTRA_ITEM_ID, currentItem.getItemId());
      result.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, currentItem.getStatus().asBundle());
      callback.onResult(result);
    }

    return true;
  }

  private boolean handleSeek(Intent intent, MediaRouter.ControlRequestCallback callback) {
    String itemId = intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID);
    // Requests for any item other than the current one are declined without answering the
    // callback.
    if (currentItem == null || !currentItem.getItemId().equals(itemId)) {
      return false;
    }
    long newPosition = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0);
    // The subclass's answer decides between onResult with the status and onError.
    boolean result = seek(currentItem, newPosition);

    if (callback != null) {
      if (result) {
        Bundle data = new Bundle();
        data.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, currentItem.getStatus().asBundle());
        callback.onResult(data);
      } else {
        callback.onError("failed to seek", null);
      }
    }

    // A failed seek is still reported as handled; the failure goes to the callback.
    return true;
  }

  private boolean handleGetStatus(Intent intent, MediaRouter.ControlRequestCallback callback) {
    String itemId = intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID);
    if (currentItem == null || !currentItem.getItemId().equals(itemId)) {
      return false;
    }

    // The status is refreshed from the device before it is sent back.
    fillStatus(currentItem);

    if (callback != null) {
      Bundle data = new Bundle();
      data.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, currentItem.getStatus().asBundle());
      callback.onResult(data);
    }

    return true;
  }

  private boolean handlePause(Intent intent, MediaRouter.ControlRequestCallback callback) {
    pause();

    // Pause runs even with no current item, but the callback is answered only when an item exists.
    if (callback != null && currentItem != null) {
      Bundle data = new Bundle();
      data.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, currentItem.getStatus().asBundle());
      callback.onResult(data);
    }

    return true;
  }

  private boolean handleResume(Intent intent, MediaRouter.ControlRequestCallback callback) {
    // Resume runs even with no current item, but the callback is answered only when an item
    // exists.
    play();

    if (callback != null && currentItem != null) {
      Bundle data = new Bundle();
      data.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, currentItem.getStatus().asBundle());
      callback.onResult(data);
    }
    return true;
  }

  private boolean handleStop(Intent intent, MediaRouter.ControlRequestCallback callback) {
    // Stop runs with or without a current item, and the item is kept.
    stop();

    if (callback != null) {
      // Stop always answers with an empty bundle.
      callback.onResult(new Bundle());
    }

    return true;
  }

  /**
   * Called by handlePlay with the newly created current item.
   */
  abstract void prepare(PlaybackItem item);

  /**
   * Returning false makes handleSeek answer the callback with onError.
   */
  abstract boolean seek(PlaybackItem item, long newPosition);

  abstract void pause();

  /**
   * For notifyStatusChanged to send anything, the item's version must change during this call.
   */
  abstract void fillStatus(PlaybackItem item);

  abstract void play();

  abstract void stop();

  protected void notifyStatusChanged() {
    // Nothing is reported before the first play.
    if (currentItem == null) {
      return;
    }

    // Example: version 3 before fillStatus and 4 after, so an update is sent; if it stays 3,
    // nothing is sent.
    int version = currentItem.getVersion();
    fillStatus(currentItem);

    // Only send a status update if something actually changed
    if (currentItem.getVersion() != version) {
      // The timestamp is updated only when an update is actually sent.
      currentItem.setLastUpdateTime(SystemClock.elapsedRealtime());
      sendStatusUpdate();
    }
  }

  @Override
  public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
    final String action = intent.getAction();
    boolean result = false;

    // Only remote playback requests are handled; anything else, or an unknown action, returns
    // false.
    if (intent.hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
      if (action.equals(MediaControlIntent.ACTION_PLAY)) {
        result = handlePlay(intent, callback);
      } else if (action.equals(MediaControlIntent.ACTION_SEEK)) {
        return handleSeek(intent, callback);
      } else if (action.equals(MediaControlIntent.ACTION_GET_STATUS)) {
        return handleGetStatus(intent, callback);
      } else if (action.equals(MediaControlIntent.ACTION_PAUSE)) {
        return handlePause(intent, callback);
      } else if (action.equals(MediaControlIntent.ACTION_RESUME)) {
        return handleResume(intent, callback);
      } else if (action.equals(MediaControlIntent.ACTION_STOP)) {
        return handleStop(intent, callback);
      }
    }

    // False for intents outside the remote-playback category and for unknown actions.
    return result;
  }
}
