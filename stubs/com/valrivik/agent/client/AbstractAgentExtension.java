/* Stand-in for the SSL-VPN agent's com.valrivik.agent.client.AbstractAgentExtension (the agent host program); written for this project's callers. */
package com.valrivik.agent.client;

/**
 * An extension the agent loads.
 */
public abstract class AbstractAgentExtension {

	private final Agent agent;

	private boolean registered;

	protected AbstractAgentExtension(String name, Agent agent) {
		this.agent = agent;
	}

	protected Agent getAgent() {
		return agent;
	}

	protected void setRegistered(boolean registered) {
		this.registered = registered;
	}
}
