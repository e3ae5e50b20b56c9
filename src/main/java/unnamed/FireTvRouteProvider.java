/*
 * Publishes one media route per remote player that the discovery controller reports, and drives
 * playback on a selected player. Discovery starts and stops with the router's discovery request.
 * Listener callbacks, status changes and future results are posted to the provider's handler, so
 * the players, controllers and lostPlayers maps are changed on that one thread.
 * onCreateRouteController keeps one PlayerRouteController per route. That controller attaches a
 * status listener in prepare, maps player states to MediaItemStatus playback states, and detaches
 * the listener a delay after playback finishes or stops. ResultCallback turns each asynchronous
 * future into a logged success or error callback on the handler.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides Fire TV routes.
 */
public class FireTvRouteProvider extends BaseRouteProvider {
  private static final Logger logger = LoggerFactory.getLogger("FireProvider");
  /**
   * One filter shared by every published route: remote playback of audio over http or https.
   */
  private static final ArrayList<IntentFilter> intentFilters;

  static {
    IntentFilter filter = new IntentFilter();
    filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
    filter.addAction(MediaControlIntent.ACTION_PLAY);
    filter.addAction(MediaControlIntent.ACTION_SEEK);
    filter.addAction(MediaControlIntent.ACTION_GET_STATUS);
    filter.addAction(MediaControlIntent.ACTION_PAUSE);
    filter.addAction(MediaControlIntent.ACTION_RESUME);
    filter.addAction(MediaControlIntent.ACTION_STOP);
    filter.addDataScheme("http");
    filter.addDataScheme("https");
    addMimeType(filter, "audio/*");
    intentFilters = new ArrayList<>();
    intentFilters.add(filter);
  }

  /**
   * Registers provider.
   *
   * @param context Context.
   */
  public static void register(Context context) {
    // Going through the base class means repeated calls reuse a single registered instance.
    registerProvider(context, FireTvRouteProvider.class);
  }

  private static void addMimeType(IntentFilter filter, String mimeType) {
    try {
      filter.addDataType(mimeType);
    } catch (IntentFilter.MalformedMimeTypeException e) {
      // Made unchecked so the static initializer can call it; a malformed type would fail class
      // initialization.
      throw new RuntimeException(e);
    }
  }

  /**
   * Records whether the controller was started, so start and stop are each called once per change
   * of request.
   */
  private boolean discoveryActive;
  private DiscoveryController discoveryController;
  /**
   * Keyed by the player's unique identifier, which is also the route id used by controllers and
   * lostPlayers.
   */
  private HashMap<String, RemoteMediaPlayer> players = new HashMap<>();
  private HashMap<String, PlayerRouteController> controllers = new HashMap<>();
  /**
   * Players that discovery lost while their route had a controller; onUnselect drops them.
   */
  private HashSet<String> lostPlayers = new HashSet<>();

  /**
   * Constructor.
   *
   * @param context Context.
   */
  public FireTvRouteProvider(Context context) {
    super(context);

    discoveryController = new DiscoveryController(context);
  }

  /**
   * Each callback only logs and posts; all map changes happen in the posted runnables.
   */
  private DiscoveryController.IDiscoveryListener discoveryListener = new DiscoveryController.IDiscoveryListener() {
    public void playerDiscovered(final RemoteMediaPlayer player) {
      final String id = player.getUniqueIdentifier();
      logger.debug("playerDiscovered: id=" + id + ", name=" + player.getName());

      getHandler().post(new Runnable() {
        @Override
        public void run() {
          // A rediscovered player is no longer pending removal; an already known id keeps its
          // stored player, and routes are not republished.
          lostPlayers.remove(id);
          if (!players.containsKey(id)) {
            players.put(id, player);
            publishRoutes();
          }
        }
      });
    }

    public void playerLost(RemoteMediaPlayer player) {
      final String id = player.getUniqueIdentifier();
      logger.debug("playerLost: id=" + id + ", name=" + player.getName());

      getHandler().post(new Runnable() {
        @Override
        public void run() {
          // A player with a live controller is kept until its route is unselected, so its route
          // stays published after discovery loses it.
          if (controllers.containsKey(id)) {
            lostPlayers.add(id);
            return;
          }

          // Routes are republished only when the id was actually known.
          RemoteMediaPlayer lostPlayer = players.remove(id);
          if (lostPlayer != null) {
            publishRoutes();
          }
        }
      });
    }

    public void discoveryFailure() {
      logger.debug("discoveryFailure");
    }
  };

  /**
   * Rebuilds the descriptor from scratch on each call, so a player removed from the map loses its
   * route. Each route is marked connected, remote and fixed-volume.
   */
  private void publishRoutes() {
    MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();

    for (String id : players.keySet()) {
      MediaRouteDescriptor.Builder descriptorBuilder = new MediaRouteDescriptor.Builder(id, players.get(id).getName())
          .setDescription("Fire TV")
          .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
          .setConnectionState(MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED)
          .addControlFilters(intentFilters)
          .setPlaybackStream(AudioManager.STREAM_MUSIC)
          .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
          .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED);

      builder.addRoute(descriptorBuilder.build());
    }

