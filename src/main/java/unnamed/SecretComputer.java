/*
 * Strategy that computes a shared secret from SRP parameters and SRP values.
 */
package unnamed;

import java.math.BigInteger;

public interface SecretComputer
{
    BigInteger computeSecret(SrpParameters params, SrpValues values);
}
