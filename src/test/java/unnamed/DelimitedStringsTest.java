/*
 * Checks the key format of DelimitedStrings, where path segments are joined by '/', followed by
 * '|' and a tail. It also checks the getters that split such keys back apart and return null when
 * a part is absent.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DelimitedStringsTest {

    @Test
    public void keysSplitBackIntoSegmentsAndTail() {
        String key = DelimitedStrings.encodeKey("x", "a", "b");
        assertEquals("a/b|x", key);
        assertArrayEquals(new String[] {"a", "b"}, DelimitedStrings.splitBeforePipe(key));
        assertEquals("x", DelimitedStrings.getAfterPipe(key));
        assertEquals("b", DelimitedStrings.getSecondSegment(key));
        assertEquals("|x", DelimitedStrings.encodeKey("x"));
        // A null tail also leaves out the '|', so the key is just the path.
        assertEquals("a", DelimitedStrings.encodeKey(null, "a"));
        assertEquals("a/b", DelimitedStrings.joinPath("a", "b"));
    }

    @Test
    public void missingPartsGiveNull() {
        assertNull(DelimitedStrings.getAfterPipe("a/b"));
        assertNull(DelimitedStrings.getSecondSegment("a|x"));
        // Three segments give null, but an empty third segment before the '|' still yields the
        // second one.
        assertNull(DelimitedStrings.getSecondSegment("a/b/c|x"));
        assertEquals("b", DelimitedStrings.getSecondSegment("a/b/|x"));
    }
}
