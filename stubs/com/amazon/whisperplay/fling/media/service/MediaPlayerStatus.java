package com.amazon.whisperplay.fling.media.service;

/**
 * Stand-in for the Fling SDK's player status (Amazon Fire TV): the state a remote player is in,
 * and the condition of its media.
 */
public class MediaPlayerStatus {
  public enum MediaState {
    NoSource,
    PreparingMedia,
    ReadyToPlay,
    Playing,
    Paused,
    Seeking,
    Finished,
    Error
  }

  /**
   * Only Good exists here; the Fling SDK also has warning and error conditions.
   */
  public enum MediaCondition {
    Good
  }

  private final MediaState state;
  private final MediaCondition condition;

  public MediaPlayerStatus(MediaState state, MediaCondition condition) {
    this.state = state;
    this.condition = condition;
  }

  public MediaState getState() {
    return state;
  }

  public MediaCondition getCondition() {
    return condition;
  }
}
