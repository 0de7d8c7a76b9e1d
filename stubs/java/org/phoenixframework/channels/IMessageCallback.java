// Stand-in for JavaPhoenixChannels' org.phoenixframework.channels.IMessageCallback (not served).
package org.phoenixframework.channels;

/**
 * Called with a message on a channel, or with the reply to a push.
 */
public interface IMessageCallback {

    void onMessage(Envelope envelope);
}
