/*
 * Runs an MdnsResponder on the loopback address and aims MdnsServiceBrowser at it through the
 * mdns.group and mdns.port system properties, then checks the services the browser reports. The
 * browse helper makes a new browser, requests the raop type and binds its socket. It then pumps
 * the Robolectric main looper while polling, so posted listener callbacks can run. tearDown
 * unbinds the browser and closes the responder after each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MdnsServiceBrowserTest {
    private static final String RAOP = "_raop._tcp.local";
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private MdnsResponder responder;
    private MdnsServiceBrowser browser;

    /**
     * Returns every service reported during the wait. The browser is kept in the field so tearDown
     * can release the last one made.
     */
    private List<MdnsServiceBrowser.ServiceInfo> browse(int expected) throws Exception {
        final List<MdnsServiceBrowser.ServiceInfo> found = new ArrayList<>();
        browser = new MdnsServiceBrowser();
        // The type is requested with a trailing dot, yet the found services are expected to carry
        // it without one.
        browser.browse(new String[] {RAOP + "."}, new MdnsServiceBrowser.ServiceListener() {
            @Override
            public void onServiceAdded(MdnsServiceBrowser.ServiceInfo service) {
                found.add(service);
            }
        });
        browser.bindSocket(loopback);
        // waits for the expected services, then a little longer for any other
        for (int i = 0; i < 100 && found.size() < expected; i++) {
            // Polls at most 100 rounds of 50 ms, about 5 seconds, then returns whatever arrived.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Without this pause, a surplus service that arrives late would escape the size checks.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return found;
    }

    @After
    public void tearDown() {
        browser.removeAllRequests();
        browser.bindSocket(null);
        responder.close();
    }

    @Test
    public void declaredServicesAreFoundAndARemovedOneIsNot() throws Exception {
        responder = new MdnsResponder(loopback, 0);
        // These must be set before browse creates the browser. Port 0 lets the responder choose a
        // free port, which is read back here.
        System.setProperty("mdns.group", "127.0.0.1");
        System.setProperty("mdns.port", String.valueOf(responder.getPort()));
        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("am", "AudioAccessory1,1");
        txt.put("tp", "UDP");
        // Only the part after '@' is expected back as serviceName.
        responder.addService(RAOP, "AABBCCDDEEFF@K\u00fcche", loopback, 7000, txt);
        responder.addService(RAOP, "112233445566@Mr. Speaker", loopback, 7001, txt);

        List<MdnsServiceBrowser.ServiceInfo> found = browse(2);
        assertEquals(2, found.size());
        // Arrival order is not fixed, so the two services are told apart by port.
        MdnsServiceBrowser.ServiceInfo kitchen =
                found.get(0).port == 7000 ? found.get(0) : found.get(1);
        MdnsServiceBrowser.ServiceInfo speaker = found.get(0) == kitchen ? found.get(1) : found.get(0);
        assertEquals("K\u00fcche", kitchen.serviceName);
        assertEquals(RAOP, kitchen.serviceType);
        assertArrayEquals(new InetAddress[] {loopback}, kitchen.addresses);
        assertEquals("AudioAccessory1,1", kitchen.getAttribute("am"));
        assertEquals("UDP", kitchen.getAttribute("tp"));
        assertEquals("Mr. Speaker", speaker.serviceName);
        assertEquals(7001, speaker.port);

        // The provider stops and starts discovery anew; the removed service is not found again.
        responder.removeService(RAOP, "AABBCCDDEEFF@K\u00fcche");
        // Unbinding before the second browse makes it start on a fresh socket; tearDown repeats
        // both calls on the new browser.
        browser.removeAllRequests();
        browser.bindSocket(null);
        found = browse(1);
        assertEquals(1, found.size());
        assertEquals("Mr. Speaker", found.get(0).serviceName);
    }
}