    setDescriptor(builder.build());
  }

  @Override
  public RouteController onCreateRouteController(String routeId) {
    // An existing controller is reused, so its playback state lasts until onUnselect removes it.
    PlayerRouteController controller = controllers.get(routeId);
    if (controller == null) {
      RemoteMediaPlayer player = players.get(routeId);
      if (player == null) {
        logger.error("could not get rmp for routeId: " + routeId);
        // An unknown id, such as a player already dropped after being lost, yields no controller.
        return null;
      }
      controller = new PlayerRouteController(getContext(), player);
      controllers.put(routeId, controller);
    }

    return controller;
  }

  @Override
  public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
    // A null request means no client needs discovery, so a running discovery is stopped.
    if (request == null) {
      if (discoveryActive) {
        discoveryController.stop();
        discoveryActive = false;
      }
    } else {
      if (!discoveryActive) {
        discoveryController.start(discoveryListener);
        discoveryActive = true;
      }
    }
  }

  final class PlayerRouteController extends BaseItemRouteController {
    private RemoteMediaPlayer player;
    // playback state code reported through fillStatus
    private int playbackStatus = MediaItemStatus.PLAYBACK_STATE_PENDING;
    /**
     * Milliseconds: position from the last status, duration fetched once per item, and stopTime
     * from the last stop call.
     */
    private long position, duration, stopTime;
    private long lastStatusTime = System.currentTimeMillis();
    /**
     * Lets repeated states be ignored and decides how Finished is classified.
     */
    private MediaPlayerStatus.MediaState lastMediaState = MediaPlayerStatus.MediaState.NoSource;
    /**
     * Set before the asynchronous add completes, cleared when the add fails or the listener is
     * detached.
     */
    private boolean listenerAttached;

    public PlayerRouteController(Context context, RemoteMediaPlayer player) {
      super(context, player.getUniqueIdentifier());
      this.player = player;
    }

    private Runnable resetRunnable = new Runnable() {
      public void run() {
        // A no-op when the listener is not attached, so running it twice is harmless.
        if (!listenerAttached)
          return;

        listenerAttached = false;
        player.removeStatusListener(statusListener)
            .getAsync(new ResultCallback<Void>("removeStatusListener"));
      }
    };

    private void scheduleReset() {
      // Removing first means only the latest request counts: the detach runs 5 s after the last
      // call unless prepare cancels it.
      getHandler().removeCallbacks(resetRunnable);
      getHandler().postDelayed(resetRunnable, 5000L);
    }

    private CustomMediaPlayer.StatusListener statusListener = new CustomMediaPlayer.StatusListener() {
      public void onStatusChange(final MediaPlayerStatus status, final long position) {
        getHandler().post(new Runnable() {
          @Override
          public void run() {
            MediaPlayerStatus.MediaState state = status.getState();
            if (lastMediaState == state)
              return;
            // A Paused directly after PreparingMedia returns before lastMediaState changes, so the
            // item stays buffering.
            if (lastMediaState == MediaPlayerStatus.MediaState.PreparingMedia && state == MediaPlayerStatus.MediaState.Paused)
              return;

            logger.debug("onStatusChange state=" + state + ", position=" + position + ", condition=" + status.getCondition());
            PlayerRouteController.this.position = position;

            switch (state) {
              case Seeking:
              case PreparingMedia:
                playbackStatus = MediaItemStatus.PLAYBACK_STATE_BUFFERING;
                break;

              case Playing:
                // Duration is fetched only while it is 0, normally once after prepare resets it;
                // the value arrives later on the handler.
                if (duration == 0) {
                  player.getDuration().getAsync(new ResultCallback<Long>("getDuration") {
                    @Override
                    public void onSuccess(Long d) {
                      duration = d;
                    }
                  });
                }
                // falls through
              case ReadyToPlay:
                playbackStatus = MediaItemStatus.PLAYBACK_STATE_PLAYING;
                break;

              case Paused:
                // Pausing within 1000 ms of the end is not reported: with duration 180000 and
                // position 179500 the gap is 500, so the previous state stays.
                if (Math.abs(duration - PlayerRouteController.this.position) > 1000)
                  playbackStatus = MediaItemStatus.PLAYBACK_STATE_PAUSED;
                break;

              case Finished:
                PlayerRouteController.this.position = 0;
                // After over 60 s paused the item is invalidated; within 5 s of stop() it is
                // canceled, e.g. stop at t and Finished at t+2000; otherwise it finished.
                if (lastMediaState == MediaPlayerStatus.MediaState.Paused && System.currentTimeMillis() - lastStatusTime > 60 * 1000) {
                  playbackStatus = MediaItemStatus.PLAYBACK_STATE_INVALIDATED;
                } else if (System.currentTimeMillis() - stopTime < 5 * 1000) {
                  playbackStatus = MediaItemStatus.PLAYBACK_STATE_CANCELED;
                } else {
                  playbackStatus = MediaItemStatus.PLAYBACK_STATE_FINISHED;
                }
                // Finished playback detaches the listener 5 s later unless a new prepare comes
                // first.
                scheduleReset();
                break;

              case Error:
                playbackStatus = MediaItemStatus.PLAYBACK_STATE_ERROR;
                break;

              // Other states keep the previous playback state but still update lastMediaState and
              // notify.
              default:
                break;
            }

            lastStatusTime = System.currentTimeMillis();
            lastMediaState = state;
            notifyStatusChanged();
          }
        });
      }
    };

    @Override
    public void prepare(PlaybackItem item) {
      // Clearing duration makes the next Playing fetch the new item's length.
      duration = 0;
      position = 0;
      item.setPosition(0);
      item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_BUFFERING);

      String type = item.getMimeType();
      Bundle metadata = item.getMetadata();
      String title = metadata.getString("android.media.metadata.TITLE");
      String artist = metadata.getString("android.media.metadata.ARTIST");
      String album = metadata.getString("android.media.metadata.ALBUM_TITLE");
      String artworkUri = metadata.getString("android.media.metadata.ARTWORK_URI");

      String description = null;
      if (artist != null)
        description = artist;
      else if (album != null)
        description = album;

      // Both present gives "artist - album", e.g. "A - B"; otherwise whichever exists, or null.
      if (artist != null && album != null) {
        description = String.format("%s - %s", artist, album);
      }

      // Stays empty if building the JSON fails; only non-null fields are added.
      String additionalInfo = "";
      try {
        JSONObject json = new JSONObject();
        json.put("noreplay", true);
        if (type != null) json.put("type", type);
        if (title != null) json.put("title", title);
        if (description != null) json.put("description", description);
        if (artworkUri != null) json.put("poster", artworkUri);
        additionalInfo = json.toString();
      } catch (Exception e) {
        logger.error("json error", e);
      }

      // Cancels a detach scheduled by an earlier stop or finish, so the new item keeps its
      // listener.
      getHandler().removeCallbacks(resetRunnable);

      if (!listenerAttached) {
        // Flagged before the result so another prepare does not add a second listener; the error
        // path clears it so the next prepare retries.
        listenerAttached = true;
        player.addStatusListener(statusListener)
            .getAsync(new ResultCallback<Void>("addStatusListener") {
              @Override
              public void onError(Exception e) {
                listenerAttached = false;
              }
            });
      }

      player.setMediaSource(item.getUri().toString(), additionalInfo, true, false)
          .getAsync(new ResultCallback<Void>("setMediaSource") {
          });
    }

    @Override
    public boolean seek(PlaybackItem item, long newPosition) {
      // The item's position changes at once rather than waiting for a status change.
      item.setPosition(newPosition);

      player.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, newPosition).
          getAsync(new ResultCallback<Void>("seek") {
          });
      // Always reports success; the seek's outcome is only logged.
      return true;
    }

    @Override
    public void play() {
      player.play().getAsync(new ResultCallback<Void>("play") {
      });
    }

    @Override
    public void pause() {
      player.pause().getAsync(new ResultCallback<Void>("pause") {
      });
    }

    @Override
    public void stop() {
      // Recorded before stopping so a Finished within 5 s is reported as canceled.
      stopTime = System.currentTimeMillis();
      player.stop().getAsync(new ResultCallback<Void>("stop") {
      });
      scheduleReset();
    }

    @Override
    public void fillStatus(PlaybackItem item) {
      // Reports the values last set by the status listener.
      item.setPosition(position);
      item.setPlaybackState(playbackStatus);
    }

    @Override
    public void onUnselect(int reason) {
      // Removing the controller lets playerLost drop this player again, and a player it lost
      // meanwhile is dropped now. The listener is detached at once rather than after the delay.
      controllers.remove(routeId);
      // The player is removed and routes republished only if discovery lost it while this
      // controller existed.
      if (lostPlayers.remove(routeId) && players.remove(routeId) != null)
        publishRoutes();
      resetRunnable.run();

      // On disconnect no stop command is sent to the player.
      if (reason != MediaRouter.UNSELECT_REASON_DISCONNECTED) {
        stop();
      }
    }
  }

  /**
   * Callers override onSuccess or onError as needed; both run on the provider's handler.
   */
  class ResultCallback<T> implements RemoteMediaPlayer.FutureListener<T> {
    private String label;

    ResultCallback(String label) {
      this.label = label;
    }

    protected void onSuccess(T result) {
    }

    protected void onError(Exception e) {
    }

    public void futureIsNow(Future<T> future) {
      try {
        // get returns the result or throws the failure, which is routed to onError; either way the
        // handler receives it, so overrides can change controller state there.
        final T result = future.get();
        getHandler().post(new Runnable() {
          @Override
          public void run() {
            logger.debug(label + " SUCCESS");
            onSuccess(result);
          }
        });
      } catch (final Exception e) {
        getHandler().post(new Runnable() {
          @Override
          public void run() {
            logger.error(label + " ERROR", e);
            onError(e);
          }
        });
      }
    }
  }
}
