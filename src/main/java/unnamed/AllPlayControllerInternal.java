package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.qualcomm.qce.allplay.clicksdk.AllPlayButtonView;
import com.qualcomm.qce.allplay.controllersdk.ConnectionState;
import com.qualcomm.qce.allplay.controllersdk.Device;
import com.qualcomm.qce.allplay.controllersdk.Error;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

class AllPlayControllerInternal implements IControllerEventListener
{
	// Callbacks for controller events. Android UI components can attach themselves as listeners.
	interface ControllerListener
	{
		void zoneChanged(Zone zone);
		void zonesUpdated(List<Zone> zones);
		void playbackStarted();
		void playbackRefreshed();
		void volumeEnabledChanged(Player player, boolean enabled);
		void volumeStateChanged(Player player);
		void partyModeChanged(Player player, boolean enabled);
		void inputSelectorChanged(Player player, String inputSelector);
		void interruptibleChanged(Player player, boolean isInterruptible);
	}
	
	private static volatile boolean initialized = false;
	private static AllPlayControllerInternal instance = null;
	
	// The player manager is used to interact with the AllPlay network.
	private PlayerManager playerManager = null;
	
	// The session object manages the zone, the playlist snapshot, and other 
	// AllPlay-related data.
	private AllPlayPlayer session = null;
	private PlaybackListener zoneSelectionHandler = null;
	
	// Whether any zones are available, and whether the AllPlay buttons are shown at all.
	private boolean zonesAvailable = false;
	private boolean buttonsVisible = true;

	private Vector<ControllerListener> listeners = null;
	
	/**
	 * Only the keys are used here. These maps are synchronized because zone events and UI calls
	 * both reach them.
	 */
	private Map<String, Boolean> knownPlayerIds = null;
	private Map<String, Boolean> blockedPlayerIds = null;
	
	// Set while zones are being created or edited, so that zone events are ignored meanwhile.
	private Boolean busy = false;
	private final Object busyLock = new Object();
	
	private AllPlayControllerInternal()
	{
		listeners = new Vector<ControllerListener>();
		
		knownPlayerIds = Collections.synchronizedMap(new HashMap<String, Boolean>());
		blockedPlayerIds = Collections.synchronizedMap(new HashMap<String, Boolean>());
	}
	
	/**
	 * Sets the controller up: the SDK's player manager, started, with this controller among its
	 * listeners; the session; the context that keeps the selected zone, whose players are the
	 * ones to rejoin; and the handler that hands playback over. Called again, it takes the new
	 * context and handler, and starts the manager if it was stopped.
	 */
	void init(Context context, PlaybackListener handler)
	{
		this.context = context.getApplicationContext();
		zoneSelectionHandler = handler;
		if (playerManager == null)
		{
			session = AllPlayPlayer.getInstance();
			setKnownPlayerIds(this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(selectedDeviceKey, null));
			playerManager = PlayerManager.getInstance(this.context);
			playerManager.setControllerEventListener(this);
		}
		if (!playerManager.isStarted())
		{
			playerManager.start();
		}
	}
	
	static AllPlayControllerInternal getInstance()
	{
		// The instance is created lazily once; later calls skip the lock.
		if (initialized == false) 
		{
			synchronized (AllPlayControllerInternal.class) 
			{
				if (initialized == false) 
				{
					Log.d("AllPlayController", "AllPlayControllerInternal created.");
					
					instance = new AllPlayControllerInternal();
					initialized = true;
				}
			}
		}
		
		return instance;
	}
	
	private AllPlayStreamInfo buildZoneState(Zone zone, PlaylistSnapshot playlistSnapshot) {
		AllPlayStreamInfo state = new AllPlayStreamInfo();

		if (zone != null) {
			// The zone playlist should be empty or 'mine' and have a valid index to play from.
			// Otherwise, ignore the playlist and return an empty state.
			Playlist playlist = zone.getPlaylist();
			// A usable playlist is owned by this controller and is either empty with no current
			// item, or non-empty with a playing index of 0 or more. For example, size 3 with index
			// -1 yields an empty state.
			boolean validPlaylist = (playlist != null) && playlist.isMine()
					&& ((playlist.size() == 0 && playlist.getCurrentItem() == null)
							|| (playlist.size() > 0 && playlist.getIndexPlaying() >= 0));

			// Fill in the data.
			if (validPlaylist && (playlist != null)) {
				state.setPlaylist(playlistSnapshot);
				state.setCurrentIndex(playlist.getIndexPlaying());
				state.setOffset(zone.getPlayerPosition());
				state.setLoopMode(AllPlayUtils.fromPlayLoopMode(playlist.getLoopMode()));
				state.setShuffleMode(AllPlayUtils.fromPlayShuffleMode(playlist.getShuffleMode()));

				// If the player state is 'stopped' or 'paused', we should inform the controller UI that
				// it should start playing immediately.
				PlayerState playerState = zone.getPlayerState();
				boolean playImmediately;
				switch (playerState) {
				case STOPPED:
				case PAUSED:
					playImmediately = true;
					break;
				default:
					playImmediately = false;
					break;
				}

				// However, if a play command is still pending, then play immediately.
				if (!playImmediately) {
					// A pending play command also forces playImmediately, even while the zone
					// reports a playing state.
					playImmediately = session.isPlayPending();
				}
				state.setPlayImmediately(playImmediately);
			}
		}
		
		return state;
	}
	
