package com.qualcomm.qce.allplay.controllersdk;

/** Stand-in (AllPlay controller SDK): a firmware update's state; the in-memory speakers get none. */
public enum UpdateStatus { NONE, SUCCESSFUL, FAILED }
