package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer's ExoPlayer interface (the maker's ExoPlayer fork is not served): the
 * player a media source is prepared for. SimpleExoPlayer is the one implementation.
 */
public interface ExoPlayer extends Player {
}
