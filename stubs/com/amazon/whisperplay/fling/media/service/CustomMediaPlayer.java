package com.amazon.whisperplay.fling.media.service;

/**
 * Stand-in for the Fling SDK's player interface (Amazon Fire TV), with only the two members the
 * app uses: the status listener that a remote player calls on every state change, and the seek
 * modes.
 */
public interface CustomMediaPlayer {
  interface StatusListener {
    void onStatusChange(MediaPlayerStatus status, long position);
  }

  enum PlayerSeekMode {
    Absolute,
    Relative
  }
}
