/* Stand-in for the SSL-VPN agent's com.valrivik.agent.client.util.Utils (the agent host program); written for this project's callers. */
package com.valrivik.agent.client.util;

/**
 * Small helpers of the agent.
 */
public class Utils {

	private Utils() {
	}

	public static boolean isNullOrTrimmedBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * @param platform start of the operating system's name, e.g. <code>Windows</code>
	 * @return <code>true</code> if the agent runs on that platform
	 */
	public static boolean isSupportedPlatform(String platform) {
		return System.getProperty("os.name").startsWith(platform);
	}
}
