package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

/**
 * uploadId is null on failure; messageId is always passed so the message can be marked failed.
 */
public class ChatImageUploadInitiated {
  public String uploadId;
  public String messageId;
  public ApiException exception;

  public ChatImageUploadInitiated(String uploadId, String messageId, ApiException exception) {
    this.uploadId = uploadId;
    this.messageId = messageId;
    this.exception = exception;
  }
}
