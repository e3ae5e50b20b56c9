/*
 * Converts between BigInteger values and unsigned big-endian byte arrays, with no sign byte.
 */
package unnamed;

import java.math.BigInteger;

/**
 * Converts between non-negative numbers and their unsigned big-endian bytes.
 */
public class BigIntegers {
	public static BigInteger fromUnsignedByteArray(byte[] bytes) {
		// Signum 1 reads the bytes as a magnitude: {0xFF} gives 255, not -1.
		return new BigInteger(1, bytes);
	}

	/**
	 * The shortest bytes, without the sign byte BigInteger.toByteArray adds before a high bit.
	 */
	public static byte[] asUnsignedByteArray(BigInteger value) {
		byte[] bytes = value.toByteArray();
		// For example, 255 encodes as {0x00, 0xFF} and becomes {0xFF}; zero stays {0}.
		if (bytes.length > 1 && bytes[0] == 0) {
			byte[] unsigned = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
			return unsigned;
		}
		return bytes;
	}
}
