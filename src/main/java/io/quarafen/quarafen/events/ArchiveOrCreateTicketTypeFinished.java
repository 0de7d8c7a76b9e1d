package io.quarafen.quarafen.events;

/**
 * archived is true after archiving ticket types, false after creating one.
 */
public class ArchiveOrCreateTicketTypeFinished {
  public boolean archived;

  public ArchiveOrCreateTicketTypeFinished(boolean archived) {
    this.archived = archived;
  }
}
