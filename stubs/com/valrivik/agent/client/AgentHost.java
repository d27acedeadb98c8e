/* Stand-in for the SSL-VPN agent program, the host that loads the drives extension; runs it on the console. */
package com.valrivik.agent.client;

import com.maverick.multiplex.MultiplexedConnection;
import com.valrivik.agent.client.networkconnector.NetworkConnectorAgentExtension;
import com.valrivik.drives.DrivesAgentProxy;
import com.valrivik.server.SslVpnServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;

import net.decasdev.dokan.DriveConsole;

/**
 * Starts the SSL-VPN server stand-in on a settings file, connects an agent to
 * it, loads the drives extension as the agent does and reads commands from the
 * console. A line is first the answer to a question the GUI asks.
 * <p>
 * The environment names where the stand-ins keep their state:
 * <code>NET_STATE</code> for the <code>net</code> command, <code>JDOKAN_LIB_DIR</code>
 * for the JDokan library; the system property <code>extension.files</code> names the
 * folder of the extension's files the agent downloads (dokanctl, Elevate, the Dokan installer).
 */
public class AgentHost {

	private static final String EXTENSION_DIR = "applications\\sslexplorer-agent\\drives-agent\\";

	private static final String HELP = "Commands: launch | active | stopped | menu | click <item> | rebuild"
			+ " | connector up|down | dir, type, write, mkdir, del, rmdir, move, vol (on a Dokan drive) | quit";

	private final SslVpnServer server;

	private final AgentClientGUI gui = new AgentClientGUI(System.out);

	private final DrivesAgentProxy proxy;

	/**
	 * @param settingsFile the server's settings, with the agent's <code>keepAlivePeriod</code>
	 */
	public AgentHost(File settingsFile) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(settingsFile)) {
			settings.load(in);
		}
		server = new SslVpnServer(settings, settingsFile.getAbsoluteFile().getParentFile());
		writeNetAccounts(server.getAccounts());
		MultiplexedConnection connection = new MultiplexedConnection();
		MultiplexedConnection.connect(connection, server.getConnection());
		File cacheDir = new File("cache").getAbsoluteFile();
		Agent agent = new Agent(gui, connection, new AgentConfiguration(cacheDir, Integer.parseInt(settings.getProperty("keepAlivePeriod", "10000"))));
		layOutExtensionFiles(cacheDir);
		agent.getExtensionManager().addExtension(new NetworkConnectorAgentExtension(agent, new Runnable() {
			public void run() {
				server.setConnectorUp(true);
			}
		}));
		proxy = new DrivesAgentProxy(agent);
		agent.getExtensionManager().addExtension(proxy);
	}

	/**
	 * Registers the extension, then starts it on a thread of its own.
	 */
	public void start() throws AgentExtensionException {
		System.out.println("isSupported: " + proxy.isSupported());
		proxy.register();
		System.out.println("registered");
		new Thread(new Runnable() {
			public void run() {
				try {
					proxy.start();
					System.out.println("started, isRunning: " + proxy.isRunning());
				} catch (AgentExtensionException e) {
					System.out.println("start failed: " + e.getMessage());
				}
			}
		}, "Extension start").start();
	}

	/**
	 * Does what a console line says.
	 *
	 * @return <code>false</code> after <code>quit</code>
	 */
	public boolean command(String line) throws IOException {
		if (gui.answer(line)) {
			return true;
		}
		String[] words = line.trim().split("\\s+", 2);
		String command = words[0].toLowerCase();
		if ("quit".equals(command)) {
			proxy.stop();
			System.out.println("stopped");
			return false;
		} else if ("launch".equals(command)) {
			server.send("launchAgentDriveMapping");
			System.out.println("launchAgentDriveMapping sent");
		} else if ("active".equals(command) || "stopped".equals(command)) {
			String request = "active".equals(command) ? "isAgentDriveMappingActive" : "isAgentDriveMappingStopped";
			System.out.println(request + ": " + server.send(request));
		} else if ("menu".equals(command)) {
			gui.printMenus();
		} else if ("click".equals(command) && words.length > 1) {
			final AgentAction action = gui.getMenuItem(words[1]);
			if (action == null) {
				System.out.println("No menu item " + words[1]);
			} else {
				new Thread(new Runnable() {
					public void run() {
						action.actionPerformed();
					}
				}, "Menu " + words[1]).start();
			}
		} else if ("rebuild".equals(command)) {
			proxy.rebuildPopupMenu();
		} else if ("connector".equals(command) && words.length > 1) {
			server.setConnectorUp("up".equalsIgnoreCase(words[1]));
		} else if (command.length() > 0 && !DriveConsole.execute(line, System.out)) {
			System.out.println(HELP);
		}
		return true;
	}

	private static void writeNetAccounts(Map<String, String[]> accounts) throws IOException {
		File state = new File(System.getenv("NET_STATE"));
		state.mkdirs();
		new File(state, "uses").delete();
		try (PrintWriter writer = new PrintWriter(new File(state, "accounts"))) {
			for (String[] account : accounts.values()) {
				writer.println(String.join(" ", account));
			}
		}
	}

	/**
	 * Starts the cache anew with the extension's files, as the agent downloads them.
	 */
	private static void layOutExtensionFiles(File cacheDir) throws IOException {
		for (File dir : new File[] { cacheDir, new File(System.getenv("JDOKAN_LIB_DIR")) }) {
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
			dir.mkdirs();
		}
		for (String name : new String[] { "dokanctl", "Elevate", "DokanInstaller" }) {
			File target = new File(cacheDir, EXTENSION_DIR + name + ".exe");
			Files.copy(new File(System.getProperty("extension.files"), name).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			target.setExecutable(true);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.out.println("Usage: AgentHost <settings file>");
			System.exit(2);
		}
		AgentHost host = new AgentHost(new File(args[0]));
		try {
			host.start();
		} catch (AgentExtensionException e) {
			System.out.println("register failed: " + e.getMessage());
			System.exit(1);
		}
		System.out.println(HELP);
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line = console.readLine(); line != null && host.command(line); line = console.readLine()) {
		}
		System.exit(0);
	}
}
