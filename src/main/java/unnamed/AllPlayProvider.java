/*
 * Publishes each zone reported by the controller SDK's PlayerManager as a remote-playback media
 * route, and builds a ZoneRouteController for a route when the media router asks for one.
 * Discovery requests create, start, refresh or put the PlayerManager into standby. The SDK's zone
 * and player events are posted to the handler, so the zones and routeControllers maps are changed
 * on the thread that created the provider. Each change to zones rebuilds the whole provider
 * descriptor from the map, and volume changes rebuild it too, reading each zone's current volume.
 * Each controller gives its zone to its own AllPlayControlPoint, and player-state events reach
 * that controller through routeControllers while it stays registered there.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.qualcomm.qce.allplay.controllersdk.ConnectionState;
import com.qualcomm.qce.allplay.controllersdk.Device;
import com.qualcomm.qce.allplay.controllersdk.IControllerEventListener;
import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.OnboardingState;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerManager;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;
import com.qualcomm.qce.allplay.controllersdk.UpdateStatus;
import com.qualcomm.qce.allplay.controllersdk.UserPassword;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.HashMap;

public final class AllPlayProvider extends BaseRouteProvider {
	private static final String TAG = "AllPlayProvider";
	/**
	 * Built once in the static block and passed to every route descriptor, so all routes advertise
	 * the same actions, URI schemes and MIME type.
	 */
	private static final ArrayList<IntentFilter> filters;
	
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the provider;
	 * SDK callbacks go through it before touching zones or routeControllers.
	 */
	private Handler handler = null;
	/**
	 * Null until the first non-null discovery request; after that the same instance is reused and
	 * only moved into or out of standby, started or refreshed.
	 */
	private PlayerManager playerManager = null;
	/**
	 * Keyed by zone ID, which is also used as the route ID, so updateDescriptor and
	 * onCreateRouteController look up the same keys.
	 */
	private HashMap<String, Zone> zones = new HashMap<String, Zone>();
	
	/**
	 * Returns without registering when AllPlayAvailability reports the SDK as unavailable.
	 */
	public static void registerProvider(Context context) {
		if (!AllPlayAvailability.isAvailable(context)) {
			return;
		}
		
		registerProvider(context, AllPlayProvider.class);
	}
	
	public static void unregisterProvider(Context context) {
		unregisterProvider(context, AllPlayProvider.class);
	}
	
	static {
		// Lists the remote-playback actions each route advertises, limited to http and https data
		// whose MIME type is any audio type.
		IntentFilter filter = new IntentFilter();
		filter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
		filter.addAction("android.media.intent.action.PLAY");
		filter.addAction("android.media.intent.action.SEEK");
		filter.addAction("android.media.intent.action.GET_STATUS");
		filter.addAction("android.media.intent.action.PAUSE");
		filter.addAction("android.media.intent.action.RESUME");
		filter.addAction("android.media.intent.action.STOP");
		filter.addAction("android.media.intent.action.START_SESSION");
		filter.addAction("android.media.intent.action.GET_SESSION_STATUS");
		filter.addAction("android.media.intent.action.END_SESSION");
		
		// We can play HTTP URI's
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		addMimeType(filter, "audio/*");
		
		filters = new ArrayList<IntentFilter>();
		filters.add(filter);
	}
	
	public AllPlayProvider(Context context) {
		super(context);
		handler = new Handler();
	}
	
	/**
	 * Wraps the checked MalformedMimeTypeException so the helper can be called from the static
	 * initializer; a malformed type would make class initialization fail.
	 */
	private static void addMimeType(IntentFilter filter, String mimeType) {
		try {
			filter.addDataType(mimeType);
		} catch (MalformedMimeTypeException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Builds a new provider descriptor from every entry in zones, so a route is gone as soon as
	 * its zone leaves the map, and an empty map publishes a descriptor with no routes. Each route
	 * uses the zone ID as route ID and reports the zone's display name, maximum volume and current
	 * volume.
	 */
	private void updateDescriptor() {
		getContext().getResources();
		MediaRouteProviderDescriptor.Builder descriptorBuilder = new MediaRouteProviderDescriptor.Builder();
		
		for (String id : zones.keySet()) {
			Zone zone = zones.get(id);
			// Remote playback of the music stream with variable volume
			MediaRouteDescriptor.Builder routeBuilder = new MediaRouteDescriptor.Builder(id,
					zone.getDisplayName())
					.setDescription("AllPlay")
					.addControlFilters(filters)
					.setPlaybackStream(AudioManager.STREAM_MUSIC)
					.setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
					.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
					.setVolumeMax(zone.getMaxVolume())
					.setVolume(zone.getVolume())
					.setCanDisconnect(true);
			
			descriptorBuilder.addRoute(routeBuilder.build());
		}

		// Replaces the previously published descriptor as a whole rather than merging into it.
		setDescriptor(descriptorBuilder.build());
	}
	
	/**
	 * Stops the PlayerManager but keeps the reference, so a later discovery request reuses it and
	 * calls start() only if isStarted() reports false. Both maps are cleared, dropping every route
	 * controller and zone.
	 */
	@Override
	protected void onRemoved() {
		if (playerManager != null) {
			playerManager.stop();
		}
		
		routeControllers.clear();
		zones.clear();
	}
	
	/**
	 * Returns the cached controller for a route ID when one exists, otherwise builds one from the
	 * zone with the same ID. Returns null when no zone has that ID, for example after
	 * onZoneRemoved dropped it.
	 */
	@Override
	public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
		Log.d(TAG, "onCreateRouteController: " + routeId);

		ZoneRouteController routeController = routeControllers.get(routeId);
		if (routeController == null) {
			Zone zone = zones.get(routeId);
			if (zone != null) {
				routeController = new ZoneRouteController(
						getContext(), routeId, zone);
				routeControllers.put(routeId, routeController);
			} else {
				Log.e(TAG, "could not get zone for routeId: " + routeId);
			}
		}
		
		return routeController;
	}
	
	/**
	 * Route controller for one zone. Its AllPlayControlPoint is handed to the inherited
	 * sessionManager, which the base class's control-request handlers use.
	 */
	final class ZoneRouteController extends BaseRouteController {
		private final Zone zone;
		private final ControlPoint backend;

		public ZoneRouteController(Context context, String routeId, Zone zone) {
			super(context, routeId);
			this.zone = zone;
			
			backend = new AllPlayControlPoint();
			this.sessionManager.setControlPoint(backend);
		}

		/**
		 * Reads the volume from the backend rather than from zone, so onUpdateVolume steps
		 * relative to the backend's value.
		 */
		public int getVolume() {
			return backend.getVolume();
		}
		
		/**
		 * The cast holds because the constructor always assigns an AllPlayControlPoint.
		 */
		protected void updatePlayerState(PlayerState playerState) {
			((AllPlayControlPoint)this.backend).onPlayerStateChanged(playerState);
		}
		
		/**
		 * Removes itself first so player-state events posted afterwards find no controller and are
		 * dropped; a later onCreateRouteController for this ID builds a new controller.
		 */
		@Override
		public void onRelease() {
			// Prevent further updates from this route
			routeControllers.remove(this.routeId);
			backend.release();
		}
		
		/**
		 * The backend connects to the zone only when the route is selected, not when the
		 * controller is created.
		 */
		@Override
		public void onSelect() {
			backend.connect(this.routeId, zone);
		}

		/**
		 * The volume is passed on without clamping; the descriptor is rebuilt afterwards so the
		 * published route volumes are read again from each zone.
		 */
		@Override
		public void onSetVolume(int volume) {
			Log.d(TAG, this.routeId + ": Set volume to " + volume);
			this.backend.setVolume(volume);
			updateDescriptor();
		}

		@Override
		public void onUnselect(int reason) {
			// Prevent further updates from this route
			routeControllers.remove(this.routeId);
			
			// Unselect reason 1 (disconnected) passes false
			backend.release(reason != MediaRouter.UNSELECT_REASON_DISCONNECTED);
		}

		/**
		 * Turns a relative step into an absolute one: with a backend volume of 20 and a delta of
		 * -3, onSetVolume(17) runs, which also rebuilds the descriptor.
		 */
		@Override
		public void onUpdateVolume(int delta) {
			Log.d(TAG, this.routeId + ": Update volume by " + delta);
			onSetVolume(this.getVolume() + delta);
		}
	}

	/**
	 * Holds controllers by route ID until they are released or unselected. The event handlers act
	 * on a zone only while its ID is present here, and the map's size decides standby when
	 * discovery stops.
	 */
	private HashMap<String, ZoneRouteController> routeControllers =
			new HashMap<String, ZoneRouteController>();
	
	/**
	 * Most callbacks only log. The ones for playlist changes, zone additions, zone removals and
	 * player-state changes post their work to handler, so the maps are touched only on the
	 * handler's thread.
	 */
	private IControllerEventListener controllerListener =
			new IControllerEventListener() {
				@Override
				public void onDeviceAdded(Device device) {
					Log.d(TAG, "onDeviceAdded: " + device);
				}

				@Override
				public void onDeviceAutoUpdateChanged(Device device,
						boolean autoUpdateEnabled) {
					Log.d(TAG, "onDeviceAutoUpdateChanged: " + device
							+ " autoUpdate=" + autoUpdateEnabled);
				}

				@Override
				public void onDeviceBatteryStatusChanged(Device device,
						boolean charging, int level, int scale, int status) {
					Log.d(TAG, "onDeviceBatteryStatusChanged: " + device);
				}

				@Override
				public void onDeviceConnectionStateChanged(Device device,
						ConnectionState connectionState) {
					Log.d(TAG, "onDeviceConnectionStateChanged: " + device
							+ " connectionState=" + connectionState);
				}

				@Override
				public void onDeviceDisplayNameChanged(Device device,
						String displayName) {
					Log.d(TAG, "onDeviceDisplayNameChanged: " + device
							+ " displayName=" + displayName);
				}

				// Returns null, so no UserPassword is supplied for the device.
				@Override
				public UserPassword onDevicePasswordRequested(Device device) {
					Log.d(TAG, "onDevicePasswordRequested: " + device);

					return null;
				}

				@Override
				public void onDeviceRemoved(Device device) {
					Log.d(TAG, "onDeviceRemoved: " + device);
				}

				@Override
				public void onDeviceUpdateAvailable(Device device) {
					Log.d(TAG, "onDeviceUpdateAvailable: " + device);
				}

				@Override
				public void onDeviceUpdatePhysicalRebootRequired(Device device) {
					Log.d(TAG, "onDeviceUpdatePhysicalRebootRequired: "
							+ device);
				}

				@Override
				public void onDeviceUpdateProgressChanged(Device device,
						double progress) {
					Log.d(TAG, "onDeviceUpdateProgressChanged: " + device
							+ " progress=" + progress);
				}

				@Override
				public void onDeviceUpdateStarted(Device device) {
					Log.d(TAG, "onDeviceUpdateStarted: " + device);
				}

				@Override
				public void onDeviceUpdateStatusChanged(Device device,
						UpdateStatus updateStatus) {
					Log.d(TAG, "onDeviceUpdateStatusChanged: " + device
							+ " updateStatus=" + updateStatus);
				}

				@Override
				public void onOnboardingStateChanged(String macAddress,
						OnboardingState onboardingState) {
					Log.d(TAG, "onOnboardingStateChanged: "
								+ macAddress
								+ " onboardingState="
								+ onboardingState);
				}

				@Override
				public void onPlayerDisplayNameChanged(Player player,
						String displayName) {
					Log.d(TAG, "onPlayerDisplayNameChanged: " + player
							+ " displayName=" + displayName);
				}

				@Override
				public void onPlayerInputSelectorChanged(Player player, String inputSelector) {
					Log.d(TAG, "onPlayerInputSelectorChanged: s=" + inputSelector + ", player=" + player);
				}

				@Override
				public void onPlayerInterruptibleChanged(Player player, boolean interruptible) {
					Log.d(TAG, "onPlayerInterruptibleChanged: " + player + " interruptible=" + interruptible);
				}

				@Override
				public void onPlayerPartyModeEnabledChanged(Player player, boolean partyModeEnabled) {
					Log.d(TAG, "onPlayerPartyModeEnabledChanged: " + player
							+ " enabled=" + partyModeEnabled);
				}

				@Override
				public void onPlayerVolumeEnabledChanged(Player player,
						boolean volumeEnabled) {
					Log.d(TAG, "onPlayerVolumeEnabledChanged: " + player
							+ " enabled=" + volumeEnabled);
				}

				@Override
				public void onPlayerVolumeStateChanged(Player player,
						int volume) {
					Log.d(TAG, "onPlayerVolumeStateChanged: " + player
							+ " volume=" + volume);
				}

				@Override
				public void onPlaylistChanged(final Playlist playlist) {
					Log.d(TAG, "onZonePlaylistChanged: isMine="
							+ playlist.isMine() + " playlist=" + playlist);
					
					// Acts only when the playlist is no longer owned by this controller and its
					// zone has a registered route controller; the media router then unselects its
					// selected route with UNSELECT_REASON_DISCONNECTED.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Another controller now owns the playlist of a
							// zone we control, so unselect the route
							if (!playlist.isMine()) {
								String id = playlist.getZone().getID();
								ZoneRouteController routeController =
										routeControllers.get(id);
								if (routeController != null) {
									MediaRouter.getInstance(getContext()).unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
									return;
								}
							}
						}
					});
				}

				@Override
				public void onPlaylistLoopStateChanged(Playlist playlist,
						LoopMode loopMode) {
					Log.d(TAG, "onPlaylistLoopStateChanged: "
								+ "loopMode=" + loopMode + ", "
								+ "playlist=" + playlist);
				}

				@Override
				public void onPlaylistShuffleStateChanged(Playlist playlist,
						ShuffleMode shuffleMode) {
					Log.d(TAG, "onPlaylistShuffleStateChanged: "
							+ "shuffleMode=" + shuffleMode + ", "
							+ "playlist=" + playlist);
				}

				@Override
				public void onZoneAdded(final Zone zone) {
					Log.d(TAG, "onZoneAdded: " + zone);

					// Repeated onZoneAdded events for an ID already in the map are ignored, so the
					// first Zone object stays and the descriptor is rebuilt only when a new ID
					// appears.
					handler.post(new Runnable() {
						@Override
						public void run() {
							String id = zone.getID();
							if (!zones.containsKey(id)) {
								zones.put(id, zone);
								updateDescriptor();
							}
						}
					});
				}

				@Override
				public void onZoneControlsEnabledChanged(Zone zone) {
					Log.d(TAG, "onZoneControlsEnabledChanged: " + zone);
				}

				@Override
				public void onZoneIDChanged(Zone zone, String oldZoneID) {
					Log.d(TAG, "onZoneIDChanged: " + zone
							+ " oldZoneID=" + oldZoneID);
				}

				@Override
				public void onZonePlaybackError(Zone zone,
						int index,
						com.qualcomm.qce.allplay.controllersdk.Error errorCode,
						String description) {
					Log.d(TAG, "onZonePlaybackError: " + zone
							+ " code=" + errorCode
							+ " description=" + description);
				}

				@Override
				public void onZonePlayerStateChanged(
						final Zone zone, final PlayerState playerState) {
					Log.d(TAG, "onZonePlayerStateChanged: " + zone
							+ " playerState=" + playerState);
					
					// The state reaches the zone's controller only while it is in
					// routeControllers; after onRelease or onUnselect the event is dropped.
					handler.post(new Runnable() {
						@Override
						public void run() {
							ZoneRouteController routeController =
									routeControllers.get(zone.getID());
							if (routeController != null) {
								routeController.updatePlayerState(playerState);
							}
						}
					});
				}

				@Override
				public void onZonePlayersListChanged(Zone zone) {
					Log.d(TAG, "onZonePlayersListChanged: " + zone);
				}

				@Override
				public void onZoneRemoved(final Zone zone) {
					Log.d(TAG, "onZoneRemoved: " + zone);

					// Removing the zone and rebuilding the descriptor withdraws its route; an
					// unknown ID changes nothing and skips the rebuild.
					handler.post(new Runnable() {
						@Override
						public void run() {
							String id = zone.getID();
							if (zones.containsKey(id)) {
								zones.remove(id);
								updateDescriptor();
							}
						}
					});
				}
	};
	
	/**
	 * A null request means discovery stopped: an existing PlayerManager goes into standby only
	 * when no route controller is registered, and stays active while one is. A non-null request
	 * creates the PlayerManager on first use and registers the listener, or otherwise leaves
	 * standby; it then starts the manager or, when already started, refreshes the player list.
	 */
	@Override
	public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
		Log.d(TAG, "onDiscoveryRequestChanged: " + request);

		if (request == null) {
			if (playerManager != null) {
				playerManager.setStandby(routeControllers.size() == 0);
			}
			return;
		}

		Context context = getContext();
		try {
			// request == null means stop
			// request != null means start

			if (playerManager == null) {
				playerManager = PlayerManager.getInstance(context);
				playerManager.setControllerEventListener(controllerListener);
			} else {
				playerManager.setStandby(false);
			}

			if (!playerManager.isStarted()) {
				playerManager.start();
			} else {
				playerManager.refreshPlayerList();
			}
		} catch (Exception | Error ex) {
			Log.e(TAG, "AllPlay error", ex);
		}
	}
}
