/*
 * Keeps one mDNS session per process for all service browsers. getInstance gives the singleton,
 * addListener starts JmDNS on first use, removeListener shuts it down when the list empties, and
 * handleServiceAdded asks for a found service's details. Every public method is synchronized on
 * the one instance, so the listener list, jmdns and the lock always change together.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * Shares one JmDNS instance among its listeners. It is created with the first listener, under a
 * Wi-Fi multicast lock, and closed with the last. JmDNS picks the local address itself; the
 * system property net.mdns.interface sets it.
 */
public class JmDnsManager
{
	private static JmDnsManager instance;

	private final Context context;
	private final ArrayList<ListenerEntry> listeners = new ArrayList<>();
	private JmDNS jmdns;
	private WifiManager.MulticastLock multicastLock;

	private JmDnsManager(Context context)
	{
		// The application context is kept so the process-wide singleton holds no activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized JmDnsManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new JmDnsManager(context);
		}
		return instance;
	}

	/**
	 * A type and listener pair already added is not added again.
	 */
	public synchronized void addListener(String type, ServiceListener listener)
	{
		ListenerEntry entry = new ListenerEntry(type, listener);
		if (listeners.contains(entry))
		{
			return;
		}
		try
		{
			if (jmdns == null)
			{
				// Android Wi-Fi filters out multicast packets unless a MulticastLock is held, and
				// mDNS relies on them; without Wi-Fi the session starts with no lock.
				WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifi != null)
				{
					multicastLock = wifi.createMulticastLock("JmDnsManager");
					multicastLock.acquire();
				}
				jmdns = JmDNS.create();
			}
			jmdns.addServiceListener(type, listener);
			// The entry is recorded only after JmDNS accepted the listener, so a failed start
			// leaves the list unchanged.
			listeners.add(entry);
		}
		catch (IOException e)
		{
			Log.e("JmDnsManager", "JmDNS create error", e);
			// Releases the lock taken above and drops any half-made session, so the next
			// addListener tries from scratch.
			close();
		}
	}

	public synchronized void removeListener(String type, ServiceListener listener)
	{
		if (listeners.remove(new ListenerEntry(type, listener)))
		{
			jmdns.removeServiceListener(type, listener);
		}
		// Also runs when the pair was never registered, so a removal from an empty manager still
		// shuts everything down.
		if (listeners.isEmpty())
		{
			close();
		}
	}

	/**
	 * Asks for the service's SRV, TXT and addresses; listeners then get serviceResolved.
	 */
	public synchronized void handleServiceAdded(ServiceEvent event)
	{
		if (jmdns != null)
		{
			jmdns.requestServiceInfo(event.getType(), event.getName());
		}
	}

	private void close()
	{
		if (jmdns != null)
		{
			try
			{
				jmdns.close();
			}
			catch (IOException e)
			{
				Log.e("JmDnsManager", "JmDNS close error", e);
			}
			// Cleared even when close failed, so the next addListener always creates a new
			// instance.
			jmdns = null;
		}
		if (multicastLock != null)
		{
			multicastLock.release();
			multicastLock = null;
		}
	}
}
