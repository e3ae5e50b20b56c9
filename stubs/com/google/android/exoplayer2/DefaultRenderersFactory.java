package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

import java.util.ArrayList;

/**
 * Stand-in for ExoPlayer's DefaultRenderersFactory (the maker's ExoPlayer fork is not served):
 * builds the audio renderers, handing them the audio processors. This engine has no output of its
 * own to the device, so a subclass builds the renderers; media is clear, so no DRM manager is
 * given.
 */
public abstract class DefaultRenderersFactory implements RenderersFactory {
  public static final int EXTENSION_RENDERER_MODE_OFF = 0;

  private final Context context;

  public DefaultRenderersFactory(Context context) {
    this.context = context;
  }

  /**
   * Builds audio renderers only, with no DRM manager and extensions off; ExoPlayer's version also
   * builds video, text and metadata renderers.
   */
  @Override
  public Renderer[] createRenderers(Handler eventHandler,
      AudioRendererEventListener audioRendererEventListener) {
    ArrayList<Renderer> renderers = new ArrayList<>();
    buildAudioRenderers(context, null, getAudioProcessors(), eventHandler,
        audioRendererEventListener, EXTENSION_RENDERER_MODE_OFF, renderers);
    return renderers.toArray(new Renderer[0]);
  }

  protected abstract void buildAudioRenderers(Context context,
      DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, AudioProcessor[] audioProcessors,
      Handler eventHandler, AudioRendererEventListener eventListener, int extensionRendererMode,
      ArrayList<Renderer> out);

  /** The processors the audio renderers apply after their own; none by default. */
  protected AudioProcessor[] getAudioProcessors() {
    return new AudioProcessor[0];
  }
}
