/* Stand-in for Maverick's com.maverick.multiplex.MultiplexedConnection, written for this project's callers; not the real library. */
package com.maverick.multiplex;

import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.HashMap;
import java.util.Map;

/**
 * One side of an in-process connection between the agent and the server: a
 * request goes to the handler the other side registered for its name, and a
 * channel opened by type is served by the other side's listener on a thread,
 * over a pair of pipes.
 */
public class MultiplexedConnection {

	/**
	 * Serves the channels of a type that the other side opens.
	 */
	public interface ChannelListener {
		void channelOpened(Channel channel) throws IOException;
	}

	private final Map<String, RequestHandler> requestHandlers = new HashMap<String, RequestHandler>();

	private final Map<String, ChannelListener> channelListeners = new HashMap<String, ChannelListener>();

	private MultiplexedConnection peer;

	/**
	 * Joins two sides.
	 */
	public static void connect(MultiplexedConnection one, MultiplexedConnection other) {
		one.peer = other;
		other.peer = one;
	}

	public synchronized void registerRequestHandler(String name, RequestHandler handler) {
		requestHandlers.put(name, handler);
	}

	public synchronized void unregisterRequestHandler(String name) {
		requestHandlers.remove(name);
	}

	public synchronized void registerChannelListener(String type, ChannelListener listener) {
		channelListeners.put(type, listener);
	}

	/**
	 * Has the other side handle the request.
	 *
	 * @return <code>true</code> if it succeeded, <code>false</code> if it failed or nothing handles it
	 */
	public boolean sendRequest(Request request, boolean wantReply) throws IOException {
		RequestHandler handler;
		synchronized (peer) {
			handler = peer.requestHandlers.get(request.getRequestName());
		}
		if (handler == null) {
			return false;
		}
		boolean success = handler.processRequest(request, peer);
		handler.postReply(peer);
		return success;
	}

	/**
	 * Opens the channel; the other side serves it on a thread of its own.
	 *
	 * @throws IOException if the other side serves no channel of its type
	 */
	public void openChannel(Channel channel) throws IOException {
		final ChannelListener listener;
		synchronized (peer) {
			listener = peer.channelListeners.get(channel.getType());
		}
		if (listener == null) {
			throw new IOException("Channel type " + channel.getType() + " is not served");
		}
		Pipe toPeer = Pipe.open();
		Pipe fromPeer = Pipe.open();
		channel.open(Channels.newInputStream(fromPeer.source()), Channels.newOutputStream(toPeer.sink()));
		final Channel peerChannel = new ChannelTemplate(channel.getType());
		peerChannel.open(Channels.newInputStream(toPeer.source()), Channels.newOutputStream(fromPeer.sink()));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					listener.channelOpened(peerChannel);
				} catch (IOException e) {
					// the channel ends with its streams
				}
			}
		}, "Channel " + channel.getType());
		thread.setDaemon(true);
		thread.start();
	}
}
