package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * An object that encapsulates a playlist, exposed as a list of MediaItemWrapper objects
 *
 * @see MediaItemWrapper
 */
public class PlaylistSnapshot
{
    /** List of MediaItemWrapper objects associated with the playlist */
    private final List<MediaItemWrapper> items = new ArrayList<MediaItemWrapper>();
    /** User data associated with the playlist */
    private String userData;

    public PlaylistSnapshot() {}

    /**
     * Copies the given list, so later changes to the argument do not affect this snapshot. Null
     * yields an empty snapshot.
     */
    public PlaylistSnapshot(List<MediaItemWrapper> items) {
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /**
     * Out-of-range indexes, including -1, return null instead of throwing.
     */
    public MediaItemWrapper getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }

        return null;
    }

    /**
     * Getter method for list of playlist items
     * @return Copy of the list of media items that make up the playlist
     */
    public List<MediaItemWrapper> getItems() {
        List<MediaItemWrapper> copy = new ArrayList<MediaItemWrapper>();
        copy.addAll(items);
        return copy;
    }

    /**
     * Sets user data for this playlist object
     * @param userData The user data
     */
    public void setUserData(String userData) {
        this.userData = userData;
    }

    /**
     * Replaces the contents with a copy of items; null just empties the list.
     */
    public void setItems(List<MediaItemWrapper> items) {
        this.items.clear();

        if (items != null) {
            this.items.addAll(items);
        }
    }

    /**
     * Removes the items only; user data is kept.
     */
    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    /**
     * Gets user data associated with this playlist
     * @return The user data
     */
    public String getUserData() {
        return userData;
    }
}
