package com.doubleTwist.cloudPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A play queue of item ids from one store (domain), with the position of the current item.
 * Shuffling keeps the current item first and plays the others in random order.
 */
public class ArrayPlayQueue {
	private final ArrayList<Object> ids;
	private final Class domain;
	private int position;
	private boolean shuffled = false;

	public ArrayPlayQueue(List<Object> ids, int position, Class domain) {
		this.ids = new ArrayList<>(ids);
		this.position = position;
		this.domain = domain;
	}

	public void setShuffled(boolean shuffled) {
		if (shuffled && !this.shuffled && ids.size() > 1) {
			Object current = ids.remove(position);
			Collections.shuffle(ids);
			ids.add(0, current);
			position = 0;
		}
		this.shuffled = shuffled;
	}

	public int getPosition() {
		return position;
	}

	public int size() {
		return ids.size();
	}

	/**
	 * Inserts ids at index; the current item stays current.
	 */
	public void add(int index, List<Object> newIds) {
		if (index <= position && !ids.isEmpty())
			position += newIds.size();
		ids.addAll(index, newIds);
	}

	@Override
	public String toString() {
		return "ArrayPlayQueue" + ids + " at " + position + (shuffled ? ", shuffled" : "") + " of " + domain.getSimpleName();
	}
}
