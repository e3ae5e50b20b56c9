package unnamed;

/**
 * Constants are compared by ordinal, so append new ones at the end.
 */
public enum PlayLoopMode {
	NONE, ONE, ALL
}
