/*
 * Tests DriveTunnelImpl against a real DriveTunnelServer, joined in process by two connected
 * MultiplexedConnection sides. The server side serves a temporary folder, which holds dir/a.txt
 * containing "abc" for each test. The stub openChannel serves the server end on a daemon thread
 * over two pipes, so each tunnel call crosses a real stream. One test wraps the tunnel in a proxy
 * that fails readAllFile, to check how DokanNetworkFile opens a buffered file.
 */
package com.valrivik.drives.refactored;

import com.maverick.multiplex.Channel;
import com.maverick.multiplex.ChannelTemplate;
import com.maverick.multiplex.MultiplexedConnection;
import com.valrivik.drives.dokan.DokanDriveDeviceContext;
import com.valrivik.drives.dokan.DokanNetworkFile;
import com.valrivik.server.DriveTunnelServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;

import net.sf.ehcache.CacheManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * What the Dokan disk driver relies on in the drive tunnel, over a channel to
 * the server's side serving a folder.
 */
public class DriveTunnelImplTest {

	/**
	 * A fresh folder is made for each test and deleted after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DriveTunnel tunnel;

	@Before
	public void openTunnel() throws Exception {
		MultiplexedConnection agent = new MultiplexedConnection();
		MultiplexedConnection server = new MultiplexedConnection();
		MultiplexedConnection.connect(agent, server);
		// The listener must be registered before openChannel, which throws an IOException when the
		// other side serves no listener for the type.
		server.registerChannelListener("driveTunnel", new DriveTunnelServer(folder.getRoot()));
		Channel channel = new ChannelTemplate("driveTunnel");
		agent.openChannel(channel);
		tunnel = new DriveTunnelImpl(channel, null);
		Files.write(new File(folder.newFolder("dir"), "a.txt").toPath(), "abc".getBytes());
	}

	@Test
	public void aMissingFileIsNotFound() throws Exception {
		try {
			tunnel.statFile("/dir/missing.txt");
			fail("a missing file was found");
		} catch (FileNotFoundException e) {
			// After the not-found error, the same tunnel must still answer a stat for an existing
			// path.
			assertTrue(tunnel.statFile("/dir").isDirectory());
		}
	}

	@Test
	public void fileIdsStayWithTheirPathAndAreNeverZero() throws Exception {
		int id = tunnel.statFile("/dir/a.txt").getFileId();
		assertNotEquals(0, tunnel.statFile("/dir").getFileId());
		// The id from a directory listing must equal the one from stat. A different path gets a
		// different, nonzero id.
		assertEquals(id, tunnel.dir("/dir", new DriveAgentStatCache())[0].getFileId());
		assertNotEquals(id, tunnel.statFile("/dir").getFileId());
	}

	@Test
	public void readingPastTheEndGivesMinusOne() throws Exception {
		String handle = tunnel.openFile("/dir/a.txt", "r");
		byte[] buffer = new byte[10];
		// Three bytes come back from position 0, and reading at position 3, the end of the file,
		// gives -1.
		assertEquals(3, tunnel.readFile(handle, buffer, 0, 10, 0));
		assertEquals(-1, tunnel.readFile(handle, buffer, 0, 10, 3));
		tunnel.closeFile(handle);
	}

	@Test
	public void aBlockTheReaderFailsOnLeavesTheTunnelInStep() throws Exception {
		String handle = tunnel.openFile("/dir/a.txt", "r");
		try {
			// The reader throws on the first block. That exception must reach the caller
			// unchanged, and a later stat on the same tunnel must still read a size of 3.
			tunnel.readAllFile(handle, 3, 1, (block, position) -> {
				throw new IOException("disk full");
			});
			fail("the reader's failure was lost");
		} catch (IOException e) {
			assertEquals("disk full", e.getMessage());
		}
		assertEquals(3, tunnel.statFile("/dir/a.txt").getSize());
	}

	/**
	 * The timeout turns a hang on the failed read into a failure.
	 */
	@Test(timeout = 20000)
	public void aBufferedFileThatCanNotBeReadFailsToOpen() throws Exception {
		// The proxy fails only readAllFile and forwards every other call to the real tunnel. It
		// unwraps InvocationTargetException so callers see the original exception.
		DriveTunnel failing = (DriveTunnel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DriveTunnel.class },
				(proxy, method, args) -> {
					if (method.getName().equals("readAllFile")) {
						throw new IOException("connection lost");
					}
					try {
						return method.invoke(tunnel, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
		// A true third argument is what makes DokanRulesTest buffer any file whole, so openFile
		// goes through readAllFile here.
		DokanDriveDeviceContext context = new DokanDriveDeviceContext("/", false, true, 64, new ArrayList<String>(), new ArrayList<String>(), 16384, 30);
		context.setTunnel(failing);
		try {
			new DokanNetworkFile(tunnel.statFile("/dir/a.txt"), "/dir/a.txt", context).openFile(false);
			fail("a file that could not be read was opened");
		} catch (IOException e) {
			// The open must fail with a message that names the file's path.
			assertTrue(e.getMessage(), e.getMessage().contains("/dir/a.txt"));
		}
	}

	@Test
	public void statsAreCachedForThreeMinutes() {
		// Creating a DriveAgentStatCache comes first. Each cache the CacheManager singleton holds
		// must then live 180 seconds.
		new DriveAgentStatCache();
		CacheManager caches = CacheManager.getInstance();
		for (String name : caches.getCacheNames()) {
			assertEquals(180, caches.getCache(name).getCacheConfiguration().getTimeToLiveSeconds());
		}
	}

	@Test
	public void onlyARecursiveDeleteRemovesAFullDirectory() throws Exception {
		// A non-recursive delete of a non-empty directory returns false and leaves the file. A
		// recursive one returns true and removes the directory.
		assertFalse(tunnel.delete("/dir", false));
		assertTrue(new File(folder.getRoot(), "dir/a.txt").exists());
		assertTrue(tunnel.delete("/dir", true));
		assertFalse(new File(folder.getRoot(), "dir").exists());
	}
}
