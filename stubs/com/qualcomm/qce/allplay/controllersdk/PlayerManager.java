package com.qualcomm.qce.allplay.controllersdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the AllPlay controller SDK's player manager and the speakers on its network. The
 * speakers are in memory: a run adds them with addPlayer(name), or one per name in the system
 * property allplay.players (comma separated). Each starts in a zone of its own. Once started, the
 * manager announces the zones to every listener; each callback arrives on the main thread after
 * the call that caused it has returned. The grouping calls change the zone list before they
 * return. A zone plays its playlist without fetching the media: its position runs while it plays
 * and an item ends after its duration (three minutes when it has none).
 */
public class PlayerManager {
    interface Event {
        void send(IControllerEventListener listener);
    }

    private static PlayerManager instance;

    private final List<IControllerEventListener> listeners = new CopyOnWriteArrayList<IControllerEventListener>();
    private final List<Player> players = new ArrayList<Player>();
    private final List<Zone> zones = new ArrayList<Zone>();
    private Handler handler;
    private boolean started;
    private int zoneCount;

    static {
        String names = System.getProperty("allplay.players");
        if (names != null) {
            for (String name : names.split(",")) {
                addPlayer(name.trim());
            }
        }
    }

    public static synchronized PlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    /** Puts a speaker on the network, in a zone of its own. Its id is stable for its name. */
    public static Player addPlayer(String name) {
        PlayerManager manager = getInstance(null);
        List<Event> events = new ArrayList<Event>();
        Player player = new Player(manager, UUID.nameUUIDFromBytes(name.getBytes()).toString(), name);
        synchronized (manager) {
            manager.players.add(player);
            manager.newZone(Collections.singletonList(player), events);
        }
        manager.fire(events);
        return player;
    }

    /** Takes a speaker off the network; its zone goes with it when it was the only member. */
    public static void removePlayer(Player player) {
        PlayerManager manager = getInstance(null);
        List<Event> events = new ArrayList<Event>();
        synchronized (manager) {
            manager.detach(player, events);
            manager.players.remove(player);
        }
        manager.fire(events);
    }

    public void setControllerEventListener(IControllerEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public Error start() {
        synchronized (this) {
            started = true;
        }
        refreshPlayerList();
        return Error.NONE;
    }

    /** Only marks the manager stopped: the zones stay, for the other controllers of the process. */
    public synchronized void stop() {
        started = false;
    }

    /** The in-memory network needs nothing to wake up or sleep. */
    public void setStandby(boolean standby) {
    }

    /** Announces every zone again. */
    public void refreshPlayerList() {
        List<Event> events = new ArrayList<Event>();
        synchronized (this) {
            for (final Zone zone : zones) {
                events.add(listener -> listener.onZoneAdded(zone));
            }
        }
        fire(events);
    }

    public synchronized List<Zone> getAvailableZones() {
        return new ArrayList<Zone>(zones);
    }

    /** Every speaker here is open to grouping. */
    public synchronized List<Player> getPartyModeEnabledPlayers() {
        return new ArrayList<Player>(players);
    }

    /** A new zone of the players, led by the first; their former zones lose them. */
    public Error createZone(List<Player> members) {
        List<Event> events = new ArrayList<Event>();
        synchronized (this) {
            if (members == null || members.isEmpty()) {
                return Error.REQUEST;
            }
            if (!players.containsAll(members)) {
                return Error.INVALID_OBJECT;
            }
            for (Player player : members) {
                detach(player, events);
            }
            newZone(members, events);
        }
        fire(events);
        return Error.NONE;
    }

    /** The others join the lead's zone, which keeps its playlist and goes on playing. */
    public Error createZone(Player lead, List<Player> others) {
        List<Event> events = new ArrayList<Event>();
        synchronized (this) {
            Zone zone = zoneOf(lead);
            if (zone == null || !players.containsAll(others)) {
                return Error.INVALID_OBJECT;
            }
            for (Player player : others) {
                if (!zone.players.contains(player)) {
                    detach(player, events);
                    zone.players.add(player);
                }
            }
            events.add(playersChanged(zone));
        }
        fire(events);
        return Error.NONE;
    }

    /** The zone's members become exactly the players; the ones left out get zones of their own. */
    public Error editZone(Zone zone, List<Player> members) {
        List<Event> events = new ArrayList<Event>();
        synchronized (this) {
            if (!zones.contains(zone) || !players.containsAll(members)) {
                return Error.INVALID_OBJECT;
            }
            if (members.isEmpty()) {
                return Error.REQUEST;
            }
            List<Player> dropped = new ArrayList<Player>(zone.players);
            dropped.removeAll(members);
            zone.players.removeAll(dropped);
            for (Player player : members) {
                if (!zone.players.contains(player)) {
                    detach(player, events);
                    zone.players.add(player);
                }
            }
            events.add(playersChanged(zone));
            for (Player player : dropped) {
                newZone(Collections.singletonList(player), events);
            }
        }
        fire(events);
        return Error.NONE;
    }

    /** Every member ends up in a zone of its own; the lead keeps this one. */
    public Error deleteZone(Zone zone) {
        Player lead = zone.getLeadPlayer();
        return lead == null ? Error.INVALID_OBJECT : editZone(zone, Collections.singletonList(lead));
    }

    synchronized boolean isAvailable(Zone zone) {
        return zones.contains(zone);
    }

    synchronized Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    void fireVolume(final Player player) {
        final int volume = player.getVolume();
        fire(listener -> listener.onPlayerVolumeStateChanged(player, volume));
    }

    void fire(Event event) {
        fire(Collections.singletonList(event));
    }

    /** Sends the events, in order, to every listener on the main thread. */
    void fire(final List<Event> events) {
        handler().post(() -> {
            for (Event event : events) {
                for (IControllerEventListener listener : listeners) {
                    event.send(listener);
                }
            }
        });
    }

    private Zone zoneOf(Player player) {
        for (Zone zone : zones) {
            if (zone.players.contains(player)) {
                return zone;
            }
        }
        return null;
    }

    private void newZone(List<Player> members, List<Event> events) {
        final Zone zone = new Zone(this, "zone" + (++zoneCount), members);
        zones.add(zone);
        events.add(listener -> listener.onZoneAdded(zone));
    }

    /** Takes the player out of its zone; a zone left empty is gone, and stops. */
    private void detach(Player player, List<Event> events) {
        final Zone zone = zoneOf(player);
        if (zone == null) {
            return;
        }
        zone.players.remove(player);
        if (!zone.players.isEmpty()) {
            events.add(playersChanged(zone));
            return;
        }
        zones.remove(zone);
        zone.halt();
        events.add(listener -> listener.onZoneRemoved(zone));
    }

    private static Event playersChanged(final Zone zone) {
        return listener -> listener.onZonePlayersListChanged(zone);
    }
}
