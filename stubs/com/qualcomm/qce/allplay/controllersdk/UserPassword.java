package com.qualcomm.qce.allplay.controllersdk;

/** Stand-in (AllPlay controller SDK): the answer to a device's password request. */
public class UserPassword {
}
