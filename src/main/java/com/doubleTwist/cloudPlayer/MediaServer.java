/*
 * Lets other devices on the network fetch local media files over HTTP. getUri starts one shared
 * server the first time it is called, registers the file under a random path and returns a URL on
 * the first usable IPv4 address. The accept thread hands each connection to a thread of its own.
 * There serve reads one request, looks its path up in the shared concurrent map, and answers with
 * a 404, a 416, or the whole file or the asked-for byte range. It then closes the connection.
 */
package com.doubleTwist.cloudPlayer;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.IoUtils;

/**
 * A small HTTP server on the device's network address, for the outputs that fetch the media
 * themselves (DLNA renderers, Fire TV): it serves the files the player hands out, GET and HEAD,
 * with their Content-Type and Content-Length, and one byte range ("bytes=start-[end]") for
 * seeking.
 */
class MediaServer implements Runnable {
	private static final String TAG = "MediaServer";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	/**
	 * Created on the first getUri call and never replaced; getUri's lock guards its creation.
	 */
	private static MediaServer instance = null;

	private final ServerSocket serverSocket;
	/**
	 * File path and MIME type of each URL path handed out.
	 */
	private final Map<String, String[]> files = new ConcurrentHashMap<>();

	private MediaServer() throws IOException {
		// Port 0 lets the system pick a free port; getUri reads it back for each URL.
		serverSocket = new ServerSocket(0);
		Thread thread = new Thread(this, TAG);
		// A daemon thread does not keep the process alive on its own.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * An http URI of the file on the device's address; null when the server cannot start.
	 */
	static synchronized Uri getUri(String path, String type) {
		try {
			if (instance == null)
				instance = new MediaServer();
			// The URL path is a fresh random UUID plus the file's extension from its last dot on,
			// so /music/song.mp3 is served as /<uuid>.mp3; every call adds a new entry, even for
			// the same file.
			String name = "/" + UUID.randomUUID() + path.substring(path.lastIndexOf('.'));
			instance.files.put(name, new String[] { path, type });
			// The address is looked up on every call, so each URL uses the interface that is up at
			// that moment.
			return Uri.parse("http://" + getDeviceAddress().getHostAddress() + ":" + instance.serverSocket.getLocalPort() + name);
		} catch (IOException e) {
			Log.w(TAG, "cannot serve " + path, e);
			return null;
		}
	}

	/**
	 * The first IPv4 address of a network interface that is up, else the loopback address.
	 */
	private static InetAddress getDeviceAddress() throws IOException {
		for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			// Interfaces that are down and loopback interfaces are skipped; within an interface
			// the first IPv4 address wins.
			if (!network.isUp() || network.isLoopback())
				continue;
			for (InetAddress address : Collections.list(network.getInetAddresses())) {
				if (address instanceof Inet4Address)
					return address;
			}
		}
		return InetAddress.getLoopbackAddress();
	}

	@Override
	public void run() {
		// Each connection gets its own thread, so a slow client does not hold up new ones; a
		// failed accept ends this loop.
		while (true) {
			try {
				final Socket client = serverSocket.accept();
				new Thread(new Runnable() {
					@Override
					public void run() {
						serve(client);
					}
				}, TAG).start();
			} catch (IOException e) {
				Log.w(TAG, "accept failed", e);
				return;
			}
		}
	}

	private void serve(Socket client) {
		try {
			// ISO-8859-1 maps each byte to one char, so header bytes are read unchanged.
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			// A closed connection yields a null line, which String.valueOf turns into "null"; that
			// single word has no path, so the answer is a 404.
			String[] request = String.valueOf(in.readLine()).split(" ");
			Matcher range = null;
			// Headers are read up to the blank line; a Range header is matched case-insensitively,
			// and the last one wins.
			for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
				if (line.toLowerCase().startsWith("range:"))
					range = RANGE.matcher(line.substring(6).trim());
			}
			String[] file = request.length > 1 ? files.get(request[1]) : null;
			OutputStream out = client.getOutputStream();
			// A registered file that has since been removed also gets a 404.
			if (file == null || !new File(file[0]).isFile()) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			RandomAccessFile data = new RandomAccessFile(file[0], "r");
			try {
				long length = data.length();
				long start = 0;
				long end = length - 1;
				String status = "200 OK";
				// A Range that does not fit the pattern is ignored and the whole file goes out as
				// 200. For a 1000-byte file, bytes=200- gives 200..999, and bytes=200-5000 is cut
				// to 200..999. Both are sent as 206 with Content-Length 800 and Content-Range
				// bytes 200-999/1000.
				if (range != null && range.matches()) {
					start = Long.parseLong(range.group(1));
					if (!range.group(2).isEmpty())
						end = Math.min(end, Long.parseLong(range.group(2)));
					status = "206 Partial Content";
				}
				// A start at or past the end, such as bytes=1000- for that file, is answered with
				// 416 and the real length.
				if (start >= length) {
					out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
							+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					return;
				}
				String headers = "HTTP/1.1 " + status + "\r\nContent-Type: " + file[1] + "\r\nContent-Length: " + (end - start + 1)
						+ "\r\nAccept-Ranges: bytes\r\n" + (status.startsWith("206") ? "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n" : "")
						+ "Connection: close\r\n\r\n";
				out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
				// HEAD, like any method other than GET, gets the headers only.
				if (!request[0].equals("GET"))
					return;
				data.seek(start);
				byte[] buffer = new byte[65536];
				// Copies in 64 KiB chunks until the range is sent; if the file ends early, the
				// copy stops short of the announced length.
				for (long left = end - start + 1; left > 0; ) {
					int read = data.read(buffer, 0, (int) Math.min(buffer.length, left));
					if (read < 0)
						break;
					out.write(buffer, 0, read);
					left -= read;
				}
			} finally {
				data.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "request ended: " + e);
		} finally {
			// The connection is closed after one answer, as the Connection: close header says.
			IoUtils.close(client);
		}
	}
}
