/*
 * Declares the abstract contract for driving playback on a device: connecting to a route,
 * enqueueing, playing, seeking, pausing, resuming, volume, status queries and release. The single
 * Listener, set through setListener, receives completion, state-change and status-update
 * callbacks.
 */
package unnamed;

/**
 * Holds playback items and connection state. Listener receives completion, state change and status
 * update events.
 */
public abstract class ControlPoint {

    /**
     * Stays null until setListener is called, so code that fires events must allow for a missing
     * listener.
     */
    protected Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onCompletion();

        void onStateChanged();

        void onStatusUpdated();
    }

    public abstract int getVolume();

    public abstract PlaybackItem remove(String id);

    public abstract void play(PlaybackItem item);

    public abstract void getStatus(PlaybackItem item, boolean notify);

    public abstract void enqueue(PlaybackItem item);

    public abstract void setVolume(int volume);

    public abstract void stop();

    public abstract void seek(PlaybackItem item);

    public abstract void pause();

    public abstract void resume();

    public abstract boolean isConnected();

    /**
     * Shorthand for release(true).
     */
    public void release() {
        release(true);
    }

    public abstract boolean isActive();

    public abstract void release(boolean stopPlaying);

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void onReset() {
    }

    public abstract void connect(String routeId, Object device);

}
