package com.google.android.exoplayer2.util;

/**
 * Stand-in for ExoPlayer's ConditionVariable (the maker's ExoPlayer fork is not served): a gate
 * that block() waits on until it is opened.
 */
public final class ConditionVariable {
  private boolean isOpen;

  /** Opens the gate; returns whether it was closed. */
  public synchronized boolean open() {
    if (isOpen) {
      return false;
    }
    isOpen = true;
    notifyAll();
    return true;
  }

  /** Closes the gate; returns whether it was open. */
  public synchronized boolean close() {
    boolean wasOpen = isOpen;
    isOpen = false;
    return wasOpen;
  }

  public synchronized void block() throws InterruptedException {
    while (!isOpen) {
      wait();
    }
  }
}
