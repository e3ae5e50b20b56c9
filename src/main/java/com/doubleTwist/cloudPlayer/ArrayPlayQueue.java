/*
 * Keeps the ids in the order they were given, plus an order list of indexes into ids, so shuffling
 * only permutes order and never moves ids. position and upNext are places in order. While
 * unshuffled, order stays the identity (order[i] == i), so turning shuffle off can use the current
 * item's ids index as its new position. next, previous and setPosition use up or clear upNext,
 * which tells playNext and enqueue where the items already queued end. Callers must keep position
 * inside order, because getId and getCurrentId index it directly.
 */
package com.doubleTwist.cloudPlayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A play queue of item ids from one store (domain), with the position of the current item.
 * Shuffling keeps the current item first and plays the others in random order; turning it off
 * goes back to the order given, at the current item. Serializable, so it can travel in an intent.
 */
public class ArrayPlayQueue implements PlayQueue, Serializable {
	private final ArrayList<Object> ids;
	/**
	 * The play order: indexes into ids.
	 */
	private final ArrayList<Integer> order = new ArrayList<>();
	private final Class domain;
	private int position;
	/**
	 * How many items after the current one were added with playNext or enqueue.
	 */
	private int upNext = 0;
	private boolean shuffled = false;
	private RepeatMode repeatMode = RepeatMode.NONE;

	public ArrayPlayQueue(List<Object> ids, int position, Class domain) {
		this.ids = new ArrayList<>(ids);
		this.position = position;
		this.domain = domain;
		for (int i = 0; i < ids.size(); i++)
			order.add(i);
	}

	public static ArrayPlayQueue create(List<Long> ids, Class domain) {
		return new ArrayPlayQueue(new ArrayList<Object>(ids), 0, domain);
	}

	public void setShuffled(boolean shuffled) {
		if (shuffled != this.shuffled && !order.isEmpty()) {
			// remove(position) below gets an int, so it removes by place, not by Integer value.
			Integer current = order.get(position);
			if (shuffled) {
				order.remove(position);
				Collections.shuffle(order);
				order.add(0, current);
				position = 0;
			} else {
				Collections.sort(order);
				// Sorting restores the identity order, so the current item's ids index is also its
				// place; for example, order [2,0,1] at position 0 sorts to [0,1,2] with position
				// 2.
				position = current;
			}
			upNext = 0;
		}
		this.shuffled = shuffled;
	}

	public boolean isShuffled() {
		return shuffled;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public Class getDomain() {
		return domain;
	}

	/**
	 * The current item's id, or null when the queue is empty.
	 */
	public Object getCurrentId() {
		return order.isEmpty() ? null : ids.get(order.get(position));
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Makes the item at that place of the play order the current one.
	 */
	public void setPosition(int position) {
		this.position = position;
		upNext = 0;
	}

	/**
	 * The id at that place of the play order.
	 */
	public Object getId(int position) {
		return ids.get(order.get(position));
	}

	public int size() {
		return ids.size();
	}

	/**
	 * Moves to the next item: at the end the queue starts again with repeat ALL, else it stays and
	 * false is returned. When the item ended by itself (userAction false), repeat ONE keeps it.
	 */
	public boolean next(boolean userAction) {
		if (order.isEmpty())
			return false;
		if (!userAction && repeatMode == RepeatMode.ONE)
			return true;
		if (position + 1 < order.size()) {
			position++;
			// Each step forward uses up one queued item, never going below zero.
			upNext = Math.max(0, upNext - 1);
			return true;
		}
		if (repeatMode != RepeatMode.ALL)
			return false;
		position = 0;
		upNext = 0;
		return true;
	}

	/**
	 * Moves to the previous item; at the start it goes to the last with repeat ALL, else it stays
	 * and false is returned.
	 */
	public boolean previous() {
		if (position > 0)
			position--;
		else if (repeatMode == RepeatMode.ALL && !order.isEmpty())
			position = order.size() - 1;
		else
			return false;
		upNext = 0;
		return true;
	}

	/**
	 * Inserts ids at index of the play order; the current item stays current.
	 */
	public void add(int index, List<Object> newIds) {
		for (int i = 0; i < newIds.size(); i++)
			order.add(index + i, shuffled ? ids.size() + i : index + i);
		if (shuffled) {
			ids.addAll(newIds);
		} else {
			ids.addAll(index, newIds);
			for (int i = index + newIds.size(); i < order.size(); i++)
				order.set(i, i);
		}
		// Example: with 3 items at position 1, adding 2 at index 0 moves position to 3, so the
		// same item stays current. In an empty queue position stays 0, which is the first new
		// item.
		if (index <= position && order.size() > newIds.size())
			position += newIds.size();
	}

	/**
	 * Plays the ids right after the current item.
	 */
	public void playNext(List<Object> newIds) {
		// Clamped to the size, so an empty queue takes the ids at 0.
		add(Math.min(position + 1, order.size()), newIds);
		upNext += newIds.size();
	}

	/**
	 * Plays the ids after the items already added with playNext or enqueue.
	 */
	public void enqueue(List<Object> newIds) {
		add(Math.min(position + 1 + upNext, order.size()), newIds);
		upNext += newIds.size();
	}

	@Override
	public String toString() {
		ArrayList<Object> playOrder = new ArrayList<>();
		for (Integer index : order)
			playOrder.add(ids.get(index));
		return "ArrayPlayQueue" + playOrder + " at " + position + (shuffled ? ", shuffled" : "") + ", repeat " + repeatMode + " of " + domain.getSimpleName();
	}
}
