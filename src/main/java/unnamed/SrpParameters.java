/*
 * Holds the group N, generator g and hash name H that SessionClient's SRP pairing reads from
 * PAIRING_GROUP.
 */
package unnamed;

import java.math.BigInteger;

/**
 * The group and hash an SRP-6a exchange runs on: safe prime N, generator g and the name of the
 * hash algorithm H.
 */
public class SrpParameters
{
    public final BigInteger N;
    public final BigInteger g;
    public final String H;

    public SrpParameters(final BigInteger N, final BigInteger g, final String H) {
        this.N = N;
        this.g = g;
        this.H = H;
    }
}
