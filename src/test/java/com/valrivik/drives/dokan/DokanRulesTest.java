/*
 * Unit-tests the rules in DokanUtils and DokanDriveDeviceContext directly, with no host running:
 * picking drive letters, building remote names, choosing buffered mode, and parsing driver
 * settings from the dokan.xml sample.
 */
package com.valrivik.drives.dokan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the Dokan drives rest on: drive letters, remote names, driver
 * settings and when a file is buffered whole.
 */
public class DokanRulesTest {

	@Test
	public void theNextFreeLetterFollowsTheTakenOneAndWrapsAround() {
		// With M: taken, the first entry after M: is N:. With only E: and F: nothing follows M:,
		// so the choice wraps to E:. An empty list gives null.
		assertEquals("N:", DokanUtils.findNextFreeDriveLetter(new String[] { "E:", "F:", "N:" }, "M:"));
		assertEquals("E:", DokanUtils.findNextFreeDriveLetter(new String[] { "E:", "F:" }, "M:"));
		assertNull(DokanUtils.findNextFreeDriveLetter(new String[0], "M:"));
	}

	@Test
	public void remoteNamesAreTheMountAndThePathWithSlashes() {
		// The remote name is the mount plus the path with backslashes turned to slashes. The root
		// "\" gives the mount alone, and mount "/" adds no second slash.
		DokanDriveDeviceContext files = context("/files", false, new String[0], new String[0]);
		assertEquals("/files", DokanUtils.getRemoteName(files, "\\"));
		assertEquals("/files/docs/a.txt", DokanUtils.getRemoteName(files, "\\docs\\a.txt"));
		assertEquals("/a.txt", DokanUtils.getRemoteName(context("/", false, new String[0], new String[0]), "\\a.txt"));
	}

	@Test
	public void smallFilesAndNeverStreamedOnesAreBufferedWhole() {
		// avi is in the always-stream list, and doc is in both lists.
		DokanDriveDeviceContext context = context("/", false, new String[] { "avi", "doc" }, new String[] { "doc" });
		assertTrue(context.useLocalBufferedMode("a.txt", 63 * 1024));
		// The size edge is strict: 63 KB is buffered, while exactly 64 KB is not.
		assertFalse(context.useLocalBufferedMode("a.txt", 64 * 1024));
		// Always-stream wins over a small size, so a 10-byte avi streams.
		assertFalse(context.useLocalBufferedMode("small.avi", 10));
		// Never-stream wins over always-stream and size, so a 1 GB doc is buffered.
		assertTrue(context.useLocalBufferedMode("big.doc", 1 << 30));
		// Forced buffering buffers even a 1 GB avi.
		assertTrue(context("/", true, new String[0], new String[0]).useLocalBufferedMode("big.avi", 1 << 30));
	}

	@Test
	public void theDriverSettingsOfEachShareAreRead() throws IOException {
		// The sample path is resolved from the basedir system property.
		String config = new String(Files.readAllBytes(Paths.get(System.getProperty("basedir"), "stubs/samples/dokan.xml")), StandardCharsets.UTF_8);
		Map<String, ?> contexts = new DokanDrivesAgent(config, null).parseDriverContexts(config);
		DokanDriveDeviceContext files = (DokanDriveDeviceContext) contexts.get("files");
		assertEquals("/files", files.getMount());
		assertEquals(16384, files.getBlockSize());
		// The free size is kept as a string, not a number.
		assertEquals("536870912", files.getFreeSize());
		assertTrue(((DokanDriveDeviceContext) contexts.get("readonly")).isReadOnly());
		// Putting newlines and indentation between tags must not change what is parsed.
		String indented = config.replace("><", ">\n    <");
		contexts = new DokanDrivesAgent(indented, null).parseDriverContexts(indented);
		assertEquals(16384, ((DokanDriveDeviceContext) contexts.get("files")).getBlockSize());
		try {
			// Without a blockSize element, parsing must fail with an IOException naming that
			// field.
			new DokanDrivesAgent(config, null).parseDriverContexts(config.replace("<blockSize>16384</blockSize>", ""));
			fail("a share without a block size was read");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("blockSize"));
		}
	}

	/**
	 * Only the mount, forced buffering and the two extension lists vary. The other arguments are
	 * fixed, and alwaysStream is copied into an ArrayList.
	 */
	private static DokanDriveDeviceContext context(String mount, boolean forceBuffered, String[] alwaysStream, String[] neverStream) {
		return new DokanDriveDeviceContext(mount, false, forceBuffered, 64, new ArrayList<String>(Arrays.asList(alwaysStream)),
				Arrays.asList(neverStream), 16384, 30);
	}
}
