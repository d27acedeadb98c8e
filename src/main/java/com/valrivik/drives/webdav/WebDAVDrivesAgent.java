/*
 * Maps the network places named in the drive configuration to drive letters with net use.
 * parseDriverContexts turns each mapDrive element into a DirectDeviceContext keyed by its share.
 * createDriveManager keeps the DirectDrivesManager it builds, so onDriveAuthenticationVerified can
 * find a context by path and store the verified account on it; it therefore needs
 * createDriveManager to have run first.
 */
package com.valrivik.drives.webdav;

import com.maverick.http.PasswordCredentials;
import com.valrivik.agent.client.Agent;
import com.valrivik.drives.AbstractDrivesAgent;
import com.valrivik.drives.DriveManager;
import com.valrivik.drives.direct.DirectDeviceContext;
import com.valrivik.drives.direct.DirectDrivesManager;
import com.valrivik.drives.refactored.DrivesAgentDeviceContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Maps the configured network places to drive letters with <code>net use</code>.
 */
public class WebDAVDrivesAgent extends AbstractDrivesAgent {

	/**
	 * Set only in createDriveManager; read when credentials are verified.
	 */
	private DirectDrivesManager driveManager;

	/**
	 * @param config drive configuration XML
	 * @param agent agent
	 */
	public WebDAVDrivesAgent(String config, Agent agent) {
		super(config, agent);
	}

	protected DriveManager createDriveManager(Agent agent) {
		driveManager = new DirectDrivesManager(agent);
		return driveManager;
	}

	protected Map<String, DrivesAgentDeviceContext> parseDriverContexts(String config) throws IOException {
		Map<String, DrivesAgentDeviceContext> contexts = new HashMap<String, DrivesAgentDeviceContext>();
		Document document = getDocumentForConfiguration(config);
		NodeList nodeList = document.getElementsByTagName("mapDrive");
		for (int i = 0, n = nodeList.getLength(); i < n; i++) {
			Element share = (Element) nodeList.item(i);
			String mount = share.getAttribute("share");
			// Keyed by share, so a second mapDrive with the same share replaces the first one's
			// context.
			contexts.put(mount, new DirectDeviceContext(share.getAttribute("username"), share.getAttribute("password"), mount, share.getAttribute("name")));
		}
		return contexts;
	}

	protected void onDriveAuthenticationVerified(String path, PasswordCredentials credentials) {
		// The cast expects the manager to hold the DirectDeviceContexts parsed above, looked up by
		// share path.
		DirectDeviceContext context = (DirectDeviceContext) driveManager.getContexts().get(path);
		context.setUsername(credentials.getUsername());
		context.setPassword(credentials.getPassword());
	}
}
