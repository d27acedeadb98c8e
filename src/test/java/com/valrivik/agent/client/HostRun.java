package com.valrivik.agent.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import static org.junit.Assert.fail;

/**
 * Runs the agent host on a sample settings file, as the start command does,
 * and reads what it prints.
 */
public class HostRun {

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	private final PrintStream console = System.out;

	private AgentHost host;

	private int seen;

	/** This run's copy of stubs/samples */
	private final File samples;

	/**
	 * Copies stubs/samples for this run and starts reading the console.
	 */
	public HostRun() throws IOException {
		// Each run works on its own copy under the working directory, so tests that edit samples
		// leave stubs/samples as it is.
		samples = Files.createTempDirectory(new File(".").getAbsoluteFile().toPath(), "samples").toFile();
		Path from = new File(System.getProperty("basedir"), "stubs/samples").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk visits a directory before its contents, so each directory exists before
			// its files are copied into it.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, samples.toPath().resolve(from.relativize(path)), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Everything printed still reaches the real console and is also kept for await(). Host
		// threads print at once, hence the synchronized write.
		System.setOut(new PrintStream(new OutputStream() {
			public synchronized void write(byte[] bytes, int offset, int length) {
				printed.write(bytes, offset, length);
				console.write(bytes, offset, length);
			}

			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}
		}, true));
	}

	/**
	 * @return the file of this run's copy of the samples
	 */
	public File sample(String name) {
		return new File(samples, name);
	}

	/**
	 * Starts the host on a settings file of this run's samples.
	 */
	public HostRun start(String settings) throws IOException, AgentExtensionException {
		host = new AgentHost(sample(settings));
		host.start();
		return this;
	}

	/**
	 * Waits for the text to be printed after what was awaited before.
	 *
	 * @return what was printed up to and with the text
	 */
	public String await(String text) throws InterruptedException {
		// Gives up after 900 tries of 100 ms, about 90 seconds.
		for (int i = 0; i < 900; i++) {
			String output = printed.toString();
			int at = output.indexOf(text, seen);
			if (at >= 0) {
				String awaited = output.substring(seen, at + text.length());
				// The search goes on past this match, so the same text awaited twice must be
				// printed twice.
				seen = at + text.length();
				return awaited;
			}
			Thread.sleep(100);
		}
		fail("Not printed: " + text);
		return null;
	}

	public HostRun send(String line) throws IOException {
		host.command(line);
		return this;
	}

	/**
	 * Quits the host and gives the console back.
	 */
	public void quit() throws IOException {
		host.command("quit");
		System.setOut(console);
	}
}
