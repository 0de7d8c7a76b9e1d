/*
 * Holds no data; only the class type carries meaning.
 */
package io.quarafen.quarafen.events;

public class ShouldUpdateCommunities {
}
