/*
 * Callbacks for a playback client: getting, replacing and checking the session bound to each
 * player, plus errors, session changes, removals and zone availability.
 */
package unnamed;

public interface PlaybackListener {
	AllPlayStreamInfo getSession(AllPlayPlayer allplayPlayer);
	AllPlayStreamInfo replaceSession(AllPlayPlayer allplayPlayer, AllPlayStreamInfo session);
	void onError(PlaybackError error);
	void onSessionChanged(AllPlayStreamInfo sessionInfo);
	void onZonesAvailableChanged(boolean zonesAvailable);
	void onSessionRemoved(AllPlayStreamInfo info);
	boolean isSessionBound(AllPlayPlayer player, AllPlayStreamInfo session);
}
