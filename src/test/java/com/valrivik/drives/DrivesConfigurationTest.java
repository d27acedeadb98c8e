/*
 * Tests read sample configurations and check how the net use agents parse drive mappings,
 * per-share contexts and the auto-assign flag, then how conflicting drive letters are reassigned.
 * The agents are built with a null agent, and the tests call only parsing and letter handling on
 * them.
 */
package com.valrivik.drives;

import com.valrivik.drives.direct.DirectDeviceContext;
import com.valrivik.drives.direct.DirectDrivesAgent;
import com.valrivik.drives.webdav.WebDAVDrivesAgent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The net use backends' configurations and the drive letter rules all backends share.
 */
public class DrivesConfigurationTest {

	/**
	 * Reads stubs/samples under the basedir system property as UTF-8, so that property must be set
	 * to the project directory.
	 */
	private static String sample(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get(System.getProperty("basedir"), "stubs/samples", name)), StandardCharsets.UTF_8);
	}

	@Test
	public void directMountsLeaveOutUnsupportedSchemes() throws IOException {
		String config = sample("direct.xml");
		AbstractDrivesAgent agent = new DirectDrivesAgent(config, null);
		// Two places ask for M, and parsing keeps both: the conflict is left for
		// handleDriveLetterConflicts.
		assertEquals("[M -> //fileserver/docs (Documents), P -> //fileserver/projects (Projects), M -> //fileserver/archive (Archive)]",
				agent.parseDriveMappings(config).toString());
		Map<String, ?> contexts = agent.parseDriverContexts(config);
		assertEquals(3, contexts.size());
		assertEquals("old", ((DirectDeviceContext) contexts.get("//fileserver/projects")).getPassword());
		assertTrue(AbstractDrivesAgent.isAutoAssign(config));
	}

	@Test
	public void webdavPlacesKeepTheirAccounts() throws IOException {
		String config = sample("webdav.xml");
		DirectDeviceContext documents = (DirectDeviceContext) ((AbstractDrivesAgent) new WebDAVDrivesAgent(config, null))
				.parseDriverContexts(config).get("https://sslvpn.example.com/fs/Documents");
		assertEquals("alice", documents.getUsername());
		assertEquals("secret", documents.getPassword());
		assertEquals("Documents", documents.getName());
		// The same sample with every "true" turned to "false" must not auto-assign.
		assertFalse(AbstractDrivesAgent.isAutoAssign(config.replace("true", "false")));
	}

	@Test
	public void aLetterTakenByAnEarlierPlaceIsAutoAssignedTheNextFreeOne() {
		List<DriveMapping> drives = new ArrayList<DriveMapping>(Arrays.asList(new DriveMapping("M", "//a/one", "One"),
				new DriveMapping("M", "//a/two", "Two"), new DriveMapping("N", "//a/three", "Three")));
		// One keeps M because it comes first. Two needs another letter, and N is held by Three, so
		// it gets O. The list is changed in place, with Two moved to the end, and the empty result
		// means no place was left unmapped.
		Collection<DriveMapping> unmapped = new WebDAVDrivesAgent("", null).handleDriveLetterConflicts(drives, true);
		assertTrue(unmapped.isEmpty());
		assertEquals("[M -> //a/one (One), N -> //a/three (Three), O -> //a/two (Two)]", drives.toString());

		drives = new ArrayList<DriveMapping>(Arrays.asList(new DriveMapping("m", "//a/one", "One"),
				new DriveMapping("m", "//a/two", "Two"), new DriveMapping("n", "//a/three", "Three")));
		// Letters match regardless of case, but the letter given to Two comes back as upper-case O
		// while the others keep their case.
		new WebDAVDrivesAgent("", null).handleDriveLetterConflicts(drives, true);
		assertEquals("[m -> //a/one (One), n -> //a/three (Three), O -> //a/two (Two)]", drives.toString());
	}
}
