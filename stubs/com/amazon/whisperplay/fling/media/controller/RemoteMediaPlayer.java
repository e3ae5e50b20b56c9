package com.amazon.whisperplay.fling.media.controller;

import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Fling SDK's remote media player: an Amazon Fire TV, which cannot be had here.
 * It is an in-memory player that does not fetch the media. It keeps a source, a state and a
 * position clock that runs while playing, tells its status listeners each new state with the
 * position, and finishes a source when the clock reaches the player's track length. Every call
 * runs on the SDK thread and returns a future; getAsync calls its listener on that thread too.
 * A call that needs a source fails with IllegalStateException when none is set.
 */
public class RemoteMediaPlayer {
  public interface FutureListener<T> {
    void futureIsNow(Future<T> future);
  }

  public interface AsyncFuture<T> extends Future<T> {
    void getAsync(FutureListener<T> listener);
  }

  static final ScheduledExecutorService sdkThread = Executors.newSingleThreadScheduledExecutor(
      new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
          Thread thread = new Thread(runnable, "Fling");
          thread.setDaemon(true);
          return thread;
        }
      });

  private final String id;
  private final String name;
  private final long trackLength;
  // the fields below are used on the SDK thread only
  private final List<CustomMediaPlayer.StatusListener> listeners = new ArrayList<>();
  private MediaState state = MediaState.NoSource;
  private String source;
  private long position;
  private long playingSince = -1;
  private ScheduledFuture<?> end;

  RemoteMediaPlayer(String id, String name, long trackLength) {
    this.id = id;
    this.name = name;
    this.trackLength = trackLength;
  }

  public String getUniqueIdentifier() {
    return id;
  }

  public String getName() {
    return name;
  }

  public AsyncFuture<Void> addStatusListener(final CustomMediaPlayer.StatusListener listener) {
    return call(new Callable<Void>() {
      public Void call() {
        listeners.add(listener);
        return null;
      }
    });
  }

  public AsyncFuture<Void> removeStatusListener(final CustomMediaPlayer.StatusListener listener) {
    return call(new Callable<Void>() {
      public Void call() {
        listeners.remove(listener);
        return null;
      }
    });
  }

  public AsyncFuture<Long> getDuration() {
    return call(new Callable<Long>() {
      public Long call() {
        // Every source lasts the player's fixed track length here, where a Fire TV reports the
        // duration of the media it loaded.
        return source == null ? 0L : trackLength;
      }
    });
  }

  /**
   * metadata and playInBackground are ignored here; the Fling SDK passes them on to the Fire TV.
   */
  public AsyncFuture<Void> setMediaSource(final String url, String metadata, final boolean autoPlay,
      boolean playInBackground) {
    return call(new Callable<Void>() {
      public Void call() {
        halt();
        source = url;
        position = 0;
        report(MediaState.PreparingMedia);
        if (autoPlay) {
          start();
        } else {
          report(MediaState.ReadyToPlay);
        }
        return null;
      }
    });
  }

  public AsyncFuture<Void> seek(final CustomMediaPlayer.PlayerSeekMode mode, final long time) {
    return call(new Callable<Void>() {
      public Void call() {
        requireSource();
        boolean playing = state == MediaState.Playing;
        long target = mode == CustomMediaPlayer.PlayerSeekMode.Absolute ? time : currentPosition() + time;
        halt();
        position = Math.max(0, Math.min(trackLength, target));
        report(MediaState.Seeking);
        if (playing) {
          start();
        } else {
          report(MediaState.Paused);
        }
        return null;
      }
    });
  }

  public AsyncFuture<Void> play() {
    return call(new Callable<Void>() {
      public Void call() {
        requireSource();
        if (state == MediaState.Finished) {
          position = 0;
        }
        if (state != MediaState.Playing) {
          start();
        }
        return null;
      }
    });
  }

  public AsyncFuture<Void> pause() {
    return call(new Callable<Void>() {
      public Void call() {
        requireSource();
        if (state == MediaState.Playing) {
          halt();
          report(MediaState.Paused);
        }
        return null;
      }
    });
  }

  public AsyncFuture<Void> stop() {
    return call(new Callable<Void>() {
      public Void call() {
        requireSource();
        halt();
        report(MediaState.Finished);
        position = 0;
        return null;
      }
    });
  }

  private void requireSource() {
    if (source == null) {
      throw new IllegalStateException("no media source");
    }
  }

  private long currentPosition() {
    return playingSince < 0 ? position : Math.min(trackLength, position + System.currentTimeMillis() - playingSince);
  }

  /** Starts the clock, and the end of the source when it reaches the track length. */
  private void start() {
    playingSince = System.currentTimeMillis();
    end = sdkThread.schedule(new Runnable() {
      public void run() {
        halt();
        report(MediaState.Finished);
      }
    }, trackLength - position, TimeUnit.MILLISECONDS);
    report(MediaState.Playing);
  }

  /** Stops the clock at the current position. */
  private void halt() {
    position = currentPosition();
    playingSince = -1;
    if (end != null) {
      end.cancel(false);
      end = null;
    }
  }

  /**
   * Every status carries the condition Good and no state is ever Error here, where a Fire TV can
   * report warnings and errors.
   */
  private void report(MediaState newState) {
    state = newState;
    MediaPlayerStatus status = new MediaPlayerStatus(newState, MediaPlayerStatus.MediaCondition.Good);
    for (CustomMediaPlayer.StatusListener listener : new ArrayList<>(listeners)) {
      listener.onStatusChange(status, currentPosition());
    }
  }

  private static <T> AsyncFuture<T> call(Callable<T> task) {
    Call<T> call = new Call<>(task);
    sdkThread.execute(call);
    return call;
  }

  /** A call that tells its listeners once it is done. */
  private static class Call<T> extends FutureTask<T> implements AsyncFuture<T> {
    private final List<FutureListener<T>> listeners = new ArrayList<>();

    Call(Callable<T> task) {
      super(task);
    }

    public void getAsync(final FutureListener<T> listener) {
      synchronized (this) {
        if (!isDone()) {
          listeners.add(listener);
          return;
        }
      }
      sdkThread.execute(new Runnable() {
        public void run() {
          listener.futureIsNow(Call.this);
        }
      });
    }

    @Override
    protected void done() {
      List<FutureListener<T>> done;
      synchronized (this) {
        done = new ArrayList<>(listeners);
        listeners.clear();
      }
      for (FutureListener<T> listener : done) {
        listener.futureIsNow(this);
      }
    }
  }
}
