/* Stand-in for the SSL-VPN agent's com.valrivik.agent.client.Agent (the agent host program); written for this project's callers. */
package com.valrivik.agent.client;

import com.maverick.multiplex.MultiplexedConnection;
import com.maverick.multiplex.Request;

import java.io.IOException;

/**
 * The agent as its extensions see it: its GUI, its connection to the server,
 * its settings and its other extensions.
 */
public class Agent {

	private final AgentClientGUI gui;

	private final MultiplexedConnection connection;

	private final AgentConfiguration configuration;

	private final ExtensionManager extensionManager = new ExtensionManager();

	public Agent(AgentClientGUI gui, MultiplexedConnection connection, AgentConfiguration configuration) {
		this.gui = gui;
		this.connection = connection;
		this.configuration = configuration;
	}

	public AgentClientGUI getGUI() {
		return gui;
	}

	public MultiplexedConnection getConnection() {
		return connection;
	}

	public AgentConfiguration getConfiguration() {
		return configuration;
	}

	public ExtensionManager getExtensionManager() {
		return extensionManager;
	}

	/**
	 * Sends a request to the server over the agent's connection.
	 */
	public boolean sendRequest(Request request, boolean wantReply) throws IOException {
		return connection.sendRequest(request, wantReply);
	}
}
