/*
 * Draws bounded random longs without modulo bias.
 */
package unnamed;

import java.util.Random;

public class RandomUtils {
	/**
	 * A uniformly drawn long in [0, bound); bound must be positive.
	 */
	public static long nextLong(Random random, long bound) {
		long bits;
		long value;
		// Draws again when the draw falls in the last, incomplete run of bound values.
		do {
			// The unsigned shift leaves bits in [0, 2^63), so the remainder is never negative.
			bits = random.nextLong() >>> 1;
			value = bits % bound;
		} while (bits - value + (bound - 1) < 0);

		return value;
	}
}
