/*
 * Holds the repeat modes that decide what plays when an item or the queue ends.
 */
package com.doubleTwist.cloudPlayer;

/**
 * A queue the player plays through.
 */
public interface PlayQueue {
	/**
	 * NONE stops at the end of the queue, ALL starts it again, ONE plays the current item again
	 * when it ends.
	 */
	enum RepeatMode {
		NONE, ONE, ALL
	}
}
