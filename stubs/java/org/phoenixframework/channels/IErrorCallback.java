// Stand-in for JavaPhoenixChannels' org.phoenixframework.channels.IErrorCallback (not served).
package org.phoenixframework.channels;

/**
 * Called when the socket connection fails. reason is the failure's message; for a refused
 * handshake it includes the HTTP status, e.g. "403".
 */
public interface IErrorCallback {

    void onError(String reason);
}
