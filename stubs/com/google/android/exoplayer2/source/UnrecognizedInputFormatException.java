package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's UnrecognizedInputFormatException (the maker's ExoPlayer fork is not
 * served): the media at a uri is in no format that can be read.
 */
public final class UnrecognizedInputFormatException extends IOException {
  public final Uri uri;

  public UnrecognizedInputFormatException(String message, Uri uri) {
    super(message);
    this.uri = uri;
  }
}
