/*
 * This class cannot be constructed, unlike ExoPlayer's.
 */
package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer's FrameworkMediaCrypto (the maker's ExoPlayer fork is not served): the
 * crypto type of a DrmSessionManager; this engine plays clear media only.
 */
public final class FrameworkMediaCrypto {
  private FrameworkMediaCrypto() {}
}
