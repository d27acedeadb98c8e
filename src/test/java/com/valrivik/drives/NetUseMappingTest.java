/*
 * Tests the drive mapping backends end to end through HostRun: each test starts the agent host on
 * a sample settings file, waits for its output with await, types answers with send, and checks the
 * mapped drives in the uses file under the NET_STATE directory. A new HostRun is made before each
 * test and quit after it. The tests cover an account prompt that is answered, repeated or
 * cancelled, a connector that drops, JLAN mapping on launch, the tray items, and a blank
 * configuration.
 */
package com.valrivik.drives;

import com.valrivik.agent.client.AgentExtensionException;
import com.valrivik.agent.client.HostRun;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The net use backends (direct, WebDAV, JLAN) run from the agent host on the
 * sample settings, as the start command runs them.
 */
public class NetUseMappingTest {

	/**
	 * The host process of the current test, made new for each test.
	 */
	private HostRun run;

	@Before
	public void copySamples() throws IOException {
		run = new HostRun();
	}

	@After
	public void quit() throws IOException {
		run.quit();
	}

	/**
	 * An absent uses file counts as empty, so tests can expect "" after unmapping whether the file
	 * was emptied or removed.
	 */
	private static String netUses() throws IOException {
		File uses = new File(System.getenv("NET_STATE"), "uses");
		return uses.exists() ? new String(Files.readAllBytes(uses.toPath())) : "";
	}

	/**
	 * Each answer is sent only after the host shows its prompt, user name first and then password.
	 */
	private void answerAccount(String username, String password) throws Exception {
		run.await("User name");
		run.send(username);
		run.await("Password:");
		run.send(password);
	}

	@Test
	public void directPlacesAreMappedAndUnmappedOnQuit() throws Exception {
		run.start("direct.properties");
		answerAccount("alice", "s3cret");
		// The returned text is searched below for each mapped letter, and F: shows up only as
		// unsupported.
		String mapped = run.await("not supported for drive mapping:\nDownloads (F:)");
		// send returns the run, so the menu and active commands chain before one await.
		String menu = run.send("menu").send("active").await("isAgentDriveMappingActive: true");
		for (String letter : new String[] { "M", "N", "P" }) {
			assertTrue(mapped, mapped.contains(" (" + letter + ":)"));
			assertTrue(menu, menu.contains("    Drive " + letter));
			// Each letter must also be recorded in the uses file against a //fileserver/ share.
			assertTrue(netUses().contains(letter + ": //fileserver/"));
		}
		assertTrue(mapped, mapped.contains("Archive (N:)"));
		// Quitting inside the test lets it check the disconnect messages and the emptied uses
		// file. The @After quits the run again.
		run.quit();
		run.await("Menu removed: Network Drives");
		run.await("have been disconnected:");
		assertEquals("", netUses());
	}

	@Test
	public void directMappingWaitsForTheConnectorAndStopsWhenItGoes() throws Exception {
		// In this sample the connector is down at start, so mapping waits until it launches and
		// connects.
		run.start("direct-connector-down.properties");
		run.await("Network Connector: launching");
		run.await("Network Connector connected");
		run.await("are mapped:\nDocuments (M:)");
		// An exact match shows that only M: is mapped, for user alice.
		assertEquals("M: //fileserver/docs alice\n", netUses());
		// Dropping the connector must unmap M: and clear the uses file before the stopped and
		// active states are queried.
		run.send("connector down");
		run.await("have been disconnected:\nDocuments (M:)");
		assertEquals("", netUses());
		run.send("stopped");
		run.await("isAgentDriveMappingStopped: true");
		run.send("active");
		run.await("isAgentDriveMappingActive: false");
	}

	@Test
	public void aWrongAccountIsAskedAgainUntilTheRightOne() throws Exception {
		run.start("direct.properties");
		// The wrong password must bring back the user name prompt rather than ending the mapping.
		answerAccount("alice", "wrong");
		answerAccount("alice", "s3cret");
		run.await("Projects (P:)");
		assertTrue(netUses().contains("P: //fileserver/projects alice"));
	}

	@Test
	public void cancellingTheAccountPromptLeavesTheDriveFailed() throws Exception {
		run.start("webdav.properties");
		answerAccount("alice", "wrong");
		run.await("User name");
		// An empty user name cancels the prompt. X: then fails while W: stays mapped over WebDAV.
		run.send("");
		String message = run.await("could not be mapped:\nProjects (X:)");
		assertTrue(message, message.contains("are mapped:\nDocuments (W:)"));
		assertEquals("W: https://sslvpn.example.com/fs/Documents alice\n", netUses());
	}

	@Test
	public void jlanMapsItsPlacesWhenTheServerLaunchesMapping() throws Exception {
		run.start("jlan.properties");
		run.await("started, isRunning: true");
		// Nothing is mapped until the launch command is sent.
		assertEquals("", netUses());
		run.send("launch");
		run.await("are mapped:\nDocuments (J:)");
		assertEquals("J: //localhost/Documents alice\n", netUses());
	}

	@Test
	public void trayItemsOpenAMappedDriveAndRetryAFailedOne() throws Exception {
		run.start("direct.properties");
		run.await("User name");
		// With the prompt cancelled, P: fails but M: is still mapped. Clicking Drive P asks for
		// the account again and then opens it.
		run.send("");
		run.await("could not be mapped:\nProjects (P:)");
		run.send("click Drive M");
		run.await("explorer: opening M:");
		run.send("click Drive P");
		answerAccount("alice", "s3cret");
		run.await("are mapped:\nProjects (P:)");
		run.await("explorer: opening P:");
		// Rebuilding the menu must keep the now mapped Drive P item.
		run.send("rebuild");
		run.await("Menu added: Network Drives");
		run.await("Menu item added: Network Drives > Drive P");
	}

	@Test
	public void aBlankConfigurationFailsRegister() throws Exception {
		// The JLAN sample configuration is emptied first, so start must throw. fail raises an
		// AssertionError, which this catch does not catch.
		Files.write(run.sample("jlan.xml").toPath(), new byte[0]);
		try {
			run.start("jlan.properties");
			fail("registered a blank configuration");
		} catch (AgentExtensionException e) {
			assertEquals("Drive mapping configuration is blank.", e.getMessage());
		}
	}
}
