/*
 * Publishes network audio receivers as remote-playback media routes and streams audio to them.
 * Receivers are found three ways, and each path posts its result to onServiceFound on the handler
 * thread: MdnsServiceBrowser, NsdManager discovery from Lollipop on (one resolve at a time), and
 * JmDNS on older releases. Each new receiver gets a random UUID route id in serviceInfos, and
 * updateRoutes republishes the descriptor. connect builds and connects a UdpSessionClient on the
 * single-thread executor and parks it in clients; pair or authorize then handshakes, and
 * addFutureCallback moves the client into the route's PlaybackController, which hands it to its
 * AirPlayStreamer. The controller plays items with ExoPlayer through AirPlayAudioRenderer, which
 * writes decoded PCM to the streamer and acts as the player's clock; a controller must exist
 * before pair, authorize or an unpairable connect, and connect must finish first, or the lookups
 * throw IllegalStateException.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.ChannelMappingAudioProcessor;
import com.google.android.exoplayer2.audio.ResamplingAudioProcessor;
import com.google.android.exoplayer2.audio.SoundConfig;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.ManyMediaCodec;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.MediaClock;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AirPlayRouteProvider extends BaseRouteProvider implements Handler.Callback {
	private static final Logger log = LoggerFactory.getLogger("AirTunesProvider");

	/**
	 * Preference keys: the provider's own serialized session credentials, the set of hex device
	 * ids recorded as paired, and a format pattern that gives one stored PIN per device id.
	 */
	private static final String PAIRING_KEY = "AirPlayPairInfo";
	private static final String PAIRING_DEVICES_KEY = "PairedAirPlayDevices";
	private static final String PASSWORD_KEY = "AirPlay-pw-%s";

	/**
	 * Passed to UdpSessionClient.connect when connect opens a session.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	/**
	 * Values returned by getPairingMode; pair and authorize branch on them to decide whether a
	 * device id is recorded and whether a token is stored or sent.
	 */
	private static final int PAIRING_MODE_REMOTE_VIP = 1;
	private static final int PAIRING_MODE_HOMEKIT = 2;
	private static final int PAIRING_MODE_PIN = 3;

	/**
	 * Message codes handled by handleMessage on the provider's HandlerThread.
	 */
	private static final int REFRESH_STOP = 1;
	private static final int REFRESH_START = 2;
	private static final int REFRESH_NSD = 3;

	/**
	 * Cached by getPairInfo after the first load or generation.
	 */
	private SecureApiClient.SessionCredentials pairInfo = null;
	private Handler handler = null;
	private HandlerThread handlerThread = null;
	private NsdManager nsdManager = null;
	/**
	 * True only while the JmDNS listener is registered, so REFRESH_STOP knows to remove it.
	 */
	private boolean discovering = false;
	private MdnsServiceBrowser zeroconf = null;
	/**
	 * Discovered receivers keyed by the random route id given when each was first seen; a route
	 * exists in the descriptor only while its entry is here.
	 */
	private HashMap<String, MdnsServiceBrowser.ServiceInfo> serviceInfos = new HashMap<>();
	/**
	 * Connected sessions waiting to be handed to a controller; connect adds on the executor thread
	 * and the handoff removes, so every access locks the map itself.
	 */
	HashMap<String, UdpSessionClient> clients = new HashMap<>();
	/**
	 * Route controllers keyed by route id, created in onCreateRouteController and removed in
	 * clearState.
	 */
	private HashMap<String, PlaybackController> controllers = new HashMap<>();
	/**
	 * Single-thread executor: connect, pair, authorize and disconnect run here one after another,
	 * so session steps never overlap; it is also handed to each AirPlayStreamer.
	 */
	private ListeningExecutorService executor = null;

	/**
	 * Control filter advertised for every route: remote-playback play, seek, status, pause, resume
	 * and stop requests for audio content on http, https, file and content URIs.
	 */
	private static final ArrayList<IntentFilter> DEFAULT_FILTERS;
	static {
		IntentFilter iF = new IntentFilter();
		iF.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
		iF.addAction("android.media.intent.action.PLAY");
		iF.addAction("android.media.intent.action.SEEK");
		iF.addAction("android.media.intent.action.GET_STATUS");
		iF.addAction("android.media.intent.action.PAUSE");
		iF.addAction("android.media.intent.action.RESUME");
		iF.addAction("android.media.intent.action.STOP");
		iF.addDataScheme("http");
		iF.addDataScheme("https");
		iF.addDataScheme("file");
		iF.addDataScheme("content");
		addMimeType(iF, "audio/*");

		DEFAULT_FILTERS = new ArrayList<>();
		DEFAULT_FILTERS.add(iF);
	}

	/**
	 * Posts each browser discovery to the handler so onServiceFound runs on the handler thread
	 * rather than the browser's.
	 */
	private MdnsServiceBrowser.ServiceListener zeroconfListener =
			new MdnsServiceBrowser.ServiceListener() {
		@Override
		public void onServiceAdded(MdnsServiceBrowser.ServiceInfo info) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					onServiceFound("ZEROCONF", info);
				}
			});
		}
	};

	/**
	 * Separate listeners per service type so each can be stopped alone; amznListener becomes null
	 * after the first matching device is resolved, which keeps that discovery from being started
	 * again.
	 */
	private ServiceDiscoveryListener airTunesListener = new ServiceDiscoveryListener();
	private ServiceDiscoveryListener amznListener = new ServiceDiscoveryListener();
	/**
	 * Listener of the resolve in progress, or null when none is running; guarded by the
	 * pendingServices lock.
	 */
	private ServiceResolveListener activeResolver = null;
	private ArrayList<NsdServiceInfo> pendingServices = new ArrayList<>();

    /**
     * JmDNS path used below Lollipop: additions are handed to JmDnsManager, and resolved services
     * become route candidates.
     */
    private ServiceListener jmdnsListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            JmDnsManager nsdManager = JmDnsManager.getInstance(getContext());
            nsdManager.handleServiceAdded(event);
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {

        }

        @Override
        public void serviceResolved(ServiceEvent se) {
            final MdnsServiceBrowser.ServiceInfo serviceInfo = MdnsServiceBrowser.ServiceInfo.fromMessage(se);

            // Entries that resolve without an IPv4 address are logged and dropped.
            Inet4Address[] addrs = se.getInfo().getInet4Addresses();
            if (addrs == null || addrs.length == 0) {
                log.info("JmDNS ignoring onServiceResolved: " + serviceInfo);
                return;
            }

            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onServiceFound("JmDNS", serviceInfo);
                }
            });
        }
    };

	/**
	 * Throws rather than returning null, so route queries fail fast on an id that was never
	 * discovered or has been cleared.
	 */
	private MdnsServiceBrowser.ServiceInfo getServiceInfo(String routeId) {
		MdnsServiceBrowser.ServiceInfo serviceInfo = serviceInfos.get(routeId);
		if (serviceInfo == null) {
			throw new IllegalStateException("no serviceInfo for routeId=" + routeId);
		}

		return serviceInfo;
	}

	public static void register(Context context) {
		registerProvider(context, AirPlayRouteProvider.class);
	}

	/**
	 * Turns the checked MalformedMimeTypeException into an unchecked one so the static initializer
	 * can call it.
	 */
	private static void addMimeType(IntentFilter filter, String mimeType) {
		try {
			filter.addDataType(mimeType);
		} catch (IntentFilter.MalformedMimeTypeException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Starts the HandlerThread whose looper delivers handleMessage, with this provider as the
	 * callback, and creates the session executor.
	 */
	public AirPlayRouteProvider(Context context) {
		super(context);

		handlerThread = new HandlerThread("AirTunesProvider");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper(), this);
		executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
	}

	// NSD resolves one service at a time; others wait in pendingServices
	private void resolveService(NsdServiceInfo serviceInfo) {
		// If another resolve is running, the service joins the queue; otherwise a fresh listener
		// is claimed under the lock and the resolve starts outside it. A synchronous failure calls
		// resolveNext so the queue keeps draining.
		synchronized (pendingServices) {
			if (activeResolver != null) {
				pendingServices.add(serviceInfo);
				return;
			}

			activeResolver = new ServiceResolveListener();
		}
		
		try {
			nsdManager.resolveService(serviceInfo, activeResolver);
		} catch (Exception exception) {
			log.error("NSD resolve error for type=" + serviceInfo.getServiceType(), exception);
			resolveNext();
		}
	}

	/**
	 * Keeps the text after the last colon, dropping the prefix MediaRouter adds: for
	 * "pkg/.Svc:3f2a" the result is "3f2a". An id without a colon, or ending in one (the
	 * pre-incremented index then equals the length), comes back whole.
	 */
	private static String getRouteId(MediaRouter.RouteInfo route) {
		String routeId = route.getId();
		int index = routeId.lastIndexOf(':');
		if ((index != -1) && routeId.length() > ++index) {
			routeId = routeId.substring(index);
		}

		return routeId;
	}

	/**
	 * The lookup and null check happen under the clients lock because connect fills the map from
	 * the executor thread.
	 */
	private UdpSessionClient getClient(String routeId) {
		UdpSessionClient result;

		synchronized (clients) {
			result = clients.get(routeId);
			if (result == null) {
				throw new IllegalStateException("no client for routeId=" + routeId);
			}
		}

		return result;
	}

	private PlaybackController getController(String routeId) {
		PlaybackController result = controllers.get(routeId);
		if (result == null) {
			throw new IllegalStateException("no controller for routeId=" + routeId);
		}

		return result;
	}

	/**
	 * The controller is looked up now, on the caller's thread, so a missing controller throws
	 * before any callback is registered. On success the client is taken out of clients and given
	 * to that controller; onFailure does nothing.
	 */
	private void addFutureCallback(ListenableFuture<Void> future, final String routeId) {
		final PlaybackController controller = getController(routeId);

		FutureCallback<Void> callback = new FutureCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				UdpSessionClient client;
				synchronized (clients) {
					client = clients.remove(routeId);
				}
				controller.addClient(client);
			}

			@Override
			public void onFailure(Throwable throwable) {
			}
		};

		// With directExecutor the callback runs on whichever thread completes the future, normally
		// the session executor.
		Futures.addCallback(future, callback, MoreExecutors.directExecutor());
	}

	/**
	 * Mode and client are fetched on the caller's thread, so an unpairable route or one whose
	 * connect has not finished throws there. On the executor, keys are exchanged with the token to
	 * get the device id, and a handshake uses it. REMOTE_VIP then records the hex id as paired;
	 * HOMEKIT only sets the token on the client; PIN records the id, stores the token as that id's
	 * password and sets it on the client.
	 */
	public ListenableFuture<Void> pair(MediaRouter.RouteInfo route, final String token) {
		final String routeId = getRouteId(route);
		final int mode = getPairingMode(route);

		final UdpSessionClient client = getClient(routeId);

		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				SecureApiClient.SessionCredentials credentials = getPairInfo();
				byte[] deviceId = client.exchangeKeys(credentials, token);
				client.handshake(credentials, deviceId);

				String hex = UdpSessionClient.toHex(deviceId);

				if (mode != PAIRING_MODE_HOMEKIT) {
					addPairedDevice(hex);
				} else {
					client.setToken(token);
				}

				if (mode == PAIRING_MODE_PIN) {
					storePassword(hex, token);
					client.setToken(token);
				}

				return null;
			}
		};

		ListenableFuture<Void> future = executor.submit(callable);
		addFutureCallback(future, routeId);

		return future;
	}

	/**
	 * Loads the serialized credentials from preferences once; if none are stored, fresh ones are
	 * generated and saved at once so later runs reuse the same credentials.
	 */
	public SecureApiClient.SessionCredentials getPairInfo() {
		if (pairInfo == null) {
			Context context = getContext();

			String formatted = Prefs.get(context, PAIRING_KEY, (String)null);
			if (! TextUtils.isEmpty(formatted)) {
				pairInfo = SecureApiClient.SessionCredentials.parse(formatted);
			} else {
				pairInfo = SecureApiClient.SessionCredentials.generate();
				Prefs.put(context, PAIRING_KEY, pairInfo.toString());
			}
		}

		return pairInfo;
	}

	/**
	 * Read-modify-write of the stored set; an id already present causes no write.
	 */
	private void addPairedDevice(String hex) {
		Context context = getContext();
		Set<String> devices = Prefs.get(context, PAIRING_DEVICES_KEY, new HashSet<String>());
		if (devices.contains(hex)) {
			return;
		}

		devices.add(hex);
		Prefs.put(context, PAIRING_DEVICES_KEY, devices);
	}

	/**
	 * Does nothing when no set was ever stored or the id is absent.
	 */
	private void removePairedDevice(String hex) {
		Context context = getContext();
		Set<String> devices = Prefs.get(context, PAIRING_DEVICES_KEY, (Set<String>)null);

		if ((devices != null) && devices.contains(hex)) {
			devices.remove(hex);
			Prefs.put(context, PAIRING_DEVICES_KEY, devices);
		}
	}

	/**
	 * For serial "ab12" the key is "AirPlay-pw-ab12".
	 */
	private String passwordKey(String serial) {
		return String.format(PASSWORD_KEY, serial);
	}

	private void storePassword(String serial, String password) {
		Prefs.put(getContext(), passwordKey(serial), password);
	}

	/**
	 * The serial comes from the "pk" attribute of the discovery record; a missing and an empty
	 * value both become null.
	 */
	private String loadSerial(String routeId) {
		MdnsServiceBrowser.ServiceInfo serviceInfo =
				getServiceInfo(routeId);
		String serial = serviceInfo.getAttribute("pk");

		return TextUtils.isEmpty(serial) ? null : serial;
	}

	private String loadPairedPassword(String routeId) {
		String serial = loadSerial(routeId);
		if (serial == null) {
			return null;
		}

		Context context = getContext();
		return Prefs.get(context, passwordKey(serial), (String)null);
	}

	/**
	 * Pairable only when the "am" model has the prefix tested here and a non-empty "vs" version
	 * that VersionComparator ranks at or above "320.20"; a missing model or version gives false.
	 */
	public boolean isPairable(MediaRouter.RouteInfo route) {
		String routeId = getRouteId(route);

		MdnsServiceBrowser.ServiceInfo serviceInfo = getServiceInfo(routeId);
		String model = serviceInfo.getAttribute("am");

		if (! TextUtils.isEmpty(model) && model.startsWith("AppleTV")) {
			String version = serviceInfo.getAttribute("vs");

			return ! TextUtils.isEmpty(version) &&
						(VersionUtils.VersionComparator.compare(version, "320.20") >= 0);
		}

		return false;
	}

	/**
	 * A "pw" attribute equal to "true" in any case wins. Otherwise "sf" goes through
	 * Integer.decode, so "0x88" and "136" both parse; bit 0x80 beats bit 8, so 0x88 gives PIN,
	 * 0x08 gives HOMEKIT, and 0x04 or a missing "sf" falls to REMOTE_VIP. A value Integer.decode
	 * rejects throws NumberFormatException.
	 */
	public int getPairingMode(MediaRouter.RouteInfo route) {
		if (! isPairable(route)) {
			throw new IllegalStateException("route not pairable AppleTV");
		}

		String routeId = getRouteId(route);
		MdnsServiceBrowser.ServiceInfo serviceInfo = getServiceInfo(routeId);

		String pw = serviceInfo.getAttribute("pw");
		if ((pw != null) && pw.equalsIgnoreCase("true")) {
			return PAIRING_MODE_PIN;
		}

		String sf = serviceInfo.getAttribute("sf");
		if (! TextUtils.isEmpty(sf)) {
			int flags = Integer.decode(sf);

			if ((flags & 0x80) != 0) {
				return PAIRING_MODE_PIN;
			} else if ((flags & 8) != 0) {
				return PAIRING_MODE_HOMEKIT;
			}
		}

		return PAIRING_MODE_REMOTE_VIP;
	}

	/**
	 * True only when the route's "pk" serial is in the stored paired set and, in PIN mode, a
	 * password is also stored under that serial; a route with no serial is never paired.
	 */
	public boolean isPaired(MediaRouter.RouteInfo route) {
		if (! isPairable(route)) {
			throw new IllegalStateException("route not pairable AppleTV");
		}

		String routeId = getRouteId(route);
		String serial = loadSerial(routeId);

		if (serial == null) {
			return false;
		}

		Set<String> serials = Prefs.get(getContext(), PAIRING_DEVICES_KEY, (Set<String>)null);
		if ((serials == null) || ! serials.contains(serial)) {
			return false;
		}

		if (getPairingMode(route) == PAIRING_MODE_PIN) {
			String token = loadPairedPassword(getRouteId(route));
			return token != null;
		}

		return true;
	}

	/**
	 * Service record and local address are read on the caller's thread; the client is built and
	 * connected on the executor and entered into clients only after connect succeeds, so a failed
	 * or timed-out attempt leaves no entry. Unpairable routes get the handoff callback here since
	 * they have no pairing step; pairable ones wait for pair or authorize.
	 */
	public ListenableFuture<Void> connect(final MediaRouter.RouteInfo route) {
		final String routeId = getRouteId(route);

		final MdnsServiceBrowser.ServiceInfo serviceInfo = getServiceInfo(routeId);
		final InetAddress address = NetworkUtils.getLocalAddress(getContext());

		ListenableFuture<Void> future =
			executor.submit(
				new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						UdpSessionClient client =
							new UdpSessionClient(serviceInfo, address);

						client.connect(CONNECT_TIMEOUT);
						synchronized (clients) {
							clients.put(routeId, client);
						}

						return null;
					}
				}
			);

		if (! isPairable(route)) {
			addFutureCallback(future, routeId);
		}

		return future;
	}

	/**
	 * Closes the session on the executor; the client is not removed from clients.
	 */
	public ListenableFuture<Void> disconnect(MediaRouter.RouteInfo route) {
		String routeId = getRouteId(route);

		final UdpSessionClient client = getClient(routeId);
		return executor.submit(
			new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					client.disconnect();

					return null;
				}
			}
		);
	}

	// Authorize with previously paired client
	public ListenableFuture<Void> authorize(final MediaRouter.RouteInfo route) {
		// No key exchange happens: the stored "pk" serial, as bytes, is handshaken with the saved
		// credentials, and in PIN mode the stored password is then set as the token. A
		// ResponseException removes the paired record, so isPaired reports false from then on;
		// every exception is rethrown so the future fails.
		final String routeId = getRouteId(route);
		final int mode = getPairingMode(route);

		final UdpSessionClient client = getClient(routeId);
		final byte[] serial = UdpSessionClient.hexToBytes(loadSerial(routeId));
		final String token = (mode != PAIRING_MODE_PIN) ? null : loadPairedPassword(routeId);

		ListenableFuture<Void> future =
			executor.submit(
				new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							client.handshake(getPairInfo(), serial);

							if (token != null) {
								client.setToken(token);
							}

							return null;
						} catch (Exception exception) {
							if (exception instanceof SecureApiClient.ResponseException) {
								String hex = UdpSessionClient.toHex(serial);

								removePairedDevice(hex);
							}

							throw exception;
						}
					}
				}
			);

		addFutureCallback(future, routeId);

		return future;
	}

	// Args are defined in Handler.Callback
	@Override
	public boolean handleMessage(Message msg) {
		// REFRESH_STOP tears down all discovery, REFRESH_START starts the browser and then NSD or
		// JmDNS, and REFRESH_NSD starts NSD discovery or toggles it; unknown codes return false.
		Context context = getContext();

		switch (msg.what) {
		case REFRESH_STOP:
			if (zeroconf != null) {
				zeroconf.removeAllRequests();
				zeroconf.bindSocket(null);
				zeroconf = null;
			}

			// Each NSD listener is stopped in its own try so one failure does not skip the other;
			// queued resolves are dropped.
			if (nsdManager != null) {
				try {
					nsdManager.stopServiceDiscovery(airTunesListener);
				} catch (Exception exception) {
					log.error("NSD stop error", exception);
				}

				if (amznListener != null) {
					try {
						nsdManager.stopServiceDiscovery(amznListener);
					} catch (Exception exception) {
						log.error("nsd stop error", exception);
					}
				}

				synchronized (pendingServices) {
					pendingServices.clear();
				}

				nsdManager = null;
			}

			if (discovering) {
                JmDnsManager.getInstance(context).removeListener("_raop._tcp.local.", jmdnsListener);
				discovering = false;
			}

			// Queued to run after this message instead of inline.
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					clearIfNetworkChanged();
				}
			});

			return true;

		case REFRESH_START:
			InetAddress addr = NetworkUtils.getLocalAddress(context);

			// The browser is created once per start/stop cycle; later starts only check its socket
			// binding.
			if (zeroconf == null) {
				zeroconf = new MdnsServiceBrowser();
				zeroconf.browse(new String[]{ "_raop._tcp.local." }, zeroconfListener);
			}

			// Rebinds when the local address changed, including to null; if already bound to a
			// non-null address, the query thread is started again instead.
			if (! zeroconf.isBoundTo(addr)) {
				zeroconf.bindSocket(addr);
			} else if (addr != null) {
				zeroconf.startQueryThread();
			}

			// From Lollipop on, NSD begins one second later through REFRESH_NSD; older releases
			// register the JmDNS listener.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				handler.sendEmptyMessageDelayed(REFRESH_NSD, 1000);
			} else {
				JmDnsManager nsdManager = JmDnsManager.getInstance(context);
				nsdManager.addListener("_raop._tcp.local.", jmdnsListener);

				discovering = true;
			}

			return true;

		case REFRESH_NSD:
			try {
				if (nsdManager != null) {
					// Alternate between stopping and restarting discovery; the restart follows onDiscoveryStopped
					if (airTunesListener.stopRequested) {
						airTunesListener.stopRequested = false;
						nsdManager.discoverServices("_raop._tcp.", NsdManager.PROTOCOL_DNS_SD, airTunesListener);
					} else {
						airTunesListener.stopRequested = true;
						nsdManager.stopServiceDiscovery(airTunesListener);
					}
				} else if (nsdManager == null) {
					// First pass after a start: both service types are discovered, the second only
					// while amznListener has not been cleared by a matching resolve.
					nsdManager = (NsdManager)getContext().getSystemService(Context.NSD_SERVICE);

					if (nsdManager != null) {
						nsdManager.discoverServices("_raop._tcp.", NsdManager.PROTOCOL_DNS_SD, airTunesListener);
						if (amznListener != null) {
							nsdManager.discoverServices("_amzn-wplay._tcp.", NsdManager.PROTOCOL_DNS_SD, amznListener);
						}
					}
				}
			} catch (Exception exception) {
				// Any NSD exception is logged so the handler thread keeps running.
				log.error("NSD refresh error", exception);
			}

			return true;
		}

		return false;
	}

	/**
	 * Rebuilds the whole descriptor from serviceInfos each time. Volume is the controller's 0–20
	 * value, or 10 with no controller; every route is reported connected, typed TV when the model
	 * has one of the two tested prefixes and speaker otherwise, and carries the model in extras
	 * only when it is present.
	 */
	private void updateRoutes() {
		MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();

		for (String routeId : serviceInfos.keySet()) {
			PlaybackController controller = controllers.get(routeId);
			MdnsServiceBrowser.ServiceInfo info = serviceInfos.get(routeId);

			int volume = (controller != null) ?
					controller.getVolume() : 10;

			String model = info.getAttribute("am");
			boolean isTv = false;
			Bundle extras = null;

			if (! TextUtils.isEmpty(model)) {
				isTv = model.startsWith("AppleTV") || model.startsWith("Kodi");
				extras = new Bundle();
				extras.putString("model", model);
			}

			MediaRouteDescriptor routeDescriptor =
				new MediaRouteDescriptor.Builder(routeId, info.serviceName)
					.setDescription("AirPlay")
					.setDeviceType(isTv ? MediaRouter.RouteInfo.DEVICE_TYPE_TV : MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER)
					.setConnectionState(MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED)
					.addControlFilters(DEFAULT_FILTERS)
					.setPlaybackStream(AudioManager.STREAM_MUSIC)
					.setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
					.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
					.setVolumeMax(20)
					.setVolume(volume)
					.setExtras(extras)
					.build();

			builder.addRoute(routeDescriptor);
		}

		setDescriptor(builder.build());
	}

	/**
	 * Scans every stored record for an equal one; a match is updated in place and keeps its route
	 * id, while a new service gets a fresh random UUID. Either way the descriptor is republished.
	 */
	public void onServiceFound(String source, MdnsServiceBrowser.ServiceInfo serviceInfo) {
		MdnsServiceBrowser.ServiceInfo ourInfo = null;

		log.info(source + " onServiceFound: " + serviceInfo);

		for (MdnsServiceBrowser.ServiceInfo info : serviceInfos.values()) {
			if (info.equals(serviceInfo)) {
				ourInfo = info;
				break;
			}
		}

		if (ourInfo == null) {
			String routeId = UUID.randomUUID().toString();

			serviceInfos.put(routeId, serviceInfo);
		} else {
			ourInfo.update(serviceInfo);
		}

		updateRoutes();
	}

	private void clearIfNetworkChanged() {
		MediaRouter router = MediaRouter.getInstance(getContext());

		String routeId =
			router.getSelectedRoute().getId();

		// Routes and controllers are dropped unless the selected route is one of this provider's,
		// whose ids MediaRouter prefixes with the component name. Cleared routes get new random
		// ids when they are found again.
		if (! routeId.startsWith(componentName.flattenToShortString() + ":")) {
			controllers.clear();

			if (serviceInfos.size() > 0) {
				serviceInfos.clear();

				updateRoutes();
			}
		}
	}

	/**
	 * Frees the resolver slot and pops the oldest waiting service, then resolves it outside the
	 * lock; with nothing queued the slot stays free for the next found service.
	 */
	private void resolveNext() {
		NsdServiceInfo info = null;

		synchronized (pendingServices) {
			activeResolver = null;

			if (pendingServices.size() != 0) {
				info = pendingServices.remove(0);
			}
		}

		if (info != null) {
			resolveService(info);
		}
	}

	/**
	 * Reuses a live controller for the id, so the player, streamer and sessions already attached
	 * to it survive a second request.
	 */
	@Override
	public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
		PlaybackController controller = controllers.get(routeId);
		if (controller == null) {
			controller = new PlaybackController(getContext(), routeId);
			controllers.put(routeId, controller);
		}

		return controller;
	}

	/**
	 * Pending handler messages, including a delayed REFRESH_NSD, are cancelled first so only the
	 * newest request's messages run. A null request stops discovery; otherwise stale routes are
	 * cleared when the browser is not running, and a start is sent when it is not running or the
	 * request asks for an active scan.
	 */
	@Override
	public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
		handler.removeCallbacksAndMessages(null);

		if (request == null) {
			handler.sendEmptyMessage(REFRESH_STOP);
		} else {
			if (zeroconf == null) {
				clearIfNetworkChanged();
			}

			if ((zeroconf == null) || request.isActiveScan()) {
				handler.sendEmptyMessage(REFRESH_START);
			}
		}
	}

	/**
	 * Owns one route's playback: an AirPlayStreamer made at construction, an ExoPlayer built on
	 * the first prepare, and an optional SuperSoundProcessor with its config receiver. Sessions
	 * reach it through addClient, and clearState, on release or unselect, tears everything down
	 * and removes it from controllers.
	 */
	final class PlaybackController extends BaseItemRouteController {
		private SuperSoundProcessor soundProcessor = null;
		private AirPlayStreamer audioSink = null;
		private SimpleExoPlayer player = null;

		/**
		 * Acts only on the SuperSoundConfigChanged action and only while a processor exists,
		 * passing it the current SoundConfig.
		 */
		private BroadcastReceiver configReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ((intent != null) && "SuperSoundConfigChanged".equals(intent.getAction()) &&
						(soundProcessor != null)) {
					soundProcessor.a(SoundConfig.getConfig(context));
				}
			}
		};

		/**
		 * Posted 2100 ms after the player ends; prepare cancels it, so an item started within that
		 * window keeps streaming.
		 */
		private Runnable delayedStop = new Runnable() {
			@Override
			public void run() {
				audioSink.stopStreaming(false);
			}
		};

		private String playbackStateName(int playbackState) {
			switch (playbackState) {
			case Player.STATE_IDLE:      return "IDLE";
			case Player.STATE_BUFFERING: return "BUFFERING";
			case Player.STATE_READY:     return "READY";
			case Player.STATE_ENDED:     return "ENDED";
			}

			return "UNKNOWN";
		}

		private Player.EventListener playerListener = new Player.DefaultEventListener() {
			@Override
			public void onTimelineChanged(Timeline timeline, Object manifest) {
			}

			@Override
			public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray selections) {
			}

			@Override
			public void onLoadingChanged(boolean isLoading) {
			}

			// READY with playWhenReady starts streaming, READY while paused stops and waits, and
			// ENDED schedules the delayed stop; status listeners are notified on every change.
			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				Log.d("AirTunesProvider", "onPlayerStateChanged" +
					  " playWhenReady=" + playWhenReady +
					  ", playbackState=" + playbackStateName(playbackState));

				switch (playbackState) {
				case Player.STATE_READY:
					if (playWhenReady) {
						audioSink.startStreaming();
					} else {
						audioSink.stopAndWait();
					}

					break;

				case Player.STATE_ENDED:
                    getHandler().postDelayed(delayedStop, 2100);
					break;

				default:
					break;
				}

				notifyStatusChanged();
			}

			@Override
			public void onRepeatModeChanged(int repeatMode) {
			}

			@Override
			public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
			}

			@Override
			public void onPlayerError(ExoPlaybackException error) {
				Log.d("AirTunesProvider", "onPlayerError", error);
			}

			@Override
			public void onPositionDiscontinuity(int reason) {
			}

			@Override
			public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
			}
		};

		/**
		 * The streamer shares the provider's single-thread executor.
		 */
		public PlaybackController(Context context, String routeId) {
			super(context, routeId);
			audioSink = new AirPlayStreamer(context, executor);
		}

		/**
		 * The controller leaves controllers, a session still waiting in clients is taken out and,
		 * if open, closed on the executor, and then the player, the sound processor's receiver and
		 * the streamer are released; player, soundProcessor and audioSink end up null.
		 */
		private void clearState() {
			controllers.remove(routeId);
			// A stop still pending from the end of an item would find the sink gone.
			getHandler().removeCallbacks(delayedStop);

			UdpSessionClient client;
			synchronized (clients) {
				client = clients.remove(routeId);
			}

			if ((client != null) && client.isSessionOpen()) {
				executor.submit(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						client.disconnect();

						return null;
					}
				});
			}

			if (player != null) {
				player.stop();
				player.release();

				player = null;
			}

			if (soundProcessor != null) {
				LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(configReceiver);
				soundProcessor.i();
				soundProcessor = null;
			}

			if (audioSink != null) {
				audioSink.stop();
				audioSink = null;
			}
		}

		/**
		 * The streamer adds the session asynchronously; on success the routes are republished so
		 * the route's volume is read from the streamer.
		 */
		public void addClient(UdpSessionClient client) {
			ListenableFuture<Void> future = audioSink.addSession(routeId, client);
			FutureCallback<Void> callback =
					new FutureCallback<Void>() {
				@Override
				public void onSuccess(Void result) {
					log.info("add routeId=" + routeId + " success");
					updateRoutes();
				}

				@Override
				public void onFailure(Throwable exception) {
					log.error("add routeId=" + routeId + " failure", exception);
				}
			};

			// Run on the provider's handler: the descriptor may only be set on its thread.
			Futures.addCallback(future, callback, new Executor() {
				@Override
				public void execute(Runnable command) {
					getHandler().post(command);
				}
			});
		}

		/**
		 * The first call builds the player with a renderer factory whose only audio renderer is
		 * AirPlayAudioRenderer writing to audioSink, fed by soundProcessor alone when one exists,
		 * and seeks before prepare when a start position is given. Later calls reuse the player:
		 * stop, seek to the start or 0, then prepare with resetPosition false and resetState true,
		 * keeping that seek while dropping the old timeline.
		 */
		@Override
		public void prepare(PlaybackItem item) {
			Context context = getContext();
			getHandler().removeCallbacks(delayedStop);

			ExtractorMediaSource source =
				new ExtractorMediaSource(
					context, item.getUri(), item.getHeaders(), null, null);

			audioSink.setMetadata(item.getMetadata());
			long startPositionUs = item.getStartPosition();

			if (player == null) {
				if ((soundProcessor == null) && SuperSoundProcessor.j()) {
					SoundConfig config = SoundConfig.getConfig(context);
					soundProcessor = new SuperSoundProcessor(config);
					IntentFilter filter = new IntentFilter();
					filter.addAction("SuperSoundConfigChanged");
					LocalBroadcastManager.getInstance(context).registerReceiver(configReceiver, filter);
				}

				RenderersFactory renderers =
					new DefaultRenderersFactory(context) {
						@Override
						protected void buildAudioRenderers(Context context,
								DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
								AudioProcessor[] processors,
								Handler eventHandler,
								AudioRendererEventListener eventListener,
								int extensionRendererMode,
								ArrayList<Renderer> renderers) {
							AirPlayAudioRenderer audioRenderer =
								new AirPlayAudioRenderer(audioSink, C.TRACK_TYPE_AUDIO,
										MediaCodecSelector.DEFAULT, drmSessionManager, true, processors);

							renderers.add(audioRenderer);
						}

						@Override
						protected AudioProcessor[] getAudioProcessors() {
							return (soundProcessor == null) ? super.getAudioProcessors() :
										new AudioProcessor[] { soundProcessor };
						}
					};

				player = new SimpleExoPlayer(renderers, new DefaultTrackSelector(), new DefaultLoadControl());
				player.addListener(playerListener);
				player.setPlayWhenReady(true);

				if (startPositionUs >= 0) {
					player.seekTo(startPositionUs);
				}

				player.prepare(source);
			} else {
				player.stop();
				player.seekTo((startPositionUs >= 0) ? startPositionUs : 0);
				player.setPlayWhenReady(true);
				player.prepare(source, false, true);
			}
		}

		/**
		 * Play and pause only flip playWhenReady; the state listener then starts or stops the
		 * streamer once the player is READY.
		 */
		@Override
		public void play() {
			player.setPlayWhenReady(true);
		}

		@Override
		public void pause() {
			player.setPlayWhenReady(false);
		}

		@Override
		public void stop() {
			// Like a pause, the receiver flushes what it holds; it is torn down 2 s later.
			if (player != null) {
				player.stop();
				audioSink.stopAndWait();
			}
		}

		/**
		 * Returns false without seeking when the current window cannot be seeked.
		 */
		@Override
		public boolean seek(PlaybackItem item, long position) {
			if (! player.isCurrentWindowSeekable()) {
				return false;
			}

			player.seekTo(position);
			return true;
		}

		/**
		 * IDLE maps to pending, READY to playing or paused by playWhenReady, ENDED to finished;
		 * the position always comes from the player.
		 */
		@Override
		public void fillStatus(PlaybackItem item) {
			switch (player.getPlaybackState()) {
			case Player.STATE_IDLE:
				item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_PENDING);
				break;
			case Player.STATE_BUFFERING:
				item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_BUFFERING);
				break;
			case Player.STATE_READY:
				item.setPlaybackState(player.getPlayWhenReady() ? MediaItemStatus.PLAYBACK_STATE_PLAYING : MediaItemStatus.PLAYBACK_STATE_PAUSED);
				break;
			case Player.STATE_ENDED:
				item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_FINISHED);
				break;
			default:
				log.info("getStatus unhandled playbackState=" + playbackStateName(player.getPlaybackState()));
				break;
			}
			item.setPosition(player.getCurrentPosition());
		}

		@Override
		public void onRelease() {
			clearState();
		}

		/**
		 * Clamps to 0–20 and scales by 5 for the streamer: 13 sends 65, and -3 sends 0. The
		 * descriptor is then rebuilt to show the new value.
		 */
		@Override
		public void onSetVolume(int volume) {
			volume = (volume < 0) ? 0 : (volume > 20) ? 20 : volume;

			audioSink.setSessionVolume(volume * 5);
			updateRoutes();
		}

		@Override
		public void onUnselect() {
			clearState();
		}

		/**
		 * Relative change from the current value: 18 plus 5 is 23, clamped to 20 and sent as 100.
		 */
		@Override
		public void onUpdateVolume(int delta) {
			int volume = getVolume() + delta;
			onSetVolume(volume);
		}

		/**
		 * Integer division by 5 rounds down: a session volume of 67 reads as 13.
		 */
		public int getVolume() {
			int sessionVolume = audioSink.getSessionVolume(routeId);
			return sessionVolume / 5;
		}
	}

	/**
	 * Decodes audio with MediaCodec, runs the PCM through a processor chain (resampler, channel
	 * mapper, then the given processors) and writes it to the streamer. As its own MediaClock it
	 * reports position as an anchor time plus the duration of the frames the streamer has
	 * accepted, re-anchoring when buffer timestamps jump.
	 */
	static class AirPlayAudioRenderer extends MediaCodecRenderer implements MediaClock {
		/**
		 * NONE until the first buffer after a reset, then STARTING; DETECTED lasts only inside one
		 * processOutputBuffer call while the anchor is moved.
		 */
		private static final int DISCONTINUITY_NONE = 0;
		private static final int DISCONTINUITY_STARTING = 1;
		private static final int DISCONTINUITY_DETECTED = 2;

		private AirPlayStreamer audioSink = null;

		private int channelCount = 0;
		private int sampleRate = 0;
		private int bytesPerFrame = 0;
		private boolean streamChanged;

		/**
		 * Offset of the current stream, subtracted from reset positions before they reach the
		 * streamer.
		 */
		private long streamOffsetUs;
		/**
		 * Presentation time of the first frame written since the last reset, shifted on each
		 * re-anchor.
		 */
		private long anchorUs;
		private long lastPositionUs = 0;
		private boolean allowPositionDiscontinuity = false;
		private boolean endOfStreamPending;

		private int discontinuityState;
		/**
		 * Bytes the streamer accepted since the last reset, the basis of the clock.
		 */
		private long bytesWritten = 0;
		private PlaybackParameters playbackParameters;

		/**
		 * Full chain in order; activeProcessors holds the subset active at the last configuration
		 * change, and outputBuffers each one's current output.
		 */
		private final AudioProcessor[] audioProcessors;
		private final ChannelMappingAudioProcessor channelMapper;

		private AudioProcessor[] activeProcessors;
		private ByteBuffer[] outputBuffers;

		/**
		 * Decoder buffer still being drained across calls, or null when the next buffer may be
		 * taken.
		 */
		private ByteBuffer inputBuffer;

		public AirPlayAudioRenderer(AirPlayStreamer audioSink, int trackType,
				MediaCodecSelector mediaCodecSelector,
				DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
				boolean playClearSamplesWithoutKeys,
				AudioProcessor[] audioProcessors) {
			super(trackType, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys);

			this.audioSink = audioSink;

			channelMapper = new ChannelMappingAudioProcessor();
			// Two slots are reserved for the resampler and channel mapper, which always come
			// first; the given processors follow in their order.
			this.audioProcessors = new AudioProcessor[audioProcessors.length + 2];
			this.audioProcessors[0] = new ResamplingAudioProcessor();
			this.audioProcessors[1] = channelMapper;

			System.arraycopy(audioProcessors, 0,
					this.audioProcessors, 2, audioProcessors.length);

			activeProcessors = new AudioProcessor[0];
			playbackParameters = PlaybackParameters.DEFAULT;
		}

		/**
		 * Counts only what the streamer accepted; returns true when it took all that remained.
		 */
		private boolean writeBuffer(ByteBuffer buffer) {
			int capacity = buffer.remaining();
			int bytes = audioSink.writeAudio(buffer);

			bytesWritten += bytes;

			return bytes == capacity;
		}

		/**
		 * Frames to microseconds: 44100 frames at 44100 Hz give 1,000,000.
		 */
		private long samplesToUs(long samples) {
			return (samples * 1000000) / sampleRate;
		}

		/**
		 * At 16-bit stereo a frame is 4 bytes, so 17,640 bytes are 4,410 frames, or 100,000 µs at
		 * 44100 Hz.
		 */
		private long getFramesWritten() {
			return bytesWritten / bytesPerFrame;
		}

		/**
		 * Non-audio types and types without a decoder are rejected. From Lollipop on, a known
		 * sample rate or channel count must also be supported by the decoder or the format exceeds
		 * capabilities; earlier releases accept it. Tunneling is advertised from Lollipop on, and
		 * adaptation is always reported as not seamless.
		 */
		@Override
		protected int supportsFormat(MediaCodecSelector mediaCodecSelector,
				DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, Format format) {
			String mimeType = format.sampleMimeType;

			if (! MimeTypes.isAudio(mimeType)) {
				return FORMAT_UNSUPPORTED_TYPE;
			}

			MediaCodecInfo decoderInfo = mediaCodecSelector.getDecoderInfo(mimeType, false);
			if (decoderInfo == null) {
				return FORMAT_UNSUPPORTED_SUBTYPE;
			}

			int tunnelingSupport =
					(Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? TUNNELING_SUPPORTED : TUNNELING_NOT_SUPPORTED;

			boolean formatHandled = false;

			if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (format.sampleRate == Format.NO_VALUE ||
						decoderInfo.isSampleRateSupported(format.sampleRate)) {
					if (format.channelCount == Format.NO_VALUE ||
							decoderInfo.isChannelCountSupported(format.channelCount)) {
						formatHandled = true;
					}
				}
			} else {
				formatHandled = true;
			}

			int formatSupport = formatHandled ? FORMAT_HANDLED : FORMAT_EXCEEDS_CAPABILITIES;

			return formatSupport | (tunnelingSupport | ADAPTIVE_NOT_SEAMLESS);
		}

		/**
		 * Mono duplicates channel 0 into both outputs, more than two channels keep the first two,
		 * and stereo leaves the map null. Each processor is configured with the running rate,
		 * channel count and encoding, and an active one's output count and encoding feed the next.
		 * The active list and buffers are replaced only if some processor reported a change, and
		 * each is flushed so it starts clean.
		 */
		@Override
		protected void onOutputFormatChanged(MediaCodecAdapter codec, MediaFormat format) {
			channelCount = format.getInteger("channel-count");
			sampleRate = format.getInteger("sample-rate");

			int encoding = C.ENCODING_PCM_16BIT;
			boolean audioProcessorChanged = false;

			int[] channelMap = null;

			if (channelCount == 2) {
				// identity map
			} else if (channelCount == 1) {
				channelMap = new int[] { 0, 0 };
			} else {
				channelMap = new int[] { 0, 1 };
			}

			channelMapper.setChannelMap(channelMap);

			ArrayList<AudioProcessor> newProcessors = new ArrayList<>();

			for (AudioProcessor processor : audioProcessors) {
				try {
					audioProcessorChanged |= processor.configure(sampleRate, channelCount, encoding);
				} catch (AudioProcessor.UnhandledAudioFormatException exception) {
				}

				if (processor.isActive()) {
					newProcessors.add(processor);
					channelCount = processor.getOutputChannelCount();
					encoding = processor.getOutputEncoding();
				} else {
					processor.flush();
				}
			}

			// Frames are counted in the channels the processors hand to the sink.
			bytesPerFrame = Util.getPcmFrameSize(C.ENCODING_PCM_16BIT, channelCount);

			if (audioProcessorChanged) {
				int length = newProcessors.size();
				this.activeProcessors = newProcessors.toArray(new AudioProcessor[length]);
				this.outputBuffers = new ByteBuffer[length];

				for (int index = 0; index < length; index++) {
					AudioProcessor processor = this.activeProcessors[index];
					processor.flush();

					this.outputBuffers[index] = processor.getOutput();
				}
			}
		}

		/**
		 * Configures the decoder with no output surface and no flags; a ManyMediaCodec first
		 * receives d(44100).
		 */
		@Override
		protected void configureCodec(MediaCodecInfo codecInfo, MediaCodecAdapter codec,
									  Format format, MediaCrypto crypto) {
			if (codec instanceof ManyMediaCodec) {
				((ManyMediaCodec) codec).d(44100);
			}

			codec.configure(format.toMediaFormat(), null, crypto, 0);
		}

		/**
		 * A decode-only buffer is released unplayed and counted as skipped; an empty one is
		 * released at once. A new buffer is checked against the clock before becoming inputBuffer.
		 * Returning false leaves the codec buffer unreleased, so MediaCodecRenderer calls again
		 * with the same buffer and processOutput resumes where the streamer stopped accepting.
		 */
		@Override
		protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs,
				MediaCodecAdapter codec, ByteBuffer buffer,
				int bufferIndex, int bufferFlags, long bufferPresentationTimeUs,
				boolean isDecodeOnly) {
			if (isDecodeOnly) {
				codec.releaseOutputBuffer(bufferIndex, false);
				decoderCounters.skippedOutputBufferCount++;
				return true;
			}

			if (inputBuffer == null) {
				int limit = buffer.remaining();

				if (limit == 0) {
					codec.releaseOutputBuffer(bufferIndex, false);
					return true;
				}

				// Track the presentation time of written frames and re-anchor on jumps
				if (discontinuityState == DISCONTINUITY_NONE) {
					// The first buffer after a reset fixes the anchor, with a negative timestamp
					// clamped to 0.
					anchorUs = Math.max(0, bufferPresentationTimeUs);
					discontinuityState = DISCONTINUITY_STARTING;
				} else {
					long frameCount = getFramesWritten();
					long outputUs = anchorUs + samplesToUs(frameCount);

					// Example: anchor 0 and 441,000 frames written at 44100 Hz give an expected
					// 10,000,000 µs; a buffer stamped 12,000,000 is 2,000,000 off, beyond the
					// 200,000 µs limit, so the anchor moves to 2,000,000 and the clock reads
					// 12,000,000. Gaps of 200,000 µs or less are left alone.
					if (discontinuityState == DISCONTINUITY_STARTING &&
							Math.abs(outputUs - bufferPresentationTimeUs) > 200000) {
						Log.e("AirTunesProvider", "Discontinuity detected " +
								"[expected " + outputUs + ", got " + bufferPresentationTimeUs + "]");

						discontinuityState = DISCONTINUITY_DETECTED;
					}

					if (discontinuityState == DISCONTINUITY_DETECTED) {
						anchorUs += bufferPresentationTimeUs - outputUs;
						discontinuityState = DISCONTINUITY_STARTING;
						// Lets the next getPositionUs jump, even backward, to the new anchor.
						allowPositionDiscontinuity = true;
					}
				}

				inputBuffer = buffer;
			}

			processOutput();

			// The sink did not take everything; keep the buffer for the next call.
			if (inputBuffer.hasRemaining()) {
				return false;
			}

			codec.releaseOutputBuffer(bufferIndex, false);
			inputBuffer = null;

			return true;
		}

		/**
		 * Returning itself makes the player take time from getPositionUs.
		 */
		@Override
		public MediaClock getMediaClock() {
			return this;
		}

		@Override
		public PlaybackParameters getPlaybackParameters() {
			return playbackParameters;
		}

		/**
		 * Speed changes are not applied; the current parameters, which start as DEFAULT, are
		 * returned.
		 */
		@Override
		public PlaybackParameters setPlaybackParameters(PlaybackParameters params) {
			return playbackParameters;
		}

		@Override
		public long getPositionUs() {
			// Before the first buffer after a reset, this returns the position given to
			// onPositionReset. After that, the reported time never moves backward except right
			// after a reset or re-anchor, because allowPositionDiscontinuity is set there and then
			// cleared here.
			if (discontinuityState != DISCONTINUITY_NONE) {
				// After a reset to 5,000,000 µs and a first buffer stamped 5,000,000, 4,410 frames
				// written at 44100 Hz read as 5,100,000 µs.
				long outputUs = samplesToUs(getFramesWritten());
				long currentUs = anchorUs + outputUs;

				lastPositionUs = allowPositionDiscontinuity ? currentUs :
							Math.max(lastPositionUs, currentUs);

				allowPositionDiscontinuity = false;
			}

			return lastPositionUs;
		}

		@Override
		protected void onDisabled() {
			super.onDisabled();
		}

		/**
		 * Drops the pending buffer and written count, flushes the active processors and returns to
		 * NONE so the next buffer re-anchors. The streamer's buffer is reset only when output had
		 * started since the last reset and no end of stream was pending; the streamer then gets
		 * the new position relative to the stream offset, with false as the second argument just
		 * after a stream change.
		 */
		@Override
		protected void onPositionReset(long positionUs, boolean joining) {
			super.onPositionReset(positionUs, joining);
			Log.d("AirTunesProvider", "onPositionReset: positionUs=" + positionUs);

			boolean isDiscontinuityNone = (discontinuityState == DISCONTINUITY_NONE);

			inputBuffer = null;
			bytesWritten = 0;

			for (int index = 0; index < activeProcessors.length; index++) {
				AudioProcessor processor = activeProcessors[index];
				processor.flush();

				outputBuffers[index] = processor.getOutput();
			}

			discontinuityState = DISCONTINUITY_NONE;

			if (!isDiscontinuityNone && !endOfStreamPending) {
				Log.d("AirTunesProvider", "onPositionReset FLUSH");
				audioSink.resetBuffer();
			}

			audioSink.setPosition(positionUs - streamOffsetUs, !streamChanged);
			endOfStreamPending = false;
			streamChanged = false;

			lastPositionUs = positionUs;
			allowPositionDiscontinuity = true;
		}

		/**
		 * If output has started, records whether the renderer had ended, which makes the next
		 * reset skip resetting the streamer; the offset and change flag are consumed by
		 * onPositionReset.
		 */
		@Override
		protected void onStreamChanged(Format[] formats, long offsetUs) {
			Log.d("AirTunesProvider", "onStreamChanged " +
				  "buffer isEnded=" + isEnded());

			if (discontinuityState != DISCONTINUITY_NONE) {
				endOfStreamPending = isEnded();
			}

			streamOffsetUs = offsetUs;
			streamChanged = true;
		}

		// Pushes the pending input through the active processors into the sink,
		// moving back up the chain whenever a processor still has output left
		private void processOutput() {
			// With processors P0 and P1: index 2 writes P1's output to the sink and, if drained,
			// steps to P1; P1 takes P0's output and steps back up to 2 if it produced data, else
			// down to P0, which takes inputBuffer. The loop stops when the sink or a processor
			// leaves its input unconsumed, or once index 0's input is used up. With no processors,
			// index 0 writes inputBuffer straight to the sink.
			int lastIndex = activeProcessors.length;

			int index = lastIndex;
			while (index >= 0) {
				ByteBuffer input = (index > 0) ? outputBuffers[index - 1] :
							((inputBuffer != null) ? inputBuffer : AudioProcessor.EMPTY_BUFFER);

				if (index != lastIndex) {
					AudioProcessor processor = activeProcessors[index];
					processor.queueInput(input);

					ByteBuffer output = processor.getOutput();
					outputBuffers[index] = output;

					if (output.hasRemaining()) {
						++index;
						continue;
					}
				} else {
					writeBuffer(input);
				}

				if (input.hasRemaining()) {
					break;
				}

				--index;
			}
		}
	}

	/**
	 * Every outcome calls resolveNext, which keeps the one-at-a-time resolve queue moving.
	 */
	class ServiceResolveListener implements NsdManager.ResolveListener {
		private ServiceResolveListener() {
		}

		@Override
		public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
			log.error("NSD onResolveFailed type=" + serviceInfo.getServiceType() + " errorCode=" + errorCode);

			resolveNext();
		}

		@Override
		public void onServiceResolved(NsdServiceInfo serviceInfo) {
			final MdnsServiceBrowser.ServiceInfo info = new MdnsServiceBrowser.ServiceInfo(serviceInfo);

			// An _amzn-wplay service with no "t" attribute or t of "7" or "8" registers
			// FireTvRouteProvider once, on the handler, and stops that discovery; clearing
			// amznListener first makes later matches do nothing.
			if (info.matchesType("_amzn-wplay._tcp.")) {
				String t = info.getAttribute("t");

				if ((t == null) || "7".equals(t) || "8".equals(t)) {
					final ServiceDiscoveryListener serviceListener = amznListener;
					amznListener = null;

					if (serviceListener != null) {
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								FireTvRouteProvider.register(getContext());
							}
						});

						try {
							nsdManager.stopServiceDiscovery(serviceListener);
						} catch (Exception exception) {
							log.error("NSD stop error", exception);
						}
					}
				}
			} else if (info.matchesType("_raop._tcp.")) {
				// _raop services become routes on the handler thread; other types are ignored.
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						onServiceFound("NSD", info);
					}
				});
			}

			resolveNext();
		}
	}

	/**
	 * REFRESH_NSD sets stopRequested when it stops discovery; onDiscoveryStopped then sends the
	 * next REFRESH_NSD, which clears the flag and restarts, giving a stop and restart cycle.
	 */
	class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {
		protected boolean stopRequested = false;

		private ServiceDiscoveryListener() {
		}

		public void onDiscoveryStarted(String type) {
		}

		public void onDiscoveryStopped(String type) {
			if (stopRequested) {
				handler.sendEmptyMessage(REFRESH_NSD);
			}
		}

		/**
		 * Each found service goes to the serialized resolve queue.
		 */
		public void onServiceFound(NsdServiceInfo serviceInfo) {
			resolveService(serviceInfo);
		}

		public void onServiceLost(NsdServiceInfo serviceInfo) {
		}

		public void onStartDiscoveryFailed(String type, int error) {
			log.error("NSD onStartDiscoveryFailed serviceType=" + type + " errorCode=" + error);
		}

		public void onStopDiscoveryFailed(String type, int error) {
			log.error("NSD onStopDiscoveryFailed serviceType=" + type + " errorCode=" + error);
		}
	}
}
