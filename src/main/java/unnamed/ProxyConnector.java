package unnamed;

import java.net.Proxy;
import java.net.UnknownHostException;

public interface ProxyConnector {
    ProxiedConnection openConnection(final Proxy proxy, final RemoteAddress remoteAddress)
            throws UnknownHostException;

    /**
     * Declares the same failure as openConnection, so callers must handle UnknownHostException on
     * both paths.
     */
    ProxiedConnection openFallbackConnection(final Proxy proxy, final RemoteAddress remoteAddress)
            throws UnknownHostException;
}
