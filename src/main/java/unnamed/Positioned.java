/*
 * Lets a view holder store and return an int position through a getter and setter.
 */
package unnamed;

/**
 * A view holder that remembers a position for the drag helper.
 */
public interface Positioned {
	int getStoredPosition();

	void setStoredPosition(int position);
}
