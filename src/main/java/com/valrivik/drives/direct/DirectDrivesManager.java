/*
 * Mounts and unmounts network drives through NetUseCommand, using the user name and password held
 * in each DirectDeviceContext. After a successful mount, the drive letter is recorded in the
 * context. Unmounting looks up that context by the drive's path in getContexts() and proceeds only
 * when a letter was recorded.
 */
package com.valrivik.drives.direct;

import com.valrivik.agent.client.Agent;
import com.valrivik.drives.AbstractDriveManager;
import com.valrivik.drives.DriveMapping;
import com.valrivik.drives.refactored.DrivesAgentDeviceContext;
import com.valrivik.drives.webdav.NetUseCommand;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirectDrivesManager extends AbstractDriveManager {

    private static final Log LOG = LogFactory.getLog(DirectDrivesManager.class);

    /**
     * Construct
     * @param agent Agent object
     */
    public DirectDrivesManager(Agent agent) {
        super(agent);
    }

    protected boolean mountDrive(String driveLetter, String remotePath, DrivesAgentDeviceContext context){
        // The context must be a DirectDeviceContext; any other type causes a ClassCastException
        // here.
        DirectDeviceContext directContext = (DirectDeviceContext) context;

        final NetUseCommand netUse = new NetUseCommand(directContext.getUsername(), directContext.getPassword());
        boolean mounted = netUse.mountDrive(driveLetter, remotePath);
        if(mounted) {
        	// The letter is stored only on success, and unmountDrive treats a stored letter as
        	// proof that the drive was mounted.
        	directContext.setDriveLetter(driveLetter);
        }
        return mounted;
    }

    protected void unmountDrive(DriveMapping drive) {
    	DirectDeviceContext context = (DirectDeviceContext) getContexts().get(drive.getPath());
    	if(context != null && context.getDriveLetter() != null) {
            final NetUseCommand netUse = new NetUseCommand(context.getUsername(), context.getPassword());
            // The letter comes from the DriveMapping with a colon added; for example, "Z" becomes
            // "Z:".
            netUse.unmountDrive(drive.getLetter() + ":");
    	} else {
    		LOG.info("No context with assigned drive letter found for drive " + drive.getLetter());
    	}
    }
}
