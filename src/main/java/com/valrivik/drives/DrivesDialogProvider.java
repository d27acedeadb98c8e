package com.valrivik.drives;

import com.valrivik.agent.client.AgentClientGUI;

public interface DrivesDialogProvider {

	String promptForDrivesSelection(AgentClientGUI gui, String[] removableListItems,
			String message, String label);
}
