/*
 * Shuffle setting for playback requests, mapped to and from the SDK's ShuffleMode.
 */
package unnamed;

public enum PlayShuffleMode { LINEAR, SHUFFLE }
