package com.google.android.exoplayer2.upstream;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ExoPlayer's Loader (the maker's ExoPlayer fork is not served): runs one Loadable at
 * a time on its own thread and reports the outcome on the thread that started it, retrying after
 * errors as the callback asks.
 */
public final class Loader {

  /** A load that runs on the loader's thread. */
  public interface Loadable {
    void cancelLoad();

    boolean isLoadCanceled();

    void load() throws IOException, InterruptedException;
  }

  /** Hears how a load ended. onLoadError answers with one of the RETRY/DONT_RETRY codes. */
  public interface Callback<T extends Loadable> {
    void onLoadCompleted(T loadable, long elapsedRealtimeMs, long loadDurationMs);

    void onLoadCanceled(T loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);

    int onLoadError(T loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error);
  }

  /** Called on the loader's thread once the loader is released and its last load has ended. */
  public interface ReleaseCallback {
    void onLoaderReleased();
  }

  public static final int RETRY = 0;
  public static final int RETRY_RESET_ERROR_COUNT = 1;
  public static final int DONT_RETRY = 2;
  public static final int DONT_RETRY_FATAL = 3;

  private final ExecutorService executor;
  private LoadTask<? extends Loadable> currentTask;
  private IOException fatalError;

  public Loader(final String threadName) {
    executor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, threadName));
  }

  /** Starts loading; returns the start time in elapsed-realtime milliseconds. */
  public <T extends Loadable> long startLoading(T loadable, Callback<T> callback,
      int defaultMinRetryCount) {
    // Nothing here checks that the loader is idle, so a new task simply replaces currentTask, and
    // fatalError is never cleared, so once set it is thrown for every later load; ExoPlayer
    // asserts that no load is running and clears fatalError when a load starts.
    long startTimeMs = SystemClock.elapsedRealtime();
    currentTask = new LoadTask<>(loadable, callback, defaultMinRetryCount, startTimeMs);
    currentTask.start(0);
    return startTimeMs;
  }

  public boolean isLoading() {
    return currentTask != null;
  }

  public void cancelLoading() {
    currentTask.cancel(false);
  }

  public void release(final ReleaseCallback callback) {
    if (currentTask != null) {
      currentTask.cancel(true);
    }
    if (callback != null) {
      executor.execute(callback::onLoaderReleased);
    }
    executor.shutdown();
  }

  /**
   * Throws the fatal error, or the current load's error once it has failed more often than
   * minRetryCount (the count given to startLoading when this is -1).
   */
  public void maybeThrowError(int minRetryCount) throws IOException {
    if (fatalError != null) {
      throw fatalError;
    }
    if (currentTask != null) {
      currentTask.maybeThrowError(
          minRetryCount == -1 ? currentTask.defaultMinRetryCount : minRetryCount);
    }
  }

  private final class LoadTask<T extends Loadable> implements Runnable {
    private final T loadable;
    private final Callback<T> callback;
    final int defaultMinRetryCount;
    private final long startTimeMs;
    private final Handler handler = new Handler(Looper.myLooper());

    private IOException currentError;
    private int errorCount;
    private Thread executorThread;
    private boolean finished;
    private volatile boolean canceled;
    private volatile boolean released;

    LoadTask(T loadable, Callback<T> callback, int defaultMinRetryCount, long startTimeMs) {
      this.loadable = loadable;
      this.callback = callback;
      this.defaultMinRetryCount = defaultMinRetryCount;
      this.startTimeMs = startTimeMs;
    }

    void start(long delayMs) {
      handler.postDelayed(() -> {
        if (!canceled) {
          executor.execute(this);
        }
      }, delayMs);
    }

    void maybeThrowError(int minRetryCount) throws IOException {
      if (currentError != null && errorCount > minRetryCount) {
        throw currentError;
      }
    }

    void cancel(boolean released) {
      this.released = released;
      canceled = true;
      currentError = null;
      loadable.cancelLoad();
      Thread thread;
      synchronized (this) {
        thread = executorThread;
        if (thread != null) {
          thread.interrupt();
        }
      }
      if (released) {
        finish();
        long nowMs = SystemClock.elapsedRealtime();
        callback.onLoadCanceled(loadable, nowMs, nowMs - startTimeMs, true);
      } else if (thread == null) {
        // Not running (waiting for a retry, or not yet started): it ends now.
        handler.removeCallbacksAndMessages(null);
        handler.post(this::onFinished);
      }
    }

    @Override
    public void run() {
      IOException error = null;
      // Only IOException and InterruptedException are caught in this stub, so a runtime exception
      // from load ends the run on the executor thread with no callback, whereas ExoPlayer wraps an
      // unexpected exception in UnexpectedLoaderException and reports it through onLoadError.
      try {
        synchronized (this) {
          executorThread = Thread.currentThread();
        }
        if (!loadable.isLoadCanceled()) {
          loadable.load();
        }
      } catch (IOException e) {
        error = e;
      } catch (InterruptedException e) {
        // Only a cancel interrupts a load.
      } finally {
        synchronized (this) {
          executorThread = null;
        }
        Thread.interrupted();
      }
      if (released) {
        return;
      }
      final IOException loadError = canceled ? null : error;
      handler.post(() -> {
        if (loadError == null) {
          onFinished();
        } else {
          onError(loadError);
        }
      });
    }

    private void onFinished() {
      if (released || finished) {
        return;
      }
      finish();
      long nowMs = SystemClock.elapsedRealtime();
      if (canceled || loadable.isLoadCanceled()) {
        callback.onLoadCanceled(loadable, nowMs, nowMs - startTimeMs, false);
      } else {
        callback.onLoadCompleted(loadable, nowMs, nowMs - startTimeMs);
      }
    }

    private void onError(IOException error) {
      if (canceled || finished) {
        onFinished();
        return;
      }
      currentError = error;
      long nowMs = SystemClock.elapsedRealtime();
      int retryAction = callback.onLoadError(loadable, nowMs, nowMs - startTimeMs, error);
      if (retryAction == DONT_RETRY_FATAL) {
        fatalError = error;
      }
      if (retryAction == DONT_RETRY || retryAction == DONT_RETRY_FATAL) {
        finish();
        return;
      }
      errorCount = retryAction == RETRY_RESET_ERROR_COUNT ? 1 : errorCount + 1;
      start(Math.min((errorCount - 1) * 1000, 5000));
    }

    private void finish() {
      finished = true;
      if (currentTask == this) {
        currentTask = null;
      }
    }
  }
}
