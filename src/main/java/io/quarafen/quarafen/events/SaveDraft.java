/*
 * Empty marker class; an instance conveys meaning by its type only.
 */
package io.quarafen.quarafen.events;

public class SaveDraft {
  public SaveDraft() {
  }
}
