/*
 * Declares two ways to get a Socket to a remote address through a given Proxy, a primary and a
 * fallback, each able to throw UnknownHostException.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;

public interface ProxyConnector {
    Socket openConnection(final Proxy proxy, final InetSocketAddress remoteAddress)
            throws UnknownHostException;

    Socket openFallbackConnection(final Proxy proxy, final InetSocketAddress remoteAddress)
            throws UnknownHostException;
}
