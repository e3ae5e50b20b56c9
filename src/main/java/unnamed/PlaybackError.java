/*
 * Lists the kinds of failure that are passed to PlaybackListener.onError.
 */
package unnamed;

public enum PlaybackError {
	PLAYER_OFFLINE,
	UNKNOWN, 
	REQUEST, 
	NETWORK, 
	FORMAT, 
	STREAM,  
	AUTHENTICATION,  
	MEDIA_RULES_ENGINE,
	VOLUME_DISABLED
}
