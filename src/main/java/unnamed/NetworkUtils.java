/*
 * Reads network facts from the system services: the Wi-Fi IPv4 address as an InetAddress, and
 * whether any network is connected. Both return null or false, not an exception, when the service
 * or its info is missing.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtils {
	/**
	 * The device's IPv4 address on Wi-Fi, or null without a Wi-Fi address.
	 */
	public static InetAddress getLocalAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
		int ip = (info != null) ? info.getIpAddress() : 0;
		// A missing service, missing connection info and an address of 0 all end here.
		if (ip == 0) {
			return null;
		}

		// The int holds the address's first byte in its lowest byte.
		byte[] bytes = { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		// A network that is still connecting counts as unavailable.
		return info != null && info.isConnected();
	}
}
