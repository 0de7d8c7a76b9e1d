/*
 * Pairs a topic id with an ApiException, both stored unchanged in public fields.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class TopicHasBeenDeleted {
  public String topicId;
  public ApiException exception;

  public TopicHasBeenDeleted(String topicId, ApiException exception) {
    this.topicId = topicId;
    this.exception = exception;
  }
}
