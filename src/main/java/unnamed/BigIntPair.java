/*
 * Immutable holder of two BigInteger values, passed as one argument to KeyComputer.computeKey.
 */
package unnamed;

import java.math.BigInteger;

public class BigIntPair
{
    public final BigInteger first;
    public final BigInteger second;
    
    public BigIntPair(final BigInteger first, final BigInteger second) {
        this.first = first;
        this.second = second;
    }
}
