/*
 * Tests the Dokan backend through HostRun on the dokan sample. The install prompt is answered
 * first, then drives K: and R: are checked through java.io.File and through commands typed to the
 * host. The effect of those commands is read back from the sample's share folder. A new HostRun is
 * made before each test and quit after it.
 */
package com.valrivik.drives.dokan;

import com.valrivik.agent.client.HostRun;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Dokan backend run from the agent host on the dokan sample: the install
 * prompt, the mounts, and the file system of a mounted drive as Windows uses it.
 */
public class DokanDrivesTest {

	private HostRun run;

	@Before
	public void copySamples() throws Exception {
		run = new HostRun();
	}

	@After
	public void quit() throws Exception {
		run.quit();
	}

	/**
	 * Reads a file under the sample's share folder. Writes to K: land under share/files.
	 */
	private String content(String file) throws Exception {
		return new String(Files.readAllBytes(run.sample("share/" + file).toPath()));
	}

	@Test
	public void theLibrariesAreInstalledOnlyWhenTheUserSaysYes() throws Exception {
		run.start("dokan.properties");
		run.await("Install it now?");
		run.send("n");
		run.await("The file system driver could not be started");
		// After a no, the driver never starts, so this run is quit before a second one answers
		// yes.
		run.quit();

		// Replacing the field hands the second run to the @After quit.
		run = new HostRun();
		run.start("dokan.properties");
		run.await("Install it now?");
		run.send("y");
		run.await("libJDokan64.so");
		run.await("are mapped:");
		// Both drive roots must be directories while mapped and must be gone once disconnected.
		assertTrue(new File("K:\\").isDirectory() && new File("R:\\").isDirectory());
		run.quit();
		run.await("have been disconnected:");
		assertFalse(new File("K:\\").exists() || new File("R:\\").exists());
	}

	@Test
	public void aMountedDriveReadsAndWritesTheServersFolder() throws Exception {
		run.start("dokan.properties");
		run.await("Install it now?");
		run.send("y");
		run.await("started, isRunning: true");
		char[] large = new char[300000];
		Arrays.fill(large, 'x');
		// 300,008 characters with markers at both ends, so a lost head or tail shows in the
		// equality check.
		String big = "start" + new String(large) + "end";
		run.send("write K:\\big.txt " + big);
		run.await("1 file(s) written.");
		assertEquals(big, content("files/big.txt"));
		run.send("type K:\\big.txt");
		run.await(big);
		// Writing shorter text over the file must truncate it to exactly "short".
		run.send("write K:\\big.txt short");
		run.await("1 file(s) written.");
		assertEquals("short", content("files/big.txt"));

		run.send("write K:\\note.txt hello world").send("write K:\\note.txt hi").send("type K:\\note.txt");
		// One await covers the output of both writes and the type.
		run.await("written.\nhi\n");
		assertEquals("hi", content("files/note.txt"));

		// rmdir must fail on the non-empty sub folder, leaving the moved note in place on the
		// server.
		run.send("mkdir K:\\sub").send("move K:\\note.txt K:\\sub\\note.txt").send("rmdir K:\\sub");
		run.await("The directory is not empty.");
		assertEquals("hi", content("files/sub/note.txt"));
		run.send("dir K:\\ *.txt");
		String listing = run.await("Dir(s)");
		// big.txt lists 5 bytes after truncation, and the *.txt filter keeps sub out.
		assertTrue(listing, listing.contains(" 5 big.txt") && listing.contains("readme.txt") && !listing.contains("sub"));
		run.send("del K:\\sub\\note.txt").send("rmdir K:\\sub").send("dir K:\\");
		listing = run.await("Dir(s)");
		assertFalse(listing, listing.contains("sub"));
		assertFalse(run.sample("share/files/sub").exists());

		run.send("vol K:");
		// The free space reported is the freeSize value that DokanRulesTest reads from the sample.
		run.await("536,870,912 bytes free");
		// R: is the read-only share, so the write is denied and no file is created.
		run.send("write R:\\new.txt text");
		run.await("Access is denied.");
		assertFalse(run.sample("share/readonly/new.txt").exists());
	}
}
