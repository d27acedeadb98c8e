/* Stand-in for the SSL-VPN agent's configuration (the agent host program); written for this project's callers. */
package com.valrivik.agent.client;

import java.io.File;

/**
 * The agent's settings that extensions read.
 */
public class AgentConfiguration {

	private final File cacheDir;

	private final int keepAlivePeriod;

	/**
	 * @param cacheDir folder the agent keeps the extensions' files in
	 * @param keepAlivePeriod milliseconds between keep-alive checks
	 */
	public AgentConfiguration(File cacheDir, int keepAlivePeriod) {
		this.cacheDir = cacheDir;
		this.keepAlivePeriod = keepAlivePeriod;
	}

	public File getCacheDir() {
		return cacheDir;
	}

	public int getKeepAlivePeriod() {
		return keepAlivePeriod;
	}
}
