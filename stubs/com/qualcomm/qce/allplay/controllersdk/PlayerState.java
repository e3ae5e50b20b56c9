package com.qualcomm.qce.allplay.controllersdk;

/** Stand-in (AllPlay controller SDK): the playback state of a zone. */
public enum PlayerState { STOPPED, TRANSITIONING, BUFFERING, PLAYING, PAUSED }
