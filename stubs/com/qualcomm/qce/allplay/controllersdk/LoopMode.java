package com.qualcomm.qce.allplay.controllersdk;

/** Stand-in (AllPlay controller SDK): how a playlist repeats. */
public enum LoopMode { NONE, ONE, ALL }
