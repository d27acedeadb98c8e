package com.valrivik.drives.jlan;

import com.valrivik.agent.client.Agent;
import com.valrivik.drives.webdav.WebDAVDrivesAgent;

/**
 * Maps the network places the JLAN server configuration names, with
 * <code>net use</code> as {@link WebDAVDrivesAgent} does.
 */
public class JlanDrivesAgent extends WebDAVDrivesAgent {

	/**
	 * @param config drive configuration XML
	 * @param agent agent
	 */
	public JlanDrivesAgent(String config, Agent agent) {
		super(config, agent);
	}
}
