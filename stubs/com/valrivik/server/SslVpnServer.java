/* Stand-in for the SSL-VPN server (a server program): answers the drives extension's requests from a settings file. */
package com.valrivik.server;

import com.maverick.multiplex.MultiplexedConnection;
import com.maverick.multiplex.Request;
import com.maverick.multiplex.RequestHandler;
import com.maverick.util.ByteArrayReader;
import com.maverick.util.ByteArrayWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The server's side of the agent's connection. Its settings:
 * <ul>
 * <li><code>config</code>: file of the drive configuration XML it sends</li>
 * <li><code>share</code>: folder its drive tunnel serves</li>
 * <li><code>autoStart</code>: whether drive mapping starts with the extension</li>
 * <li><code>connector.up</code>, <code>connector.virtualIps</code>: whether the
 * Network Connector is connected, and the virtual IPs it then has</li>
 * <li><code>account.</code><i>network place</i>: <i>share user password</i>, the
 * account of a network place</li>
 * </ul>
 * Files are taken relative to the settings file's folder.
 */
public class SslVpnServer implements RequestHandler {

	private final MultiplexedConnection connection = new MultiplexedConnection();

	private final String config;

	private final boolean autoStart;

	private final String virtualIps;

	private volatile boolean connectorUp;

	/** Share, user name and password by network place */
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();

	/** Network places whose credentials were verified */
	private final Set<String> verified = new HashSet<String>();

	/**
	 * @param settings the settings
	 * @param baseDir folder the files of the settings are relative to
	 */
	public SslVpnServer(Properties settings, File baseDir) throws IOException {
		config = new String(Files.readAllBytes(new File(baseDir, settings.getProperty("config")).toPath()), StandardCharsets.UTF_8);
		autoStart = Boolean.parseBoolean(settings.getProperty("autoStart"));
		connectorUp = Boolean.parseBoolean(settings.getProperty("connector.up"));
		virtualIps = settings.getProperty("connector.virtualIps", "");
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith("account.")) {
				accounts.put(key.substring("account.".length()), settings.getProperty(key).trim().split("\\s+"));
			}
		}
		for (String request : new String[] { "launchNetworkDrives", "AgentDriveMappingPrepared", "verifyDrivesAuthentication", "NetworkConnectorConnectionChecker" }) {
			connection.registerRequestHandler(request, this);
		}
		if (settings.getProperty("share") != null) {
			connection.registerChannelListener("driveTunnel", new DriveTunnelServer(new File(baseDir, settings.getProperty("share"))));
		}
	}

	public MultiplexedConnection getConnection() {
		return connection;
	}

	/**
	 * @return share, user name and password by network place
	 */
	public Map<String, String[]> getAccounts() {
		return accounts;
	}

	/**
	 * The Network Connector connects or goes.
	 */
	public void setConnectorUp(boolean connectorUp) {
		this.connectorUp = connectorUp;
		System.out.println("Network Connector " + (connectorUp ? "connected" : "disconnected"));
	}

	/**
	 * Sends a request to the agent.
	 *
	 * @return the boolean the agent replied, or <code>null</code> when the reply has no data
	 * @throws IOException if the agent failed the request
	 */
	public Boolean send(String requestName) throws IOException {
		Request request = new Request(requestName);
		if (!connection.sendRequest(request, true)) {
			throw new IOException("The agent failed " + requestName);
		}
		byte[] reply = request.getRequestData();
		return reply == null ? null : Boolean.valueOf(new ByteArrayReader(reply).readBoolean());
	}

	public boolean processRequest(Request request, MultiplexedConnection multiplexedConnection) {
		String name = request.getRequestName();
		ByteArrayWriter reply = new ByteArrayWriter();
		if ("launchNetworkDrives".equals(name)) {
			request.setRequestData(config.getBytes(StandardCharsets.UTF_8));
			return true;
		} else if ("AgentDriveMappingPrepared".equals(name)) {
			reply.writeBoolean(autoStart);
		} else if ("NetworkConnectorConnectionChecker".equals(name)) {
			request.setRequestData((connectorUp ? virtualIps : "").getBytes(StandardCharsets.UTF_8));
			return true;
		} else {
			try {
				reply.writeBoolean(verifyAuthentication(new ByteArrayReader(request.getRequestData())));
			} catch (IOException e) {
				return false;
			}
		}
		request.setRequestData(reply.toByteArray());
		return true;
	}

	/**
	 * Checks the credentials sent for a network place and remembers them when
	 * they are right; without credentials, answers whether some were.
	 */
	private synchronized boolean verifyAuthentication(ByteArrayReader request) throws IOException {
		String place = request.readString();
		if (!request.readBoolean()) {
			return verified.contains(place);
		}
		String[] account = accounts.get(place);
		boolean valid = account != null && account.length > 2 && account[1].equals(request.readString()) && account[2].equals(request.readString());
		if (valid) {
			verified.add(place);
		}
		return valid;
	}

	public void postReply(MultiplexedConnection multiplexedConnection) {
	}
}
