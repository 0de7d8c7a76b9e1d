// Stand-in for JavaPhoenixChannels' org.phoenixframework.channels.ISocketCloseCallback (not served).
package org.phoenixframework.channels;

/**
 * Called when the socket connection is closed, by either side.
 */
public interface ISocketCloseCallback {

    void onClose();
}
