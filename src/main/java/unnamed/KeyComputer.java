/*
 * Strategy that derives a key value from SRP parameters and a pair of BigIntegers.
 */
package unnamed;

import java.math.BigInteger;

public interface KeyComputer
{
    BigInteger computeKey(SrpParameters params, BigIntPair intPair);
}
