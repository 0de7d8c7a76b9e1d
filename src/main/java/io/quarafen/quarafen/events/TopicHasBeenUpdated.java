/*
 * Holds a topic id alongside an ApiException, each copied as given into public fields.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class TopicHasBeenUpdated {
  public String topicId;
  public ApiException exception;

  public TopicHasBeenUpdated(String topicId, ApiException exception) {
    this.topicId = topicId;
    this.exception = exception;
  }
}
