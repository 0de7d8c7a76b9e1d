// Stand-in for JavaPhoenixChannels' org.phoenixframework.channels.ITimeoutCallback (not served).
package org.phoenixframework.channels;

/**
 * Called when a push got no reply in time.
 */
public interface ITimeoutCallback {

    void onTimeout();
}
