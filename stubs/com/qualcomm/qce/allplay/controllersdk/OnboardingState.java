package com.qualcomm.qce.allplay.controllersdk;

/** Stand-in (AllPlay controller SDK): a device's setup state; the in-memory speakers are set up. */
public enum OnboardingState { ONBOARDED, OFFBOARDED }
