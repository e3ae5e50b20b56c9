package com.qualcomm.qce.allplay.controllersdk;

/** Stand-in (AllPlay controller SDK): a device being set up; the in-memory speakers report none. */
public class Device {
}
