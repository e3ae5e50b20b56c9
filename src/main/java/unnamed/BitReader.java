/*
 * Reads big-endian, most-significant-bit-first values of up to 64 bits from a byte array, with one
 * bit cursor that every read moves forward. The narrower readers call readBits and cut its
 * unsigned result down to their type, so 0xFF read through readByte gives -1.
 */
package unnamed;

public class BitReader {
	/**
	 * Cursor counted in bits, not bytes, including the start value passed to the constructor.
	 */
	private int bitPosition;
	private byte[] data;

	public BitReader(byte[] data) {
		this(data, 0);
	}

	public BitReader(byte[] data, int position) {
		this.data = data;
		this.bitPosition = position;
	}

	public byte readByte() {
		return readByteBits(8);
	}

	public void setBitPosition(int pos) {
		bitPosition = pos;
	}

	public byte readByteBits(int size) {
		long b = readBits(size);

		return (byte) (b & 0xff);
	}

	public short readShort() {
		return readShortBits(16);
	}

	public int readInt() {
		return readIntBits(32);
	}

	public short readShortBits(int size) {
		long s = readBits(size);

		return (short) (s & 0xffff);
	}

	public int readIntBits(int size) {
		long i = readBits(size);

		return (int) (i & 0xffffffff);
	}

	public long readLong() {
		return readBits(64);
	}

	public long readBits(int size) {
		long result = 0;
		int pos = bitPosition / 8;

		// Bits still unread in the current byte; 8 means the cursor sits on a byte boundary.
		int remaining = 8 - (bitPosition % 8);

		if (remaining != 8) {
			int extract = Math.min(size, remaining);

			// Example: bitPosition 3 and size 4 give remaining 5 and extract 4, so the byte shifts
			// right 1 and its low 4 bits are bits 3 to 6 counted from the top.
			byte b = (extract >= remaining) ? data[pos] : (byte) (data[pos] >>> (remaining - extract));

			// Take the leftover bits of the partially read byte as the top bits of the result
			result |= ((long) (b & ((1 << extract) - 1)) << (size - extract));

			size -= extract;

			pos++;

			bitPosition += extract;
		}

		while (size >= 8) {
			size -= 8;

			long b = data[pos] & 0xffL;

			result |= b << size;

			pos++;

			bitPosition += 8;
		}

		if (size > 0) {
			long b = data[pos] & 0xffL;

			result |= b >>> (8 - size);

			bitPosition += size;
		}

		return result;
	}
}
