package com.qualcomm.qce.allplay.controllersdk;

/**
 * Stand-in (AllPlay controller SDK): one in-memory speaker: volume 30 of 100, party mode on,
 * volume changes allowed, interruptible. Its id is stable for its name.
 */
public class Player {
    private final PlayerManager manager;
    private final String id;
    private final String name;
    int volume = 30;

    Player(PlayerManager manager, String id, String name) {
        this.manager = manager;
        this.id = id;
        this.name = name;
    }

    public String getID() {
        return id;
    }

    public String getDisplayName() {
        return name;
    }

    public int getVolume() {
        synchronized (manager) {
            return volume;
        }
    }

    public int getMaxVolume() {
        return 100;
    }

    public boolean isVolumeEnabled() {
        return true;
    }

    /** Clamps to 0..100 and reports the new volume. */
    public Error setVolume(int volume) {
        synchronized (manager) {
            this.volume = Math.max(0, Math.min(getMaxVolume(), volume));
        }
        manager.fireVolume(this);
        return Error.NONE;
    }

    @Override
    public String toString() {
        return name;
    }
}
