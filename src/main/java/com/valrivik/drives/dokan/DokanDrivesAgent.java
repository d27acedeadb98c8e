/*
 * Sets up Dokan-backed drives by supplying a DokanDriveManager, accepting any credentials, and
 * turning the configuration XML into one DokanDriveDeviceContext per diskshare element. Each
 * context is keyed by its share's name attribute.
 */
package com.valrivik.drives.dokan;

import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.AgentClientGUI;
import com.valrivik.drives.AbstractDrivesAgent;
import com.valrivik.drives.DriveManager;
import com.valrivik.drives.DriveMapping;
import com.valrivik.drives.refactored.DrivesAgentDeviceContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DokanDrivesAgent extends AbstractDrivesAgent {

	public DokanDrivesAgent(String config, Agent agent) {
		super(config, agent);
	}

	@Override
	protected DriveManager createDriveManager(Agent agent) {
		return new DokanDriveManager(agent);
	}

	@Override
	protected boolean verifyAuthentication(DriveMapping drive,
	                                       AgentClientGUI.AuthenticationCredentials credentials) {
		// Always accepts, so credentials are never checked at this level for Dokan drives.
		return true;
	}

	/**
	 * Each diskshare must have a driver child whose element children hold the settings, and a size
	 * child carrying totalSize and freeSize attributes. Reading and checking each named setting is
	 * left to the DokanUtils getters.
	 */
	@Override
	protected Map<String, DrivesAgentDeviceContext> parseDriverContexts(String config)
	                throws IOException {

		Map <String, DrivesAgentDeviceContext> retVal = new HashMap<String, DrivesAgentDeviceContext>();

		Document document = getDocumentForConfiguration(config);

		NodeList nodeList = document.getElementsByTagName("diskshare");
		int length = nodeList.getLength();

		for (int i = 0; i < length; i++) {

			// The name attribute is the map key, so a later share with the same name replaces an
			// earlier one.
			Element share = (Element) nodeList.item(i);
			String name = share.getAttribute("name");

			Element context = (Element) share.getElementsByTagName("driver")
			                .item(0);

			// collect the driver settings by element name
			Map <String, String> kids = new HashMap <String, String> ();
			// Only element children are kept, keyed by tag name, so a repeated tag keeps its last
			// text, and text or comment nodes between them are skipped.
			NodeList childNodes = context.getChildNodes();
			int numKids = childNodes.getLength();
			for (int j = 0; j < numKids; j++) {
				if (!(childNodes.item(j) instanceof Element)) {
					continue;
				}
				Element kid = (Element) childNodes.item(j);
				// Merges adjacent text nodes before the text content is read.
				kid.normalize();
				kids.put(kid.getNodeName(), kid.getTextContent());
			}

			String mount = DokanUtils.getStringOrFail("mount", kids);
			boolean isReadOnly = DokanUtils.getBooleanOrFail("readOnly", kids);
			boolean forceLocalBufferedMode = DokanUtils.getBooleanOrFail("forceLocalBufferedMode", kids);
			int streamingThreshold = DokanUtils.getIntOrFail("streamingThreshold", kids);
			int blockSize = DokanUtils.getIntOrFail("blockSize", kids);
			int blockTimeout = DokanUtils.getIntOrFail("blockTimeout", kids);

			// Both lists are always empty here because the configuration is not read for them.
			Collection alwaysStreamFiles = new ArrayList();
			Collection neverStreamFiles = new ArrayList();
			
			DokanDriveDeviceContext ctxt = new DokanDriveDeviceContext(mount, isReadOnly, forceLocalBufferedMode, streamingThreshold, alwaysStreamFiles,	neverStreamFiles,	blockSize, blockTimeout);

			// The context variable is reused for the first size element, which supplies the
			// reported total and free sizes.
			context = (Element) share.getElementsByTagName("size").item(0);
			ctxt.setTotalSize(context.getAttribute("totalSize"));
			ctxt.setFreeSize(context.getAttribute("freeSize"));

			retVal.put(name, ctxt);
		}
		
		return retVal;
	}

}
