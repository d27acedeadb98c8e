/* Stand-in for the SSL-VPN agent's com.valrivik.agent.client.util.CommandRunner (the agent host program); written for this project's callers. */
package com.valrivik.agent.client.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a command, found on the PATH, and prints what it prints.
 */
public class CommandRunner {

	private final String[] command;

	public CommandRunner(String[] command) {
		this.command = command;
	}

	public void runCommand() throws IOException, InterruptedException {
		runCommandAndGetReturnCode();
	}

	/**
	 * @return the command's exit code
	 */
	public int runCommandAndGetReturnCode() throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getOutputStream().close();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			System.out.println(line);
		}
		return process.waitFor();
	}
}
