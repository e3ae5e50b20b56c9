/*
 * Checks how DnsNameCodec handles names stored as length-prefixed labels. It covers encoding,
 * readName reading from a stream positioned inside a message, and readNameAt reading at an offset,
 * both following compression pointers. It also covers the IllegalStateException thrown for a
 * pointer loop or for a label that runs past the end.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;

import org.junit.Test;

public class DnsNameCodecTest {

    /**
     * Gives a stream that starts at offset, while the whole array stays available for resolving
     * pointers.
     */
    private static DataInputStream at(byte[] message, int offset) {
        return new DataInputStream(new ByteArrayInputStream(message, offset, message.length - offset));
    }

    @Test
    public void encodedNameReadsBack() throws Exception {
        byte[] encoded = DnsNameCodec.encodeName("_raop._tcp.local");
        assertArrayEquals(new byte[] {5, '_', 'r', 'a', 'o', 'p', 4, '_', 't', 'c', 'p',
                5, 'l', 'o', 'c', 'a', 'l', 0}, encoded);
        assertEquals("_raop._tcp.local", DnsNameCodec.readName(at(encoded, 0), encoded));
        // the root name, "" as readName gives it, is the zero byte alone
        assertArrayEquals(new byte[] {0}, DnsNameCodec.encodeName(""));
    }

    @Test
    public void labelsAreRawUtf8AndKeepTheirDots() throws Exception {
        byte[] encoded = DnsNameCodec.encodeName("Mr\\. K\u00fcche.local");
        // The escaped dot stays inside one label, so 'Mr. Küche' is a single label of 10 UTF-8
        // bytes: eight ASCII characters plus two bytes for the ü.
        assertEquals(10, encoded[0]);
        assertEquals("Mr. K\u00fcche", new String(encoded, 1, 10, "UTF-8"));
        assertEquals("Mr\\. K\u00fcche.local", DnsNameCodec.readName(at(encoded, 0), encoded));
        assertEquals("Mr\\. K\u00fcche.local",
                DnsNameCodec.readNameAt(encoded, 0, new HashSet<Integer>()));
    }

    @Test
    public void compressionPointersFollowIntoTheMessage() throws Exception {
        // offset 0: "local", offset 7: "tv" then a pointer to offset 0
        byte[] message = {5, 'l', 'o', 'c', 'a', 'l', 0, 2, 't', 'v', (byte) 0xC0, 0};
        DataInputStream in = at(message, 7);
        assertEquals("tv.local", DnsNameCodec.readName(in, message));
        // The stream stops after the two pointer bytes, because the labels pointed to are read
        // from the array, not from the stream.
        assertEquals(0, in.available());
        assertEquals("tv.local", DnsNameCodec.readNameAt(message, 7, new HashSet<Integer>()));
    }

    @Test(expected = IllegalStateException.class)
    public void pointerLoopsAreRefused() throws Exception {
        // The pointer at offset 2 leads back to offset 0, whose label 'a' is followed by the same
        // pointer again, so reading would never end.
        byte[] message = {1, 'a', (byte) 0xC0, 0};
        DnsNameCodec.readName(at(message, 2), message);
    }

    @Test(expected = IllegalStateException.class)
    public void labelsRunningPastTheMessageAreRefused() {
        // The first label claims 9 bytes, but only 2 follow it.
        DnsNameCodec.readNameAt(new byte[] {9, 'a', 'b'}, 0, new HashSet<Integer>());
    }
}
