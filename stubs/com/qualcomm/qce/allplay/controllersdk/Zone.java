package com.qualcomm.qce.allplay.controllersdk;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (AllPlay controller SDK): a group of in-memory speakers playing one playlist, led by
 * its first member. Its volume is the loudest member's; setting it moves every member along.
 */
public class Zone {
    private final PlayerManager manager;
    private final String id;
    final List<Player> players;
    private final Playlist playlist;
    private PlayerState state = PlayerState.STOPPED;
    /** The position at the time since, in ms. */
    private int position;
    private long since;
    /** Counts the commands, so that the later steps of an older one are dropped. */
    private int command;
    private final Runnable itemEnd = this::onItemEnd;

    Zone(PlayerManager manager, String id, List<Player> players) {
        this.manager = manager;
        this.id = id;
        this.players = new ArrayList<Player>(players);
        this.playlist = new Playlist(manager, this);
    }

    public String getID() {
        return id;
    }

    /** The members' names, such as "Kitchen + Den". */
    public String getDisplayName() {
        synchronized (manager) {
            StringBuilder name = new StringBuilder();
            for (Player player : players) {
                name.append(name.length() > 0 ? " + " : "").append(player.getDisplayName());
            }
            return name.toString();
        }
    }

    public List<Player> getPlayers() {
        synchronized (manager) {
            return new ArrayList<Player>(players);
        }
    }

    public Player getLeadPlayer() {
        synchronized (manager) {
            return players.isEmpty() ? null : players.get(0);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public PlayerState getPlayerState() {
        synchronized (manager) {
            return state;
        }
    }

    public int getPlayerPosition() {
        synchronized (manager) {
            return state == PlayerState.PLAYING ? position + (int) (SystemClock.uptimeMillis() - since) : position;
        }
    }

    public Error setPlayerPosition(int position) {
        synchronized (manager) {
            this.position = Math.max(0, position);
            since = SystemClock.uptimeMillis();
            if (state == PlayerState.PLAYING) {
                scheduleItemEnd();
            }
        }
        return Error.NONE;
    }

    public Error play() {
        if (playlist.getCurrentItem() == null) {
            return Error.REQUEST;
        }
        moveTo(PlayerState.PLAYING, next());
        return Error.NONE;
    }

    public Error pause() {
        moveTo(PlayerState.PAUSED, next());
        return Error.NONE;
    }

    public Error stop() {
        moveTo(PlayerState.STOPPED, next());
        return Error.NONE;
    }

    public int getVolume() {
        synchronized (manager) {
            int volume = 0;
            for (Player player : players) {
                volume = Math.max(volume, player.volume);
            }
            return volume;
        }
    }

    public int getMaxVolume() {
        return 100;
    }

    /**
     * Lowering scales each member's volume by new/old; raising scales each member's headroom
     * below the maximum by the new/old headroom.
     */
    public Error setVolume(int volume) {
        List<Player> members;
        synchronized (manager) {
            int max = getMaxVolume();
            int target = Math.max(0, Math.min(max, volume));
            int old = getVolume();
            for (Player player : players) {
                double level = player.volume;
                if (target < old) {
                    level = level * target / old;
                } else if (target > old) {
                    level = max - (max - level) * (max - target) / (max - old);
                }
                player.volume = (int) Math.floor(level + 0.5);
            }
            members = new ArrayList<Player>(players);
        }
        for (Player player : members) {
            manager.fireVolume(player);
        }
        return Error.NONE;
    }

    /** The speakers here take volume changes at any time. */
    public boolean isVolumeEnabled() {
        return true;
    }

    /** The speakers here play audio only. */
    public boolean isVideoSupported() {
        return false;
    }

    /** The speakers here have no other input that could hold them. */
    public boolean isInterruptible() {
        return true;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    /** Plays the current item from the position: TRANSITIONING, BUFFERING, then PLAYING or PAUSED. */
    void start(int from, boolean startPaused) {
        int run;
        synchronized (manager) {
            run = next();
            position = from;
        }
        moveTo(PlayerState.TRANSITIONING, run);
        later(run, PlayerState.BUFFERING, startPaused ? PlayerState.PAUSED : PlayerState.PLAYING);
    }

    /** Stops without a word: the zone is gone or its playlist is being emptied. */
    void halt() {
        synchronized (manager) {
            next();
            state = PlayerState.STOPPED;
            position = 0;
            manager.handler().removeCallbacks(itemEnd);
        }
    }

    private int next() {
        synchronized (manager) {
            return ++command;
        }
    }

    private void later(final int run, final PlayerState state, final PlayerState after) {
        manager.handler().post(() -> {
            if (moveTo(state, run) && after != null) {
                later(run, after, null);
            }
        });
    }

    /** Moves to the state unless a later command came first, and reports it. */
    private boolean moveTo(final PlayerState state, int run) {
        synchronized (manager) {
            if (run != command || !manager.isAvailable(this)) {
                return false;
            }
            position = state == PlayerState.STOPPED ? 0 : getPlayerPosition();
            since = SystemClock.uptimeMillis();
            this.state = state;
            manager.handler().removeCallbacks(itemEnd);
            if (state == PlayerState.PLAYING) {
                scheduleItemEnd();
            }
        }
        manager.fire(listener -> listener.onZonePlayerStateChanged(this, state));
        return true;
    }

    private void scheduleItemEnd() {
        MediaItem item = playlist.getCurrentItem();
        int duration = item != null && item.getDuration() > 0 ? item.getDuration() : 180000;
        manager.handler().removeCallbacks(itemEnd);
        manager.handler().postDelayed(itemEnd, Math.max(0, duration - position));
    }

    /** The next item by the loop and shuffle modes plays; after the last one the zone stops. */
    private void onItemEnd() {
        if (playlist.advance()) {
            start(0, false);
        } else {
            moveTo(PlayerState.STOPPED, next());
        }
    }
}
