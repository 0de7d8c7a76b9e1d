/*
 * Empty marker class whose type alone carries meaning; it holds no data.
 */
package io.quarafen.quarafen.events;

public class FetchingReferralLink {
}
