package com.doubleTwist.widget;

/**
 * The play queue's artwork strip. Only the type of its items is needed so far.
 */
public class DTSlidingQueueView {
	/**
	 * Artwork the strip can show.
	 */
	public interface ArtworkItem {
	}
}
