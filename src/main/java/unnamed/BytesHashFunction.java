/*
 * Strategy that hashes three byte arrays with a supplied digest into a BigInteger.
 */
package unnamed;

import java.math.BigInteger;
import java.security.MessageDigest;

public interface BytesHashFunction
{
    BigInteger hashBytesTriple(MessageDigest digest, byte[] first, byte[] second, byte[] third);
}
