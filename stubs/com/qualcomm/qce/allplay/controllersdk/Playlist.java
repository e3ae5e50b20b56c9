package com.qualcomm.qce.allplay.controllersdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in (AllPlay controller SDK): the playlist of a zone. It is this controller's ("mine") once
 * the process has loaded or cleared it; no other controller is on the stand-in network.
 */
public class Playlist {
    private final PlayerManager manager;
    private final Zone zone;
    private List<MediaItem> items = new ArrayList<MediaItem>();
    private int index = -1;
    private LoopMode loopMode = LoopMode.NONE;
    private ShuffleMode shuffleMode = ShuffleMode.LINEAR;
    private String userData;
    private boolean mine;

    Playlist(PlayerManager manager, Zone zone) {
        this.manager = manager;
        this.zone = zone;
    }

    public Zone getZone() {
        return zone;
    }

    public boolean isMine() {
        synchronized (manager) {
            return mine;
        }
    }

    public int size() {
        synchronized (manager) {
            return items.size();
        }
    }

    public int getIndexPlaying() {
        synchronized (manager) {
            return index;
        }
    }

    public MediaItem getCurrentItem() {
        synchronized (manager) {
            return index >= 0 && index < items.size() ? items.get(index) : null;
        }
    }

    public LoopMode getLoopMode() {
        synchronized (manager) {
            return loopMode;
        }
    }

    public ShuffleMode getShuffleMode() {
        synchronized (manager) {
            return shuffleMode;
        }
    }

    public String getUserData() {
        synchronized (manager) {
            return userData;
        }
    }

    public PlaylistData getRange(int start, int count) {
        synchronized (manager) {
            if (start < 0 || count < 0 || start + count > items.size()) {
                return new PlaylistData(Error.REQUEST, null);
            }
            return new PlaylistData(Error.NONE, new ArrayList<MediaItem>(items.subList(start, start + count)));
        }
    }

    /** Loads the items and plays the one at index from the position, or holds it paused. */
    public Error playMediaItemList(List<MediaItem> items, int index, int position, boolean startPaused,
            LoopMode loopMode, ShuffleMode shuffleMode, String userData) {
        synchronized (manager) {
            if (!manager.isAvailable(zone)) {
                return Error.INVALID_OBJECT;
            }
            if (items == null || index < 0 || index >= items.size()) {
                return Error.REQUEST;
            }
            this.items = new ArrayList<MediaItem>(items);
            this.index = index;
            this.loopMode = loopMode;
            this.shuffleMode = shuffleMode;
            this.userData = userData;
            mine = true;
        }
        changed();
        zone.start(Math.max(0, position), startPaused);
        return Error.NONE;
    }

    /** Empties the playlist and stops the zone. */
    public Error clear() {
        synchronized (manager) {
            if (!manager.isAvailable(zone)) {
                return Error.INVALID_OBJECT;
            }
            items = new ArrayList<MediaItem>();
            index = -1;
            mine = true;
            zone.halt();
        }
        changed();
        manager.fire(listener -> listener.onZonePlayerStateChanged(zone, PlayerState.STOPPED));
        return Error.NONE;
    }

    /** Moves to the item that follows the current one; false after the last. */
    boolean advance() {
        synchronized (manager) {
            if (loopMode == LoopMode.ONE) {
                return true;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
                index = (index + 1 + new Random().nextInt(items.size() - 1)) % items.size();
                return true;
            }
            if (index + 1 < items.size() || loopMode == LoopMode.ALL) {
                index = (index + 1) % items.size();
                return true;
            }
            return false;
        }
    }

    private void changed() {
        manager.fire(listener -> listener.onPlaylistChanged(this));
    }
}
