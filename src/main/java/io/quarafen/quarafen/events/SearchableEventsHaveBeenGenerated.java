/*
 * Empty marker class with only the implicit default constructor.
 */
package io.quarafen.quarafen.events;

public class SearchableEventsHaveBeenGenerated {
}
