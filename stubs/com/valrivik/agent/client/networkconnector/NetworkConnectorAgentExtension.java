/* Stand-in for the SSL-VPN agent's Network Connector extension (the VPN client's launcher); written for this project's callers. */
package com.valrivik.agent.client.networkconnector;

import com.valrivik.agent.client.AbstractAgentExtension;
import com.valrivik.agent.client.Agent;

/**
 * Launches the Network Connector, the VPN client. Here launching it is
 * handing the server the word that the client connected.
 */
public class NetworkConnectorAgentExtension extends AbstractAgentExtension {

	private final Runnable connector;

	/**
	 * @param agent agent
	 * @param connector connects the Network Connector
	 */
	public NetworkConnectorAgentExtension(Agent agent, Runnable connector) {
		super("Network Connector", agent);
		this.connector = connector;
	}

	/**
	 * @return <code>true</code> if the Network Connector was launched
	 */
	public boolean launchNCForDriveMapping() {
		System.out.println("Network Connector: launching for drive mapping");
		connector.run();
		return true;
	}
}
