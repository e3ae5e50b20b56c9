package com.qualcomm.qce.allplay.controllersdk;

/** Stand-in (AllPlay controller SDK): a device's link; the in-memory speakers stay connected. */
public enum ConnectionState { CONNECTED, DISCONNECTED }
