/*
 * Checks RingBuffer, a fixed-capacity byte queue: data written across the end of its array reads
 * back in order, writes take only what fits, out-of-range arguments move nothing, and awaitData
 * blocks until data exists.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RingBufferTest {

    @Test
    public void dataWrapsAroundTheEndInOrder() {
        // With capacity 8, after 6 bytes in and 6 out, the next 5 bytes fill slots 6, 7, 0, 1 and
        // 2, so the read has to join two pieces.
        RingBuffer ring = new RingBuffer(8);
        byte[] out = new byte[8];
        assertEquals(6, ring.write(new byte[] {1, 2, 3, 4, 5, 6}, 0, 6));
        assertEquals(6, ring.read(out, 0, 6));
        assertEquals(5, ring.write(new byte[] {7, 8, 9, 10, 11}, 0, 5));
        assertEquals(5, ring.getSize());
        // Reading at offset 1 keeps out[0] as 1 from the first read, and the last two slots stay
        // 0.
        assertEquals(5, ring.read(out, 1, 8 - 1));
        assertArrayEquals(new byte[] {1, 7, 8, 9, 10, 11, 0, 0}, out);
        assertEquals(0, ring.getSize());
    }

    @Test
    public void writeTakesOnlyWhatFitsAndBadRangesMoveNothing() {
        RingBuffer ring = new RingBuffer(4);
        // Six bytes are offered but only four fit, and the return value says how many were taken.
        assertEquals(4, ring.write(new byte[] {1, 2, 3, 4, 5, 6}, 0, 6));
        assertEquals(0, ring.getFreeSpace());
        assertEquals(0, ring.write(new byte[] {7}, 0, 1));
        // Offset 1 plus length 2 overruns a two-byte array, so the read returns 0 even though data
        // is waiting, and so does the write below.
        assertEquals(0, ring.read(new byte[2], 1, 2));
        assertEquals(0, ring.write(new byte[2], 1, 2));
        assertEquals(4, ring.getSize());
        ring.clear();
        assertEquals(4, ring.getFreeSpace());
    }

    @Test(timeout = 5000)
    public void awaitDataIsWokenByAWrite() throws Exception {
        final RingBuffer ring = new RingBuffer(4);
        final boolean[] woken = new boolean[1];
        Thread reader = new Thread(() -> woken[0] = ring.awaitData());
        reader.start();
        // The write is made only once the reader is parked in awaitData, so the wake-up path is
        // what gets tested.
        while (reader.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        ring.write(new byte[] {1}, 0, 1);
        reader.join();
        assertTrue(woken[0]);
        // a write made before the reader waits still wakes it
        ring.write(new byte[] {2}, 0, 1);
        assertTrue(ring.awaitData());
    }
}
