/*
 * Tests ArrayPlayQueue with plain JUnit. Queues are built from an id list and a start index, and
 * ahead walks next(true) from the current item until it returns false. The tests cover shuffle
 * order, repeat modes at both ends of the queue, and where added items land around the current
 * one.
 */
package unnamed;

import com.doubleTwist.cloudPlayer.ArrayPlayQueue;
import com.doubleTwist.cloudPlayer.PlayQueue.RepeatMode;
import com.doubleTwist.providers.NGMediaStore;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayQueueTest {
	private static ArrayPlayQueue queue(int position, Object... ids) {
		return new ArrayPlayQueue(Arrays.asList(ids), position, NGMediaStore.Domain.class);
	}

	/**
	 * The ids from the current one to the end.
	 */
	private static List<Object> ahead(ArrayPlayQueue queue) {
		List<Object> ids = new ArrayList<>();
		// The do-while records the current id even when next fails at once. It leaves the queue on
		// its last item.
		do {
			ids.add(queue.getCurrentId());
		} while (queue.next(true));
		return ids;
	}

	@Test
	public void shuffleKeepsTheCurrentItemAndCoversEveryOtherOne() {
		for (int start = 0; start < 5; start++) {
			ArrayPlayQueue queue = queue(start, 10L, 11L, 12L, 13L, 14L);
			queue.setShuffled(true);
			List<Object> played = ahead(queue);
			// Ids are 10 plus their index, so start 3 must begin with 13.
			assertEquals(10L + start, played.get(0));
			assertEquals(new HashSet<Object>(Arrays.asList(10L, 11L, 12L, 13L, 14L)), new HashSet<>(played));
			assertEquals(5, played.size());
		}
		ArrayPlayQueue queue = queue(0, 10L, 11L, 12L);
		queue.setShuffled(true);
		queue.next(true);
		Object current = queue.getCurrentId();
		queue.setShuffled(false);
		assertEquals(current, queue.getCurrentId());
		// Expects the ids from current onward in list order; for example, current 11 gives [11,
		// 12].
		assertEquals(Arrays.asList(10L, 11L, 12L).subList((int) ((Long) current - 10), 3), ahead(queue));
	}

	@Test
	public void repeatModesAtTheEndsOfTheQueue() {
		ArrayPlayQueue queue = queue(2, 1L, 2L, 3L);
		assertFalse(queue.next(false));
		assertFalse(queue.next(true));
		assertEquals(3L, queue.getCurrentId());

		queue.setRepeatMode(RepeatMode.ONE);
		assertTrue(queue.next(false));
		assertEquals(3L, queue.getCurrentId());
		// Repeat ONE holds the item for next(false) only; next(true) still stops at the end.
		assertFalse(queue.next(true));

		queue.setRepeatMode(RepeatMode.ALL);
		assertTrue(queue.next(false));
		assertEquals(1L, queue.getCurrentId());
		// With repeat ALL both directions wrap: from 3 forward to 1, then back to 3.
		assertTrue(queue.previous());
		assertEquals(3L, queue.getCurrentId());

		queue = queue(0, 1L, 2L);
		assertFalse(queue.previous());
		assertEquals(1L, queue.getCurrentId());
	}

	@Test
	public void addedItemsKeepTheCurrentOneAndGoToTheEndWhenShuffleEnds() {
		ArrayPlayQueue queue = queue(1, 1L, 2L, 3L);
		// Index 0 lies before the current item, so only 2 and 3 remain ahead.
		queue.add(0, Arrays.<Object>asList(7L));
		assertEquals(Arrays.<Object>asList(2L, 3L), ahead(queue));

		queue = queue(0, 1L, 2L, 3L);
		queue.setShuffled(true);
		queue.playNext(Arrays.<Object>asList(8L));
		queue.enqueue(Arrays.<Object>asList(9L));
		queue.next(true);
		assertEquals(8L, queue.getCurrentId());
		queue.next(true);
		assertEquals(9L, queue.getCurrentId());
		// Leaving shuffle keeps 9 current with nothing after it, so the added items end up last.
		queue.setShuffled(false);
		assertEquals(Arrays.<Object>asList(9L), ahead(queue));
	}
}
