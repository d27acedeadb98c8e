/* Stand-in for the SSL-VPN agent's extension manager (the agent host program); written for this project's callers. */
package com.valrivik.agent.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The extensions the agent has loaded.
 */
public class ExtensionManager {

	private final List<AbstractAgentExtension> extensions = new ArrayList<AbstractAgentExtension>();

	public void addExtension(AbstractAgentExtension extension) {
		extensions.add(extension);
	}

	/**
	 * @return the loaded extension of the class, or <code>null</code>
	 */
	public AbstractAgentExtension getExtension(Class<?> extensionClass) {
		for (AbstractAgentExtension extension : extensions) {
			if (extensionClass.isInstance(extension)) {
				return extension;
			}
		}
		return null;
	}
}
