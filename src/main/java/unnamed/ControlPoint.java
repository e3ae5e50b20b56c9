package unnamed;

/**
 * Holds playback items and connection state. Listener receives completion, state change and status
 * update events.
 */
public abstract class ControlPoint {

    protected Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onCompletion();

        void onStateChanged();

        void onStatusUpdated();
    }

    public abstract int getCount();

    public abstract PlaybackItem getItem(String id);

    public abstract void addItem(PlaybackItem item);

    public abstract void addItem(PlaybackItem item, boolean flag);

    public abstract void updateItem(PlaybackItem item);

    public abstract void setState(int newState);

    public abstract void clearItems();

    public abstract void removeItem(PlaybackItem item);

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    /**
     * Shorthand for setActive(true).
     */
    public void activate() {
        setActive(true);
    }

    public abstract boolean isActive();

    public abstract void setActive(boolean active);

    /**
     * Does nothing by default. Subclasses override it when they need reset handling.
     */
    public void onReset() {
    }

    public abstract void setProperty(String property, Object value);

}
