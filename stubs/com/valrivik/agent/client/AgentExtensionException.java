/* Stand-in for the SSL-VPN agent's com.valrivik.agent.client.AgentExtensionException (the agent host program); written for this project's callers. */
package com.valrivik.agent.client;

/**
 * An agent extension failed.
 */
public class AgentExtensionException extends Exception {

	private static final long serialVersionUID = 1L;

	public AgentExtensionException(String message) {
		super(message);
	}

	public AgentExtensionException(String message, Throwable cause) {
		super(message, cause);
	}
}
