/*
 * Declares the dialog callback that asks the user to choose among drive letters.
 */
package com.valrivik.drives;

import com.valrivik.agent.client.AgentClientGUI;

public interface DrivesDialogProvider {

	String promptForDrivesSelection(AgentClientGUI gui, String[] drives,
			String unavailableDrive, String networkPlace);
}
