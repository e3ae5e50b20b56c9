package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer's ExtractorOutput (the maker's ExoPlayer fork is not served): what an
 * extractor tells of the tracks it found and of how to seek.
 */
public interface ExtractorOutput {
  TrackOutput track(int id, int type);

  void endTracks();

  void seekMap(SeekMap seekMap);
}