	private AllPlayStreamInfo switchZone(final Zone zone, AllPlayStreamInfo state) {
		// Clear the previous zone's playlist on a background thread, since clear() is synchronous.
		final Zone previousZone = session.getCurrentZone();
		session.setZone(zone);
		if (previousZone != null) {
			final Playlist previousPlaylist = previousZone.getPlaylist();
			if ((previousPlaylist != null) && previousPlaylist.isMine() && previousPlaylist.size() > 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (previousZone != null) {
							AllPlayUtils.reportError(previousPlaylist.clear());
						}
					}
				}).start();
			}
		}

		// This is null without a handler. Otherwise it is the handler's session for the
		// carried-over state.
		if (zoneSelectionHandler == null) {
			return null;
		} else {
			// Return a playlist that can be used in a new media controller session.
			return zoneSelectionHandler.replaceSession(session, state);
		}
	}
	
	private void reconnectIfOwned(Zone zone) {
		// Only reconnect to zones whose playlist belongs to this controller.
		if ((zone.getPlaylist() != null) && zone.getPlaylist().isMine()) {
			handleReconnect(zone);
		}
	}
	
	private void applyZoneState(Zone zone, AllPlayStreamInfo state, boolean reset) {
		if (zone == null) return;
		// Reset the removal flag so that the saveLastSelectedZone() at the end of this method
		// really stores the new zone.
		zoneRemoved = false;
		setButtonsEnabled(true);

		// If state was not provided, create an empty one.
		if (state == null) {
			state = new AllPlayStreamInfo();
		}

		// Without a playlist or a current item, we cannot just call the play() routine.
		// In this case, reload the playlist cache and refresh the player state instead.
		if (reset || (state.getPlaylist().getItems() == null) || (state.getCurrentItem() == null)) {
			session.loadPlaylistCache(true);
			session.updatePlayerState();
		} else {
			session.play(state);
		}

		// Save the last selected zone to the application preferences.
		saveLastSelectedZone(zone);
	}
	
	private void setKnownPlayerIds(String playerIds)
	{
		knownPlayerIds.clear();
		
		if (playerIds == null || playerIds.length() == 0) 
		{
			return;
		}
		
		// With "a,b," this yields keys a and b. Only the keys are used, and the values are always
		// false.
		String[] players = playerIds.split(",");		
		for (int i = 0; i < players.length; ++i) 
		{
			knownPlayerIds.put(players[i], false);
		}
	}
	
	private void setButtonsEnabled(boolean enabled) {
		for (int i = 0; i < AllPlayButtonView.getAllPlayButtonViews().size(); i++) {
			AllPlayButtonView button = AllPlayButtonView.getAllPlayButtonViews().get(i);
			button.a(enabled);
		}
	}
	
    /**
     * Stops the current playlist in the current zone and removes the zone from the session.
     * @param playerOffline - if true, the player went offline and the handler is told so.
     * @param clearPlaylist - if true, clear() the current playlist.  Otherwise, just issue a stop().
     */
	private void stopCurrentZone(final boolean playerOffline, final boolean clearPlaylist)
	{
		// Disable all the buttons.
		setButtonsEnabled(false);
		
		final Zone zone = session.getCurrentZone();
		if(zone == null)
		{
			return;
		}

		// The state must be built before the zone and snapshot are cleared, since it reads both.
		AllPlayStreamInfo state = buildZoneState(zone, session.copyPlaylist());
		session.setZone(null);
        session.clearPlaylistSnapshot();

		// An offline player is sent no commands. Otherwise, an owned playlist is either cleared,
		// or stopped only when an item is playing (index 0 or more).
		if (!playerOffline && zone != null) {
			final Playlist playlist = zone.getPlaylist();
			if ((playlist != null) && playlist.isMine()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Do the clear() call on a background thread since it is synchronous.
						if (playlist != null) {
							if (clearPlaylist) {
								AllPlayUtils.reportError(playlist.clear());
							} else if ((playlist.getIndexPlaying() >= 0) && (zone != null)) {
								zone.stop();
							}
						}
					}
				}).start();
			}
		}

		// Playback stopped. Set the playImmediately flag and send notification.
		if (playerOffline && (zoneSelectionHandler != null)) {
			// The offline error reaches the handler before the state is marked to play
			// immediately.
			zoneSelectionHandler.onError(PlaybackError.PLAYER_OFFLINE);
			state.setPlayImmediately(true);
		}
		
		if(zoneSelectionHandler != null) {
			// Send the zoneSelectionHandler the current AllPlay state to disconnect the session.
			// The state is an 'edited' one with the play flags set.
			if (!buttonsVisible) {
				zoneSelectionHandler.onSessionRemoved(state);
			} else {
				zoneSelectionHandler.onSessionChanged(state);
			}
		}
		
		saveLastSelectedZone(null);
		
	}
	
	private void setBlockedPlayerIds(String playerIds) {
		blockedPlayerIds.clear();
		
		if (playerIds == null || playerIds.length() == 0) 
		{
			return;
		}
		
		// Same format as the known ids, for example "a,b," gives keys a and b.
		String[] players = playerIds.split(",");		
		for (int i = 0; i < players.length; ++i) 
		{
			blockedPlayerIds.put(players[i], false);
		}
	}
	
	/**
	 * This is true when the zone holds every known id, and extra players do not matter. With known
	 * {a, b}, "a,b,c," gives 2 matches, which is true, while "a," gives 1, which is false. An
	 * empty known set is always false.
	 */
	private boolean hasAllKnownPlayers(Zone zone)
	{
		if (zone == null || knownPlayerIds.size() == 0)
		{
			return false;
		}
		
		String players_ids = playerIdsOf(zone);
		if(players_ids == null || players_ids.length() == 0)
		{
			return false;
		}
		
		String[] players = players_ids.split(",");
		
		int foundPlayers = 0;
		for (int i = 0; i < players.length; ++i) 
		{
			if (knownPlayerIds.containsKey(players[i])) 
			{
				++foundPlayers;
			}
		}
		
		// If the found players are the same amount as existing players
		// return true
		if (foundPlayers == knownPlayerIds.size()) 
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * The same rule applies against the blocked ids. An empty blocked set is always false.
	 */
	private boolean hasAllBlockedPlayers(Zone zone)
	{
		if (zone == null || blockedPlayerIds.size() == 0)
		{
			return false;
		}
		
		String players_ids = playerIdsOf(zone);
		if(players_ids == null || players_ids.length() == 0)
		{
			return false;
		}
		String[] players = players_ids.split(",");
		
		int foundPlayers = 0;
		for (int i = 0; i < players.length; ++i) 
		{
			if (blockedPlayerIds.containsKey(players[i])) 
			{
				++foundPlayers;
			}
		}
		
		// If the found players are the same amount as existing players
		// return true
		if (foundPlayers == blockedPlayerIds.size()) 
		{
			return true;
		}
		
		return false;
	}
	
	private void handleReconnect(Zone zone) {
		Log.d("AllPlayController", "handleReconnect");
		// Known ids are cleared on every call, even on an early return, so a removed zone is
		// rejoined at most once.
		clearKnownPlayerIds();
		
		if (zoneSelectionHandler == null || (null == zone)) {
			// Nothing to reconnect without a handler or a zone.
			Log.d("AllPlayController", "handleReconnect returned for empty zone or listener");
			return;
		}

		session.setZone(zone);
		session.loadPlaylistCache(false);
		// Send off the state to make sure the current zone and playlist are still in sync.
		AllPlayStreamInfo state = buildZoneState(zone, session.copyPlaylist());
		// If the handler does not accept the rebuilt state, the zone and snapshot are dropped and
		// the saved selection is wiped.
		if (!zoneSelectionHandler.isSessionBound(session,state)) {
			session.setZone(null);
			session.clearPlaylistSnapshot();
			saveLastSelectedZone(null);
			return;
		}

		saveLastSelectedZone(zone);
		setButtonsEnabled(true);
		session.updatePlayerState();
		session.notifyVolumeChanged();
	}
	
	/**
	 * Each id is followed by a comma, for example "a,b,". split(",") drops the trailing empty
	 * part. A null zone or a zone with no players gives "".
	 */
	private String playerIdsOf(Zone zone)
	{      
	    String ids = "";
	    if (zone != null)  
	    {
	        for(Player player: zone.getPlayers()) 
	        {
	        	ids += player.getID() + ",";                  
	        }
	    }
	    
	    return ids;
	}
	
	private boolean zoneRemoved = false;
	/**
	 * A single call after a zone removal is skipped: it resets zoneRemoved and empties the blocked
	 * ids instead of writing. Otherwise the blocked ids are set to the saved zone's players, and
	 * the preferences get either those ids or nothing.
	 */
	private void saveLastSelectedZone(Zone zone) {
		if (!zoneRemoved) {
			Log.d("AllPlayController", "saveLastSelectedZone");
		
			// Without a context nothing is stored, and the blocked ids are left as they were.
			if (context == null)
				return;
			
			String player_ids = playerIdsOf(zone);
			setBlockedPlayerIds(player_ids);
			
			// Store the selection in app shared preferences
			SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = prefs.edit();
		
			if (zone == null) {
				// A null zone wipes every key in this preferences file, not only the selected
				// device.
				editor.clear();
			} else {
				editor.putString(selectedDeviceKey, player_ids);
			}
			editor.commit();
		} else {
			Log.d("AllPlayController", "saveLastSelectedZone skipping (currentPlayerRemoved)");
			zoneRemoved = false;
			blockedPlayerIds.clear();
		}
	}

	private AllPlayStreamInfo createZoneState(Zone zone) {
		session.setZone(zone);
		if (zoneSelectionHandler == null) {
			return null;
		} else {
			// Return a playlist that can be used in a new media controller session.
			return zoneSelectionHandler.getSession(session);
		}
	}
	
	private MediaItemWrapper lastState = null;
	private int lastIndex = -1;
	/**
	 * This updates the cached item and index on every call, so a second call with no change
	 * returns false. A change from no item to an item is caught only through the index.
	 */
	private boolean detectStateChange() {
		MediaItemWrapper currentState = session.getCurrentItem();
		boolean stateChanged = (currentState == null) && (lastState != null);
		if ((lastState != null) && (currentState != null)) {
			stateChanged = !currentState.getMediaItem().equals(lastState.getMediaItem());
		}
		boolean indexChanged = lastIndex != session.getIndexPlaying();
		lastState = currentState;
		lastIndex = session.getIndexPlaying();
		return stateChanged || indexChanged;
	}
	
	private void refreshButtons() {
		for (int i = 0; i < AllPlayButtonView.getAllPlayButtonViews().size(); i++) {
			AllPlayButtonView button = AllPlayButtonView.getAllPlayButtonViews().get(i);
			updateButton(button);
		}
	}
	
    private final String prefsName = "prefAllPlay";
	private final String selectedDeviceKey = "selectedDevice";

	
	private boolean busyIndicatorShown = false;
	private void showBusyIndicator() {
		// The flag keeps repeated buffering events from starting more timers while the indicator
		// is shown.
		if (busyIndicatorShown) {
			return;
		}
		
		// Display the busy indicators.
		for (int i = 0; i < AllPlayButtonView.getAllPlayButtonViews().size(); i++) {
			AllPlayButtonView button = AllPlayButtonView.getAllPlayButtonViews().get(i);
			button.d();
		}
		busyIndicatorShown = true;
		
		// Make sure to clear the busy indicator after about 15 seconds.  This prevents the indicator from getting
		// stuck on until the app is restarted.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				hideBusyIndicator();
				timer.cancel();
			}
		};
		// 15 * 1000 = 15000 ms. If the indicator is already hidden when this fires, the hide call
		// does nothing.
		timer.schedule(task, 15 * 1000);
	}
	
	private void hideBusyIndicator() {
		if (!busyIndicatorShown) {
			return;
		}
		
		// Hide the busy indicators.
		for (int i = 0; i < AllPlayButtonView.getAllPlayButtonViews().size(); i++) {
			AllPlayButtonView button = AllPlayButtonView.getAllPlayButtonViews().get(i);
			button.e();
		}
		busyIndicatorShown = false;
	}
	
	private Context context = null;

	public void onDeviceAdded(Device device) {
		// Don't care about device or device list changes for controllers.
	}

	public void onDeviceRemoved(Device device) {
		// Don't care about device or device list changes for controllers.
	}

	public void onDeviceAutoUpdateChanged(Device device, boolean automatic) {
		// Don't care about device or device list changes for controllers.
	}
	
	public UserPassword onDevicePasswordRequested(Device device) {
		// Don't care about device or device list changes for controllers.
		return new UserPassword();
	}
	
	public void onOnboardingStateChanged(String deviceID, OnboardingState state) {
		// Don't care about device or device list changes for controllers.
	}

	public void onDeviceBatteryStatusChanged(Device device, boolean isCharging,
			int powerSource, int batteryLevel, int batteryTimeRemaining) {
		// Don't care about device or device list changes for controllers.
	}

	public void onDeviceConnectionStateChanged(Device device,
			ConnectionState state) {
		// Don't care about device or device list changes for controllers.
	}

	public void onDeviceDisplayNameChanged(Device device, String displayName) {
		// Don't care about device or device list changes for controllers.
	}

	public void onDeviceUpdateAvailable(Device device) {
		// Don't care about device or device list changes for controllers.
	}

	public void onDeviceUpdatePhysicalRebootRequired(Device device) {
		// Don't care about device or device list changes for controllers.
	}

	public void onDeviceUpdateProgressChanged(Device device, double progress) {
		// Don't care about device or device list changes for controllers.
	}

	public void onDeviceUpdateStarted(Device device) {
		// Don't care about device or device list changes for controllers.
	}

	public void onDeviceUpdateStatusChanged(Device device, UpdateStatus state) {
		// Don't care about device or device list changes for controllers.
	}
	
	// Called when player displayed name has changed
	//
	// @param player Player that sent this notification
	// @param displayed name for the player
	public void onPlayerDisplayNameChanged(Player player, String playerName) {
		// Notify the listeners about the zone that contains the renamed player, so that
		// views showing its players are updated.
		Log.d("AllPlayController", "onPlayerDisplayNameChanged " + playerName);
		// Only the first zone holding the player is reported.
		for (Zone zone : playerManager.getAvailableZones()) {
			if (zone.getPlayers().contains(player)) {
				synchronized(listeners) {
					for (int j = 0; j < listeners.size(); j++) {
						if (listeners.get(j) != null) {
							listeners.get(j).zoneChanged(zone);
						}
					}
				}
				break;
			}
		}
	}
	
	// Called when input displayed name has changed
	//
	// @param player Player that sent this notification
	// @param new display name for the audio input
	public void onPlayerInputSelectorChanged(Player player, String inputDisplayName) {
		// Change the audio input in the controller UI.
		Log.d("AllPlayController", "onPlayerInputSelectorChanged player=" + player.getDisplayName() + " input=" + inputDisplayName);
		synchronized(listeners) {
			for (int j = 0; j < listeners.size(); j++) {
				if (listeners.get(j) != null) {
					listeners.get(j).inputSelectorChanged(player, inputDisplayName);
				}
			}
		}
	}
	
	// Called when interruptible has changed
	//
	// @param player Player that sent this notification
	// @param new interruptible flag for the player
	public void onPlayerInterruptibleChanged(Player player, boolean interruptible) {

		Log.d("AllPlayController",  "onPlayerInterruptibleChanged and interruptible flag is " + interruptible + " for player " + player.getDisplayName() + ")");		
		
		// Clear the current session before the listeners are informed of the state change.
		if (!interruptible)
		{
			Zone zone = session.getCurrentZone();
			if (zone != null && zone.getPlayers() != null && zone.getPlayers().contains(player)) {
				refreshButtons();
				stopCurrentZone(true,false);
			}			
		}
		
		synchronized(listeners) {
			for (int j = 0; j < listeners.size(); j++) {
				if (listeners.get(j) != null) {
					listeners.get(j).interruptibleChanged(player, interruptible);
				}
			}
		}
	}
	
	// Called when party mode enabled state has changed
	//
	// @param player Player that sent this notification
	// @param enabled enable flag for party mode of zone
	public void onPlayerPartyModeEnabledChanged(Player player, boolean enabled) {
		Log.d("AllPlayController", "onPlayerPartyModeEnabledChanged enabled flag " + enabled + " for player " + player.getDisplayName());
		synchronized(listeners) {
			for (int j = 0; j < listeners.size(); j++) {
				if (listeners.get(j) != null) {
					listeners.get(j).partyModeChanged(player, enabled);
				}
			}
		}
	}
	
	// Called when volume enabled state has changed
	//
	// @param player Player that sent this notification
	// @param enabled enable flag for volume of zone
	public void onPlayerVolumeEnabledChanged(Player player, boolean enabled) {
		// Pass this information along to the session and the listeners.
		Log.d("AllPlayController", "onPlayerVolumeEnabledChanged and enabled flag is " + enabled + " for player " + player.getDisplayName());
		
		Zone zone = session.getCurrentZone();
		// Events for players outside the current zone are ignored.
		if ((player == null) || (zone == null) || !zone.getPlayers().contains(player)) return;

		// Update the UI wrapper.
		session.notifyVolumeEnabledChanged(enabled);

		synchronized(listeners) {
			for (int j = 0; j < listeners.size(); j++) {
				if (listeners.get(j) != null) {
					listeners.get(j).volumeEnabledChanged(player, enabled);
				}
			}
		}
	}
	
	// Called when volume state of entire zone has changed
	//
	// @param player Player that sent this notification
	// @param new volume state for this player entire zone
	public void onPlayerVolumeStateChanged(Player player, int newVolume) {
		// Frequently called, so nothing is logged here.
		synchronized(this) {
			Zone zone = session.getCurrentZone();
			if ((player == null) || (zone == null) || !zone.getPlayers().contains(player)) return;

			// Update the UI wrapper.
			session.notifyVolumeChanged();

			synchronized(listeners) {
				for (int j = 0; j < listeners.size(); j++) {
					if (listeners.get(j) != null) {
						listeners.get(j).volumeStateChanged(player);
					}
				}
			}
		}
	}

	// Called when the playlist has changed
	//
	// @param playlist Playlist that has changed
	public void onPlaylistChanged(Playlist playlist) {
		
		// Is this a zone that is currently playing?
		Zone zone = session.getCurrentZone();
		// Only the current zone's playlist matters here.
		if ((zone == null) || (playlist == null) || !zone.equals(playlist.getZone())) return;
		session.updatePlaylistValid();

		// If this playlist is not 'mine', then clear the snapshot and inform the controller UI that the zone is not available.
		if (!playlist.isMine()) {
			session.clearPlaylistSnapshot();
			session.notifyPlaybackInterrupted();
			return;
		}

		// If this playlist is empty, then simply notify the UI that it can update the playlist snapshot.
		if (playlist.size() == 0) {
			session.clearPlaylistSnapshot();
			session.notifyPlaylistLoaded();
			return;
		}

		// Otherwise, reload the playlist cache asynchronously.
		session.loadPlaylistCacheAsync(true);
	}
	
	// Called when loop mode of a playlist has changed
	//
	// @param pList Playlist that sent this notification
	// @param new loop mode for this playlist
	public void onPlaylistLoopStateChanged(Playlist pList, LoopMode loopMode) {
		// Nothing to do.
	}

	// Called when shuffle mode of a playlist has changed
	//
	// @param pList Playlist that sent this notification
	// @param new shuffle mode for this playlist
	public void onPlaylistShuffleStateChanged(Playlist pList, ShuffleMode shuffleMode) {
		// Nothing to do.
	}


	
	// Called when a new zone is added
	//
	// @param zone New zone added
	public void onZoneAdded(Zone zone) {
		Log.d("AllPlayController", "onZoneAdded(" + (zone != null ? zone.getDisplayName() : "") + ")");
		
		synchronized (busyLock) {
			if (!busy) {
				// If the new zone holds the blocked players of the current zone, take it over as the
				// current zone. Otherwise reconnect to it if it holds all the known players.
				Zone currentZone = session.getCurrentZone();
				// A different zone that now holds the saved players of the current zone replaces
				// it as the session zone.
				if ((currentZone != null) && !zone.equals(currentZone) && hasAllBlockedPlayers(zone)) {
					session.setZone(zone);
					session.updatePlayerState();
				} else if (hasAllKnownPlayers(zone)) {
					reconnectIfOwned(zone);
				}
			}
		}
		refreshButtons();
	}
	
	// Called when zone controls are enabled or disabled
	//
	// @param zone Zone that sent this notification
	public void onZoneControlsEnabledChanged(Zone zone) {
		// Nothing to do.
	}
	
	// Called when zone ID has changed
	//
	// @param zone Zone that sent this notification
	// @param old ID value for this zone
	public void onZoneIDChanged(Zone zone, String oldId) {
		// Handle a change in the ids of the zone.
		Log.d("AllPlayController", "onZoneIDChanged(" + zone.getDisplayName() + "), new id=" + zone.getID() + " and old id=" + oldId);

		// If the current zone id has changed, update the local 
		// reference.
		Zone currentZone = session.getCurrentZone();
		// The session keeps the zone object under its old id, so swap in the object carrying the
		// new id.
		if ((currentZone != null) && (currentZone.getID().equals(oldId))) {
			session.setZone(zone);
			session.updatePlayerState();
		}
		
		// Inform the listeners about the zone with its new id.
		synchronized(listeners) {
			for (int j = 0; j < listeners.size(); j++) {
				if (listeners.get(j) != null) {
					listeners.get(j).zoneChanged(zone);
				}
			}
		}
		
		// Update buttons for new zone id.
		refreshButtons();
	}
	
	// Called when error has occured on playback
	//
	// @param zone Zone that sent this notification
	// @param index if for playlist item in problem
	// @param error issue that occured
	public void onZonePlaybackError(Zone zone, int index, Error error, String description) {
		// Pass the error for the current zone along to the session.
		
		// Validate that this event is for the current zone.
		Zone currentZone = session.getCurrentZone();
		if ((currentZone == null) || !currentZone.equals(zone)) return;

		// Validate that the playlist is 'mine' and ignore negative indices.
		Playlist playlist = currentZone.getPlaylist();
		// A negative index is ignored, and so is any playlist not owned by this controller.
		if ((playlist == null) || !playlist.isMine() || (index < 0)) return;

		// Pass the event to the controller UI handler.
		Log.d("AllPlayController", "onZonePlaybackError(" + zone.getDisplayName() + ", index=" + index + " error=" + error.toString() + " description=" + description + ")");
		session.notifyPlaybackError(index, AllPlayUtils.toPlayerError(error), description);
	}

	// Called when the zones playlist playback state has changed
	//
	// @param zone Zone that sent this notification
	// @param new player state for this zone
	public void onZonePlayerStateChanged(Zone zone, PlayerState playerState) {
		
		Log.d("AllPlayController", "onPlayerStateChanged() zone = " + zone.getDisplayName() + ", playerState = " + playerState);

		boolean updated = false;
				
		// Events for other zones only refresh the listeners.
		Zone currentZone = session.getCurrentZone();
		// Events for other zones only make listeners refresh; the session is not touched.
		if ((currentZone == null) || !currentZone.equals(zone)) {
			synchronized (listeners) {
				for (int j = 0; j < listeners.size(); j++) {
					if (listeners.get(j) != null) {
						listeners.get(j).playbackRefreshed();
					}
				}
			}
			return;
		}
		
		// Clear the current busy indicator for any state other than TRANSITIONING or BUFFERING.
		if ((playerState != PlayerState.BUFFERING) && (playerState != PlayerState.TRANSITIONING)) {
			hideBusyIndicator();
		}
		
		// If the playlist is not 'mine', do nothing.
		Playlist playlist = currentZone.getPlaylist();
		if ((playlist == null) || !playlist.isMine()) {
			Log.d("AllPlayController", "onPlayerStateChanged() playlist is not 'mine' anymore, do nothing.");
			return;
		}
		
		// Validity is read before the update, so the interruption is reported only on the change
		// to invalid, not on every event.
		boolean valid = session.isPlaylistValid();
		session.updatePlaylistValid();
		if (valid != session.isPlaylistValid()) {
			if (!session.isPlaylistValid()) {
				session.notifyPlaybackInterrupted();
			}
		}
		if (!session.isPlaylistValid()) return;

		// Update the cache.
		if (detectStateChange()) {
	        session.notifyCurrentItemChanged();
			synchronized(listeners) {
				for (int j = 0; j < listeners.size(); j++) {
					if (listeners.get(j) != null) {
						listeners.get(j).playbackStarted();
					}
				}
			}
			updated = true;
		}

		// Show a busy indicator while buffering. It is cleared when a state other than
		// TRANSITIONING or BUFFERING arrives, or after about 15 seconds.
		if (playerState == PlayerState.TRANSITIONING) {
			// TRANSITIONING is reported as BUFFERING from here on. The condition below is
			// therefore always true, and the player state is always refreshed.
			playerState = PlayerState.BUFFERING;
			showBusyIndicator();
		} else if (playerState == PlayerState.BUFFERING) {
			showBusyIndicator();
		}
		
		// Get the latest player state and position, and refresh the controller UI.
		if ((playerState != PlayerState.TRANSITIONING) || updated) {
			session.updatePlayerState();
		}
	}

	// Called when zones players array has changed
	//
	// @param zone Zone that sent this notification
	public void onZonePlayersListChanged(Zone zone) {
		// When we get a zone change, it could be because we just joined a zone, or because
		// we changed the zone by editing it. In both cases, we notify the UI that the session
		// has probably changed.
		Log.d("AllPlayController", "onZonePlayersListChanged(" + zone.getDisplayName() + ")");
		
		synchronized (busyLock) {
			if (!busy) {
				Zone currentZone = session.getCurrentZone();
				// The current zone's players changed, so refresh the blocked ids and the zone
				// reference.
				if ((currentZone != null) && zone.equals(currentZone)) {
					// Update the list of blocked players for the current zone.
					setBlockedPlayerIds(playerIdsOf(zone));
					session.setZone(zone);
					session.updatePlayerState();	
				} else if (hasAllKnownPlayers(zone)) {
					// Rejoin the zone when all the known players are back.
					reconnectIfOwned(zone);
				}
			}
		}
		
		// Notify the listeners so that views showing the players of this zone are updated.
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i) != null) {
					listeners.get(i).zoneChanged(zone);
				}
			}
		}
		
		refreshButtons();
	}

	// Called when zone is removed
	//
	// @param zone Zone that has been removed
	public void onZoneRemoved(Zone zone) {
		Log.d("AllPlayController", "onZoneRemoved(" + (zone != null ? zone.getDisplayName() : "") + ")");
		
		// Events that arrive while a zone is being created or edited are ignored here, because the
		// edit code switches the current zone itself.
		synchronized (busyLock) {
			if (!busy && (null != zone) && (session != null)) {
				Zone currentZone = session.getCurrentZone();
				if (currentZone != null && currentZone.equals(zone)) {
					// The current zone was removed, so inform the UI that playback has ceased
					// and remember its players for a later reconnect.
					
					zoneRemoved = true;
					// Remember the removed zone's players. A later zone holding all of them is
					// rejoined through hasAllKnownPlayers().
					setKnownPlayerIds(playerIdsOf(zone));
					stopCurrentZone(true, false);
				}
			}
		}
		refreshButtons();
	}

	void updateButton(final AllPlayButtonView button) {
		// This runs on the button's UI thread.
		button.post(new Runnable() {
			public void run() {
				boolean enable = (playerManager != null && playerManager.isStarted() &&
						playerManager.getAvailableZones().size() > 0);
				if(!enable) {
					// onZonesAvailableChanged is called only when zone availability changes, not on
					// every refresh.
					if (zonesAvailable) {
						zonesAvailable = false;
						if (zoneSelectionHandler != null) {
							zoneSelectionHandler.onZonesAvailableChanged(false);
						}
					}
				} else {
					if (!zonesAvailable) {
						zonesAvailable = true;
						if (zoneSelectionHandler != null) {
							zoneSelectionHandler.onZonesAvailableChanged(true);
						}
					}
				}
				// When the buttons are hidden, their visibility is not touched.
				if (buttonsVisible) {
					button.setVisibility((zonesAvailable ? View.VISIBLE : View.GONE));
				}
				
				// The AllPlay button stays enabled only while there is a current zone
				enable = false;
				if(session != null) {
					Zone currentZone = session.getCurrentZone();
					if(currentZone != null) {
						Playlist playlist = currentZone.getPlaylist();
						if( (playlist != null) && playlist.isMine()) {
							if(currentZone.getPlayerState() == PlayerState.TRANSITIONING) {
								button.d();
							} else {
								if(currentZone.getPlayerState() != PlayerState.BUFFERING) {
									button.e();
								}
							}
						}
						enable = true;
					}
				}
				if(!enable) {
					button.a(enable);
				}

				synchronized(listeners) {
					for (int i = 0; i < listeners.size(); i++) {
						if (listeners.get(i) != null) {
							listeners.get(i).zonesUpdated(playerManager.getAvailableZones());
						}
					}
				}
			}
		});
	}

	/**
	 * Sets the current zone to be used, or stops the current zone if none is given.
	 */
	void setCurrentZone(final Zone zone, boolean clearPlaylist) {
		Log.d("AllPlayController", "setCurrentZone(" + (zone != null ? zone.getDisplayName() : "") +")");
		if (zone != null) {
			// Stop any playback in the last zone. Nothing changes if it is the same zone.
			AllPlayStreamInfo state = null;
			// Choosing the zone that is already current changes nothing.
			Zone currentSessionZone = session.getCurrentZone();
			if (!zone.equals(currentSessionZone)) {
				if (currentSessionZone == null) {
					// If there's no zone, then just set the current zone to the new one.
					state = createZoneState(zone);
				} else {
					// The zone changed, so determine the current state of the current zone. We
					// will use this state to initialize the playlist in the new zone.
					state = buildZoneState(currentSessionZone, session.copyPlaylist());
					switchZone(zone,state);
				}
				applyZoneState(zone, state, false);
			}
		} else {
	        // A null zone stops the current one, clearing its playlist only when asked.
	        stopCurrentZone(false,clearPlaylist);
		}
	}

	/**
	 *  Adds a listener to receive notifications about zone and playback refresh changes.
	 */
	void addListener(ControllerListener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
	}
		
	/** Edits the zone with the list of players. If there are no players then the
	 * zone is deleted.
	 * 
	 * Returns true if zone has been edited, otherwise false.
	 */
	boolean editZone(Zone zone,
			List<Player> players) {
		
		if (zone == null) {
			return false;
		}
		
		// busy is raised before any zone change and lowered on every path after the manager call.
		synchronized (busyLock) {
			busy = true;
		}
		
		// Are there any players in the list?
		if (players.size() == 0) {
			// If there are no players in the list and the zone is the current
			// one we need to stop current zone and then delete this one.
			if (zone.equals(session.getCurrentZone())) {
				setCurrentZone(null, true);
			}
			
			// No players in the list so we delete the zone	
			Error error = playerManager.deleteZone(zone);
			if (Error.NONE.equals(error)) {
				Log.v("AllPlayController", "editZone() - delete zone successful");
			} else {
				Log.e("AllPlayController", "editZone() - delete error: " + error);
			}
			
			synchronized (busyLock) {
				busy = false;
			}
			
		} else {
			Zone currentZone = session.getCurrentZone();
			boolean allPlayersAdded = false;
			boolean zoneEdited = false;
			if (currentZone != null) {
				zoneEdited = zone.equals(currentZone);
				if (!zoneEdited) {
					allPlayersAdded = players.containsAll(currentZone.getPlayers());
				}
			}
			
			// If the zone is the current one we need to stop current zone.
			AllPlayStreamInfo state = null;
			// While the current zone is edited, the session zone is set to null. Its events are
			// then ignored, and switchZone() later sees no previous zone, so it does not clear the
			// old playlist.
			if (zoneEdited) {
				state = buildZoneState(currentZone, session.copyPlaylist());
				session.setZone(null);
			} else if (allPlayersAdded) {
				setCurrentZone(null, false);
			
			}
			
			// There are players in the list so we edit zone			
			Error error = playerManager.editZone(zone, players);
			if (Error.NONE.equals(error)) {
				Log.v("AllPlayController", "editZone - edit zone successful");
				// Update the UI and reset current zone (if there).
				List<Zone> zones = playerManager.getAvailableZones();
				for (Zone newZone : zones) {
					// The first available zone whose players are all in the list is taken as the
					// edited zone.
					if (players.containsAll(newZone.getPlayers())) {
						if (zoneEdited) {
							if (state != null) {
								switchZone(newZone,state);
							}
							saveLastSelectedZone(newZone);
							session.updatePlayerState();
							refreshButtons();
						}
						break;
					}
				}
			} else {
				Log.e("AllPlayController", "editZone() edit error: " + error);
			}
			// The edit failed or its zone was not found: the zone set aside above stays current.
			if (zoneEdited && session.getCurrentZone() == null) {
				session.setZone(currentZone);
			}
			
			synchronized (busyLock) {
				busy = false;
			}
		}
		
		// This returns true for any non-null zone, even when the manager reports an error.
		return true;
	}
	
	/**
	 * Creates a new zone with the list of players. If there are more than
	 * one and they aren't in zone already they should be added to one.
	 * 
	 * Returns true if zone has been added, otherwise false.
	 */
	boolean createZone(List<Player> players) {
		if ((players == null) || (players.size() == 0)) {
			return false;
		}
		
		synchronized (busyLock) {
			busy = true;
		}

		// There are players in the list so we create zone
		Zone currentZone = session.getCurrentZone();
		boolean allPlayersAdded = false;
		if (currentZone != null) {
			allPlayersAdded = players.containsAll(currentZone.getPlayers());
		}

		Player currentLead = null;
		if (currentZone != null) {
			currentLead = currentZone.getLeadPlayer();
		}

		// Check if the lead player of the current zone has been added to the list
		if ( !players.contains(currentLead) ) {
			currentLead = null;
		}
		
		// If the current zone is selected, temporarily set the current zone to null 
		// so it does not get updated when creating a new zone.
		AllPlayStreamInfo state = null;
		// The current zone's state is kept only when all of its players join the new zone. It is
		// then carried over by switchZone().
		if (allPlayersAdded) {
			state = buildZoneState(currentZone, session.copyPlaylist());
			session.setZone(null);
		}
		
		// Create the new zone
		Error error = null;
		if (currentLead != null) {
			// The lead is removed from the caller's list before createZone(lead, players), so the
			// caller's list is changed by this method. Afterwards the list no longer holds the
			// lead, which is why the match below tests the lead separately.
			players.remove(currentLead);
			error = playerManager.createZone(currentLead, players);
		} else {
			error = playerManager.createZone(players);
		}

		if (Error.NONE.equals(error)) {
			Log.v("AllPlayController", "createZone() success");
			List<Zone> zones = playerManager.getAvailableZones();
			
			// Update the UI and reset current zone (if there).
			for (final Zone newZone : zones) {
				// Match the created zone either by the kept lead or by all its players being in
				// the list. For example, with lead L and list [L, A, B], the list becomes [A, B],
				// and a zone of {L, A, B} is only found through the lead test.
				if (((currentLead != null) && newZone.getPlayers().contains(currentLead)) || 
						(players.containsAll(newZone.getPlayers()))) {
					if (allPlayersAdded) {
						if (state != null) {
							switchZone(newZone,state);
						}
						saveLastSelectedZone(newZone);
						session.updatePlayerState();
						refreshButtons();

					} else {
						// The current zone was not absorbed, so the new zone starts from an empty
						// playlist. clear() runs on its own thread because it is synchronous.
						new Thread(new Runnable() {
							public void run() {
								// Clear the playlist of the new zone.
								if (newZone != null) {
									newZone.getPlaylist().clear();
								}
							}
						}).start();
					}
					break;
				}
			}
		} else {
			Log.e("AllPlayController", "createZone() error: " + error);
		}
		// The zone was not created or not found: the zone set aside above stays current.
		if (allPlayersAdded && session.getCurrentZone() == null) {
			session.setZone(currentZone);
		}
		synchronized (busyLock) {
			busy = false;
		}
		// This returns true for any non-empty list, even when the manager reports an error.
		return true;
	}
	
	/**
	 * Returns current list of available zones to the controller.
	 */
	List<Zone> getAvailableZones() {
		// This is a new list, so callers may change it without affecting the manager.
		List<Zone> zones = new ArrayList<Zone>();
		
		if (playerManager != null) {
			zones.addAll(playerManager.getAvailableZones());
		}
	
		return zones;
	}

	/**
	 *  Removes the given listener.
	 */
	void removeListener(ControllerListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Returns list of players that have party mode enabled. 
	 */
	List<Player> getPartyModePlayers() {
		List<Player> players = new ArrayList<Player>();
		
		// Get the players from the player manager.
		if (playerManager != null) {
			players.addAll(playerManager.getPartyModeEnabledPlayers());
		}
	
		return players;
	}
	
	/**
	 * Returns true if there is a current zone.
	 */
	boolean hasCurrentZone() {
		boolean ret = false;
		
		if((session != null) && 
				(session.getCurrentZone() != null)) {
			ret = true;
		}
		
		return ret;
	}

	
	/**
	 * Returns current AllPlay session as part of controller.
	 */
	AllPlayPlayer getSession() {
		return session;
	}
	
	boolean isEnabled() {
		// "Enabled" here means the AllPlay buttons are shown.
		return buttonsVisible;
	}
	
	void clearListeners() {
		synchronized(listeners) {
			listeners.clear();
		}
	}
	
	void clearKnownPlayerIds() {
		knownPlayerIds.clear();
	}
}
