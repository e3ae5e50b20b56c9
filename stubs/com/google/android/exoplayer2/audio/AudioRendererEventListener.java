package com.google.android.exoplayer2.audio;

/**
 * Stand-in for ExoPlayer's AudioRendererEventListener (the maker's ExoPlayer fork is not served).
 * Nothing in the app listens to audio renderer events, so it has none; players pass null.
 */
public interface AudioRendererEventListener {
}
