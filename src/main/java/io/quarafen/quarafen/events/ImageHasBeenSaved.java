/*
 * Pairs a file path with a general Exception rather than an ApiException, both stored as given.
 */
package io.quarafen.quarafen.events;

public class ImageHasBeenSaved {
  public String filePath;
  public Exception exception;

  public ImageHasBeenSaved(String filePath, Exception exception) {
    this.filePath = filePath;
    this.exception = exception;
  }
}
