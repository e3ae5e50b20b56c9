package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer's DrmSessionManager (the maker's ExoPlayer fork is not served). This
 * engine plays clear media only, so no manager is ever made and renderers get null.
 */
public interface DrmSessionManager<T> {
}
