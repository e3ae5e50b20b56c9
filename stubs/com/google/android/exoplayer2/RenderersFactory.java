package com.google.android.exoplayer2;

import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;

/**
 * Stand-in for ExoPlayer's RenderersFactory (the maker's ExoPlayer fork is not served): builds the
 * renderers of a player.
 */
public interface RenderersFactory {
  Renderer[] createRenderers(Handler eventHandler,
      AudioRendererEventListener audioRendererEventListener);
}
