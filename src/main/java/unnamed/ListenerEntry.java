/*
 * Pairs a jmDNS ServiceListener with a type string; two entries are equal only when both the type
 * and the listener are equal.
 */
package unnamed;

import javax.jmdns.ServiceListener;

class ListenerEntry
{
	public ServiceListener listener;
	public String type;

	public ListenerEntry(String type, ServiceListener listener)
	{
		this.type = type;
		this.listener = listener;
	}

	@Override
	public final boolean equals(Object other)
	{
		if ((other instanceof ListenerEntry))
		{
			ListenerEntry entry = (ListenerEntry) other;
			if ((this.type.equals(entry.type)) && (this.listener.equals(entry.listener)))
			{
				return true;
			}
		}
		return false;
	}
}
