/*
 * Contract for a drive-mapping back end that can start, stop and report mapping state and rebuild
 * its popup menu, with a shared title and lock.
 */
package com.valrivik.drives;

import com.valrivik.agent.client.AgentExtensionException;

public interface DrivesAgent {
    String LABEL_TITLE = Messages.getString("drive.agent.title");
    final Object GUI_LOCK = new Object();

    public void startDriveMapping() throws AgentExtensionException;
    public void stopDriveMapping();
    public boolean isDriveMappingActive();
    public boolean isDriveMappingStopped();
    public void rebuildPopupMenu();
}
