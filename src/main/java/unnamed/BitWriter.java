/*
 * Packs values most significant bit first into a caller-supplied byte array at a running bit
 * position. Every typed write ends in writeBits(long,int), which fills the rest of a partial byte,
 * then stores whole bytes, then puts any leftover bits at the top of one more byte. The array
 * never grows, so it must already be large enough. toByteArray trims the result to the bytes that
 * bitCount touches.
 */
package unnamed;

public class BitWriter {

    private byte[] buffer;
    /**
     * Absolute position of the next bit to write, counted from the first bit of the buffer.
     */
    private int bitCount;

    public BitWriter(byte[] buf) {
        this(buf, 0);
    }

    public BitWriter(int initialCapacity) {
        this(new byte[initialCapacity], 0);
    }

    public BitWriter(byte[] buf, int offset) {
        buffer = buf;
        bitCount = offset;
    }

    public byte[] toByteArray() {
        // round the bit count up to whole bytes
        int bytes = bitCount % 8 == 0 ? bitCount : (bitCount / 8 + 1) * 8;
        bytes /= 8;
        if (buffer.length == bytes) {
            // The same array is returned, with no copy, when it holds exactly that many bytes.
            return buffer;
        }
        byte[] b = new byte[bytes];
        System.arraycopy(buffer, 0, b, 0, bytes);
        return b;
    }

    public void writeByte(byte b) {
        writeBits(b, 8);
    }

    public void writeBits(byte b, int bits) {
        // Masking with 0xFF stops sign extension, so (byte)-1 is written as 255.
        writeBits((long)(b & 0x00FF), bits);
    }

    public void writeShort(int value) {
        writeBits((long) (value & 0x0000FFFF), 16);
    }

    public void writeInt(long value) {
        writeBits(0x00000000FFFFFFFFL & value, 32);
    }

    public void writeInt(int value) {
        writeBits(value, 32);
    }

    public void writeLong(long value) {
        writeBits(value, 64);
    }

    public void writeByte(long b) {
        writeBits(0x00000000000000FFL & b, 8);
    }

    public void writeBits(int i, int bits) {
        writeBits(0x00000000FFFFFFFFL & i, bits);
    }

    public void writeBits(long l, int bits) {
        int pos = bitCount / 8;
        // w is the number of free bits left in the current byte; 8 means aligned.
        int w = 8 - (bitCount % 8);
        
        if ( w != 8) {
            //first fill bytes until next byte alignment
            int b = Math.min(bits, w);
            int mask = (1 << b) - 1; 
            // This takes the top b bits. With bitCount 5 and 0xAB written as 8 bits, 101 goes into
            // the low three bits of byte 0 and the tail step puts 01011000 into byte 1.
            long v = mask & (l >>> (bits - b)); 
            if (b < w) {
                v <<= (w - b);
            } 
            buffer[pos] |= v;    
            bits -= b;
            pos++;
            bitCount += b;
        } 
        
        while (bits >= 8) {
            bits -= 8;
            // Whole bytes are assigned, not ORed, and are taken from the high end of l downward.
            buffer[pos] = (byte) ((l >>> bits) & 0xFF);
            bitCount += 8;
            pos++;
        }
        if (bits > 0) {
            long mask = (1L << bits) - 1;
            long v = mask & l;
            v <<= (8 - bits);
            buffer[pos] = (byte)v;
            bitCount += bits;
        }
    }

    public void writeBytes(byte b[]) {
        writeBytes(b, 0, b.length * 8);
    }

    public void writeBytes(byte b[], int offset, int length) {
        int pos = offset / 8;
        int w = 8 - (offset % 8);
        int bits = length;
        if (w != 8) {
            //first fill bytes until next byte alignment
            int b0 = Math.min(bits, w);
            // Takes the w bits from the source bit offset to the end of that source byte.
            int mask = (1 << w) - 1;
            int bv = mask & b[pos];
            if (b0< w) {
                // When fewer bits are wanted, the unused low bits are shifted away.
                bv >>>= (w - b0);
            } else {
                pos++;
            }
            writeBits(bv, b0);    
            bits -= b0;
        }

        while (bits >= 8) {
            writeByte(b[pos++]);
            bits-=8;

        }
        if (bits > 0) {
            // The top bits of the source byte become low bits, and writeBits keeps only those.
            int v = b[pos] >>> (8 - bits);
            writeBits(v, bits);
        }
    }

    public void setBuffer(byte[] buf, int initBits) {
        // Replaces the target array and the position without clearing any data.
        buffer = buf;
        bitCount = initBits;
    }

    public void setBitCount(int i) {
        bitCount = i;
    }

}
