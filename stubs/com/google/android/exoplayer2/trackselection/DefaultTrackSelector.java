package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Stand-in for ExoPlayer's DefaultTrackSelector (the maker's ExoPlayer fork is not served): gives
 * each renderer the first track not yet taken whose format it can play, preferring one it handles
 * fully to one that exceeds its capabilities.
 */
public final class DefaultTrackSelector {

  /**
   * Ignores track type and parameters; ExoPlayer's selector picks per renderer type under its
   * Parameters and returns a TrackSelectorResult.
   */
  public TrackSelection[] selectTracks(Renderer[] renderers, TrackGroupArray trackGroups) {
    TrackSelection[] selections = new TrackSelection[renderers.length];
    boolean[] taken = new boolean[trackGroups.length];
    for (int r = 0; r < renderers.length; r++) {
      int best = -1;
      int bestSupport = Renderer.FORMAT_EXCEEDS_CAPABILITIES - 1;
      for (int g = 0; g < trackGroups.length; g++) {
        int support = taken[g] ? 0 : renderers[r].supportsFormat(trackGroups.get(g).getFormat(0))
            & Renderer.FORMAT_SUPPORT_MASK;
        if (support > bestSupport) {
          best = g;
          bestSupport = support;
        }
      }
      if (best >= 0) {
        taken[best] = true;
        selections[r] = new TrackSelection(trackGroups.get(best), 0);
      }
    }
    return selections;
  }
}
