/*
 * Keeps a static list of announced NsdServiceInfo entries, which the overridden discovery and
 * resolution read. discoverServices queues one found answer per entry of the requested type.
 * resolveService queues either the matching entry or a failure. Tests must idle the main looper to
 * receive these answers.
 */
package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * The emulated network's DNS-SD, behind the device's NsdManager: the devices a run puts on the
 * network announce their services, and a discovery of that type finds each one and resolves it
 * to this machine with its TXT attributes, as the devices' own answers would. The answers come on
 * the main looper after the call. Used with @Config(shadows = NsdNetwork.class).
 */
@Implements(NsdManager.class)
public class NsdNetwork extends ShadowNsdManager {
    /**
     * Static, so services announced before a manager is created are still seen by it. The
     * copy-on-write list lets announce run while a discovery iterates, and reset empties it.
     */
    private static final List<NsdServiceInfo> services = new CopyOnWriteArrayList<>();

    /** A service of type (as "_amzn-wplay._tcp.") on port of 127.0.0.1, with TXT key=value pairs. */
    static void announce(String type, String name, int port, String... txt) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceType(type);
        service.setServiceName(name);
        service.setHost(InetAddress.getLoopbackAddress());
        service.setPort(port);
        // Each pair is split at '=', so "tp=UDP" gives key tp and value UDP; a pair with no '='
        // throws.
        for (String pair : txt) service.setAttribute(pair.split("=")[0], pair.split("=")[1]);
        services.add(service);
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    @Resetter
    public static void reset() {
        // Clears the base shadow's state too, so no discovery or service leaks into the next test.
        ShadowNsdManager.reset();
        services.clear();
    }

    @Implementation
    @Override
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        // Calling super keeps the base shadow's record of this discovery before the answers are
        // queued.
        super.discoverServices(serviceType, protocolType, listener);
        for (NsdServiceInfo service : services) {
            if (!service.getServiceType().equals(serviceType)) continue;
            // The found answer holds only type and name; host, port and TXT arrive through
            // resolveService.
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceType(serviceType);
            found.setServiceName(service.getServiceName());
            post(() -> listener.onServiceFound(found));
        }
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        for (NsdServiceInfo service : services) {
            if (service.getServiceType().equals(serviceInfo.getServiceType()) && service.getServiceName().equals(serviceInfo.getServiceName())) {
                // Sends the registered object itself, with its loopback host, port and attributes.
                // The first entry matching on both type and name wins.
                post(() -> listener.onServiceResolved(service));
                return;
            }
        }
        // Reached only when no entry matches, for example after reset.
        post(() -> listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR));
    }
}
