package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Fling SDK's discovery of Fire TV players. The players on the stand-in network
 * are the ones a run adds: addPlayer from code, or one per name in the system property
 * fling.players (comma separated, each with a three minute track length). A running discovery
 * reports each player found or lost to its listener on the SDK thread.
 */
public class DiscoveryController {
  public interface IDiscoveryListener {
    void playerDiscovered(RemoteMediaPlayer player);

    void playerLost(RemoteMediaPlayer player);

    /**
     * This stub never calls discoveryFailure; the Fling SDK calls it when discovery cannot run.
     */
    void discoveryFailure();
  }

  private static final List<RemoteMediaPlayer> players = new CopyOnWriteArrayList<>();
  private static final List<DiscoveryController> running = new CopyOnWriteArrayList<>();

  static {
    String names = System.getProperty("fling.players");
    if (names != null) {
      for (String name : names.split(",")) {
        addPlayer(name.trim(), 180000);
      }
    }
  }

  /**
   * Puts a Fire TV on the network; its id is stable for its name. trackLength is how long, in ms,
   * each source it is given plays.
   */
  public static RemoteMediaPlayer addPlayer(String name, long trackLength) {
    RemoteMediaPlayer player = new RemoteMediaPlayer(UUID.nameUUIDFromBytes(name.getBytes()).toString(), name,
        trackLength);
    players.add(player);
    for (DiscoveryController controller : running) {
      controller.report(player, true);
    }
    return player;
  }

  public static void removePlayer(RemoteMediaPlayer player) {
    if (players.remove(player)) {
      for (DiscoveryController controller : running) {
        controller.report(player, false);
      }
    }
  }

  private IDiscoveryListener listener;

  /**
   * The context is ignored here; the Fling SDK uses it to reach its discovery service on the
   * device.
   */
  public DiscoveryController(Context context) {
  }

  public void start(IDiscoveryListener listener) {
    this.listener = listener;
    running.add(this);
    for (RemoteMediaPlayer player : players) {
      report(player, true);
    }
  }

  public void stop() {
    running.remove(this);
  }

  private void report(final RemoteMediaPlayer player, final boolean found) {
    final IDiscoveryListener target = listener;
    RemoteMediaPlayer.sdkThread.execute(new Runnable() {
      public void run() {
        if (found) {
          target.playerDiscovered(player);
        } else {
          target.playerLost(player);
        }
      }
    });
  }
}
