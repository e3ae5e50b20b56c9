/*
 * Declares how a linked account exposes its library for looking up items.
 */
package unnamed;

/**
 * A cloud store linked to the app: its library finds the stream of an item by media id.
 */
public interface CloudAccount {
	interface Library {
		RemoteItem findItem(String mediaId);
	}

	Library getLibrary();
}
