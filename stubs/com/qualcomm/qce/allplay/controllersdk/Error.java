package com.qualcomm.qce.allplay.controllersdk;

/** Stand-in (AllPlay controller SDK): the result of a request. */
public enum Error { NONE, REQUEST, NETWORK, FORMAT, STREAM, AUTHENTICATION, MEDIA_RULES_ENGINE, INVALID_OBJECT, VOLUME_DISABLED }
