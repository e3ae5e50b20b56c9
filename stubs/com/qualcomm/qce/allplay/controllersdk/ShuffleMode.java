package com.qualcomm.qce.allplay.controllersdk;

/** Stand-in (AllPlay controller SDK): the order a playlist plays in. */
public enum ShuffleMode { LINEAR, SHUFFLE }
