// Stand-in for JavaPhoenixChannels' org.phoenixframework.channels.ISocketOpenCallback (not served).
package org.phoenixframework.channels;

/**
 * Called when the socket connection opens (again after each reconnect).
 */
public interface ISocketOpenCallback {

    void onOpen();
}
