/*
 * Feeds hand-built TXT record data to TxtRecord and checks the attribute map it builds. parse also
 * asserts that getRdata returns the input bytes unchanged, so every case checks the round trip as
 * well.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Map;

import org.junit.Test;

public class TxtRecordTest {

    private static Map<String, byte[]> parse(byte[] rdata) throws Exception {
        TxtRecord txt = new TxtRecord();
        // The same bytes go in both as a stream and as the array, with their full length.
        txt.read(new DataInputStream(new ByteArrayInputStream(rdata)), rdata, rdata.length);
        assertArrayEquals(rdata, txt.getRdata());
        return txt.getAttributes();
    }

    @Test
    public void keysValuesAndFlagsKeepTheirOrder() throws Exception {
        // Each string is a length byte and then its text: "a=bcd", "pw", "k=x=y". Only the first
        // '=' splits, and a key without '=' maps to EMPTY_BYTES.
        Map<String, byte[]> map = parse(new byte[] {5, 'a', '=', 'b', 'c', 'd', 2, 'p', 'w',
                5, 'k', '=', 'x', '=', 'y'});
        assertArrayEquals(new String[] {"a", "pw", "k"}, map.keySet().toArray());
        assertEquals("bcd", new String(map.get("a")));
        assertArrayEquals(TxtRecord.EMPTY_BYTES, map.get("pw"));
        assertEquals("x=y", new String(map.get("k")));
    }

    @Test
    public void multiByteKeysDecodeAfterTheFirstString() throws Exception {
        // "a=b", then "k\u00e9=1" and "\u30a2" (three bytes, ending its key)
        Map<String, byte[]> map = parse(new byte[] {3, 'a', '=', 'b', 5, 'k', (byte) 0xC3,
                (byte) 0xA9, '=', '1', 3, (byte) 0xE3, (byte) 0x82, (byte) 0xA2});
        assertArrayEquals(new String[] {"a", "k\u00e9", "\u30a2"}, map.keySet().toArray());
    }

    @Test
    public void aZeroLengthOrAnOverrunDiscardsEverything() throws Exception {
        // A 0 length byte, or a length of 9 with only one byte left, also drops the valid "a=b"
        // before it.
        assertTrue(parse(new byte[] {3, 'a', '=', 'b', 0, 1, 'c'}).isEmpty());
        assertTrue(parse(new byte[] {3, 'a', '=', 'b', 9, 'c'}).isEmpty());
        assertTrue(parse(new byte[0]).isEmpty());
    }
}
