/* Stand-in for the SSL-VPN agent's com.valrivik.agent.client.AgentAction (the agent host program); written for this project's callers. */
package com.valrivik.agent.client;

/**
 * An item of a tray menu.
 */
public interface AgentAction {

	/**
	 * @return the item's text
	 */
	String getAction();

	/**
	 * Runs when the item is clicked.
	 */
	void actionPerformed();
}
