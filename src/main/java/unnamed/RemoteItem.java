/*
 * Exposes the URL of an item held in a remote library.
 */
package unnamed;

/**
 * An item of a cloud store's library.
 */
public interface RemoteItem {
	String getUrl();
}
