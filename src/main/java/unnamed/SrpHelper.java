/*
 * Collects the big-integer building blocks of an SRP exchange: modular exponentiation, hashing of
 * numbers through a caller-supplied MessageDigest, random private values, and the client's shared
 * secret. Each hash helper feeds the digest and finishes with digest(), which resets it, so the
 * same MessageDigest can be passed to the next call. Numbers are hashed as unsigned bytes, either
 * at minimal length or left-padded to the modulus byte length.
 */
package unnamed;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class SrpHelper implements Serializable {
    protected SecureRandom random;

    SrpHelper() {
        this.random = new SecureRandom();
    }

    /**
     * Arguments run modulus first, then base and exponent, unlike BigInteger.modPow(exponent,
     * modulus).
     */
    public BigInteger modPow(final BigInteger modulus, final BigInteger base, final BigInteger exponent) {
        return base.modPow(exponent, modulus);
    }

    /**
     * Computes H(prefix followed by H(data)). The first digest call hashes data and resets the
     * digest, so the prefix starts a fresh hash.
     */
    public BigInteger hashNested(final MessageDigest messageDigest, final byte[] prefix, final byte[] data) {
        final byte[] digest = messageDigest.digest(data);
        messageDigest.update(prefix);
        messageDigest.update(digest);
        return BigIntegers.fromUnsignedByteArray(messageDigest.digest());
    }

    public BigInteger randomPrivateValue(final BigInteger modulus, final SecureRandom secureRandom) {
        // At most 256 bits, or half the modulus length if smaller. For example, a 2048-bit modulus
        // gives 256, so the result lies in [2^255, modulus-1]; a 128-bit modulus gives 64, so the
        // result lies in [2^63, modulus-1].
        final int minBits = Math.min(256, modulus.bitLength() / 2);
        return this.randomInRange(BigInteger.ONE.shiftLeft(minBits - 1), modulus.subtract(BigInteger.ONE), secureRandom);
    }

    /**
     * BigInteger.mod throws ArithmeticException unless divisor is positive.
     */
    public boolean isNotMultipleOf(final BigInteger divisor, final BigInteger value) {
        return !value.mod(divisor).equals(BigInteger.ZERO);
    }

    // Left-pads the unsigned bytes of the value with zeros up to the given length.
    protected byte[] toPaddedBytes(final BigInteger value, final int length) {
        final byte[] bytes = BigIntegers.asUnsignedByteArray(value);
        byte[] padded;
        // A value already at or above the length is returned as is, not truncated. For example,
        // 0x1234 at length 4 becomes 00 00 12 34.
        if (bytes.length < length) {
            padded = new byte[length];
            System.arraycopy(bytes, 0, padded, length - bytes.length, bytes.length);
        }
        else {
            padded = bytes;
        }
        return padded;
    }

    public BigInteger hashSequence(final MessageDigest messageDigest, final BigInteger first, final BigInteger second, final BigInteger third) {
        // Three minimal-length encodings are concatenated with no padding between them, giving the
        // same bytes as hashTriple.
        messageDigest.update(BigIntegers.asUnsignedByteArray(first));
        messageDigest.update(BigIntegers.asUnsignedByteArray(second));
        messageDigest.update(BigIntegers.asUnsignedByteArray(third));
        return BigIntegers.fromUnsignedByteArray(messageDigest.digest());
    }

    // (serverValue - multiplier * generator^x)^(privateValue + u * x) mod modulus
    public BigInteger computeClientSecret(final BigInteger modulus, final BigInteger generator, final BigInteger multiplier, final BigInteger x, final BigInteger u, final BigInteger privateValue, final BigInteger serverValue) {
        // The subtraction can go negative before modPow, but BigInteger.modPow still returns a
        // value in [0, modulus).
        return serverValue.subtract(generator.modPow(x, modulus).multiply(multiplier)).modPow(u.multiply(x).add(privateValue), modulus);
    }

    protected BigInteger hashTriple(final MessageDigest messageDigest, final BigInteger first, final BigInteger second, final BigInteger third) {
        messageDigest.update(BigIntegers.asUnsignedByteArray(first));
        messageDigest.update(BigIntegers.asUnsignedByteArray(second));
        messageDigest.update(BigIntegers.asUnsignedByteArray(third));
        return BigIntegers.fromUnsignedByteArray(messageDigest.digest());
    }

    // Hashes both values padded to the byte length of the modulus.
    protected BigInteger hashPadded(final MessageDigest messageDigest, final BigInteger modulus, final BigInteger first, final BigInteger second) {
        // Rounds the bit length up to whole bytes: a 1024-bit modulus gives 128 bytes, a 1025-bit
        // modulus gives 129.
        final int length = (modulus.bitLength() + 7) / 8;
        final byte[] paddedFirst = this.toPaddedBytes(first, length);
        final byte[] paddedSecond = this.toPaddedBytes(second, length);
        messageDigest.update(paddedFirst);
        messageDigest.update(paddedSecond);
        return BigIntegers.fromUnsignedByteArray(messageDigest.digest());
    }

    public BigInteger hashWithPadding(final MessageDigest messageDigest, final BigInteger modulus, final BigInteger first, final BigInteger second) {
        return this.hashPadded(messageDigest, modulus, first, second);
    }

    public BigInteger hashPair(final MessageDigest messageDigest, final BigInteger modulus, final BigInteger value) {
        // The modulus itself is the first hashed value, padded to its own length.
        return this.hashPadded(messageDigest, modulus, modulus, value);
    }

    /**
     * Returns a random value in [min, max] inclusive, or min itself when the two are equal. Throws
     * when min exceeds max.
     */
    protected BigInteger randomInRange(BigInteger min, final BigInteger max, final SecureRandom secureRandom) {
        final int compareTo = min.compareTo(max);
        BigInteger randomInRange;
        if (compareTo >= 0) {
            if (compareTo > 0) {
                throw new IllegalArgumentException("'min' may not be greater than 'max'");
            }
            randomInRange = min;
        }
        else if (min.bitLength() > max.bitLength() / 2) {
            randomInRange = this.randomInRange(BigInteger.ZERO, max.subtract(min), secureRandom).add(min);
        }
        else {
            // Rejection sampling: draw values below 2^bitLength(max) and keep the first one inside
            // [min, max].
            for (int i = 0; i < 1000; ++i) {
                final BigInteger candidate = new BigInteger(max.bitLength(), secureRandom);
                if (candidate.compareTo(min) >= 0 && candidate.compareTo(max) <= 0) {
                    return candidate;
                }
            }
            // After 1000 misses, this adds to min a value with one bit fewer than max-min, which
            // keeps the result below max.
            min = new BigInteger(-1 + max.subtract(min).bitLength(), secureRandom).add(min);
            randomInRange = min;
        }
        return randomInRange;
    }
}
