/*
 * Writes fields of mixed bit widths with BitWriter and reads them back with BitReader, checking
 * that bits are packed most significant first with no gaps, that the last byte is padded, and that
 * reads and copies may start mid-byte.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitIoTest {

    @Test
    public void fieldsOfMixedWidthsReadBackAsWritten() {
        // The writes total 3+13+8+16+32+64+1 = 137 bits, which need 18 bytes.
        BitWriter w = new BitWriter(32);
        w.writeBits(0b101, 3);
        w.writeBits(0x1ABC, 13);
        w.writeByte((byte) -2);
        w.writeShort(0xBEEF);
        w.writeInt(-123456789);
        w.writeLong(0x0123456789ABCDEFL);
        w.writeBits(1, 1);

        BitReader r = new BitReader(w.toByteArray());
        assertEquals(0b101, r.readBits(3));
        assertEquals(0x1ABC, r.readBits(13));
        assertEquals((byte) -2, r.readByte());
        assertEquals((short) 0xBEEF, r.readShort());
        assertEquals(-123456789, r.readInt());
        assertEquals(0x0123456789ABCDEFL, r.readLong());
        assertEquals(1, r.readBits(1));
    }

    @Test
    public void partialBytesAreRoundedUpAndReadAcrossByteBorders() {
        BitWriter w = new BitWriter(4);
        w.writeBits(0b1011, 4);
        w.writeBits(0x1FF, 9);
        // Bits 1011 then 1 1111 1111 give 1011 1111 and 1111 1, padded with three zero bits: 0xBF,
        // 0xF8.
        assertArrayEquals(new byte[] {(byte) 0xBF, (byte) 0xF8}, w.toByteArray());

        // Starting 4 bits in, the bits of 0xAB 0xCD read as 1011 1100 = 0xBC, then 1101 = 0xD.
        BitReader r = new BitReader(new byte[] {(byte) 0xAB, (byte) 0xCD}, 4);
        assertEquals(0xBC, r.readBits(8));
        assertEquals(0xD, r.readBits(4));
    }

    @Test
    public void writeBytesTakesABitRangeOfTheSource() {
        byte[] src = {(byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
        BitWriter w = new BitWriter(3);
        w.writeBits(1, 1);
        // Copies 16 bits starting at bit 4 of the source, the nibbles B, C, D and E, after a
        // single 1 bit, so both the source and the target position are mid-byte.
        w.writeBytes(src, 4, 16);
        BitReader r = new BitReader(w.toByteArray());
        assertEquals(1, r.readBits(1));
        assertEquals(0xBCDE, r.readBits(16));
    }
}
