/*
 * Immutable holder whose fields are set once in the constructor and read directly; nothing here
 * computes or checks them. The salt s is kept as a BigInteger, not as bytes.
 */
package unnamed;

import java.math.BigInteger;

/**
 * The values of one SRP-6a exchange that an evidence message is computed from: the user name,
 * salt s, public values A and B and the premaster secret S.
 */
public class SrpValues
{
    public final String userID;
    public final BigInteger s;
    public final BigInteger A;
    public final BigInteger B;
    public final BigInteger S;

    public SrpValues(final String userID, final BigInteger s, final BigInteger A, final BigInteger B, final BigInteger S) {
        this.userID = userID;
        this.s = s;
        this.A = A;
        this.B = B;
        this.S = S;
    }
}
