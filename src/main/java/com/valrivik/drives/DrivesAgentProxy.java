/*
 * Bridges the agent's multiplexed connection to one drive-mapping back end. register first sends
 * user and OS details to the server and receives configuration text. It then picks a DrivesAgent
 * implementation by keywords in that text and registers three request handlers. start must follow
 * register, because it dereferences the delegate. It asks the server whether to auto-start and, if
 * so, starts mapping. Incoming requests either launch mapping or return a one-boolean status. stop
 * shuts the delegate down, clears it and removes the handlers.
 */
package com.valrivik.drives;

import com.maverick.multiplex.MultiplexedConnection;
import com.maverick.multiplex.Request;
import com.maverick.multiplex.RequestHandler;
import com.maverick.util.ByteArrayReader;
import com.maverick.util.ByteArrayWriter;
import com.valrivik.agent.client.AbstractAgentExtension;
import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.AgentExtensionException;
import com.valrivik.agent.client.util.Utils;
import com.valrivik.drives.direct.DirectDrivesAgent;
import com.valrivik.drives.dokan.DokanDrivesAgent;
import com.valrivik.drives.dokan.DokanUtils;
import com.valrivik.drives.jlan.JlanDrivesAgent;
import com.valrivik.drives.webdav.WebDAVDrivesAgent;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DrivesAgentProxy extends AbstractAgentExtension implements RequestHandler {
    /**
     * Request name used in getConfiguration; the reply's data is the drive configuration text.
     */
    private static final String REQUEST_ID = "launchNetworkDrives";
    
    // internal request handler identifiers
    private static final String LAUNCH_AGENT_DRIVE_MAPPING = "launchAgentDriveMapping";
    private static final String IS_AGENT_DRIVE_MAPPING_ACTIVE = "isAgentDriveMappingActive";
	private static final String IS_AGENT_DRIVE_MAPPING_STOPPED = "isAgentDriveMappingStopped";
	
	/**
	 * Request name sent from start; the first boolean in its reply is the auto-start flag.
	 */
	private static final String AGENT_DRIVE_MAPPING_PREPARED = "AgentDriveMappingPrepared";
    
    private static final Log LOG = LogFactory.getLog(DrivesAgentProxy.class);

    /**
     * Set by initiateDrivesDelegate and set back to null by stop. isRunning and the two status
     * handlers test for null before using it.
     */
    private DrivesAgent delegate;
    
    /**
     * Construct
     *
     * @param agent agent
     */
    public DrivesAgentProxy(Agent agent) {
        super( Messages.getString("drive.agent.name"), agent);
    }

    /* (non-Javadoc)
     * @see com.valrivik.agent.client.AgentExtension#register()
     */
    public void register() throws AgentExtensionException {
        // The delegate is created before the handlers are registered because the launch handler
        // calls it without a null check.
        initiateDrivesDelegate();
        
        MultiplexedConnection connection = getAgent().getConnection();
        connection.registerRequestHandler(LAUNCH_AGENT_DRIVE_MAPPING, this);
        connection.registerRequestHandler(IS_AGENT_DRIVE_MAPPING_ACTIVE,this);
        connection.registerRequestHandler(IS_AGENT_DRIVE_MAPPING_STOPPED,this);
        setRegistered(true);
    }
    
    public void initiateDrivesDelegate() throws AgentExtensionException{
        // Get the drives configuration - this will be a string of XML which will be returned from the
        // agent host server
        String config;
        try {
            config = getConfiguration();
            // A reply that is empty or only whitespace is rejected with its own message, before
            // any back end is chosen.
            if (Utils.isNullOrTrimmedBlank(config)) {
                throw new AgentExtensionException("Drive mapping configuration is blank.");
            }
        } catch (IOException e) {
            // On a connection failure the user sees an error popup before the exception is thrown
            // to the caller.
            String message = Messages.getString("drive.agent.error.critical", new Object[] { e.getMessage() } );
            getAgent().getGUI().popup(null, message, DrivesAgent.LABEL_TITLE, "popup-error", -1);
            throw new AgentExtensionException("Failed to start drives agent extension", e); //$NON-NLS-1$
        }
        delegate = getDrivesDelegate(config);
    }

    /* (non-Javadoc)
     * @see com.valrivik.agent.client.AgentExtension#start()
     */
    public void start() throws AgentExtensionException {
        
    	// get the flag whether drive mapping should be started automatically
    	try {
			Request request = new Request(AGENT_DRIVE_MAPPING_PREPARED);
	        // A false result from sendRequest is treated as the server refusing to send the flag.
	        if (getAgent().getConnection().sendRequest(request, true)) {
	            ByteArrayReader bar = new ByteArrayReader(request.getRequestData());
	            // The reply is read as a single boolean; any further bytes are ignored.
	            boolean autoStart = bar.readBoolean();
	            if (LOG.isDebugEnabled()) LOG.debug("connected() with autoStart=" + autoStart);
	        	if(autoStart){
	        		delegate.startDriveMapping();
	        	}
	        }
	        else {
	            throw new AgentExtensionException(Messages.getString("drive.agent.nc.serverRefusedToSendAutoStart"));
	        }
		} catch (IOException ioe) {
			// I/O failures are reported with the same message as a refusal, with the cause
			// attached.
			throw new AgentExtensionException(Messages.getString("drive.agent.nc.serverRefusedToSendAutoStart"), ioe);
		}
    }

    /* (non-Javadoc)
     * @see com.valrivik.agent.client.AgentExtension#stop()
     */
    public void stop() {
        
        // The null check lets stop run before register or twice in a row without failing.
        if (delegate != null) {
            delegate.stopDriveMapping();
            // After this, isRunning and both status handlers report false until register runs
            // again.
            delegate = null;
        }
        MultiplexedConnection connection = getAgent().getConnection();
        connection.unregisterRequestHandler(LAUNCH_AGENT_DRIVE_MAPPING);
        connection.unregisterRequestHandler(IS_AGENT_DRIVE_MAPPING_ACTIVE);
        connection.unregisterRequestHandler(IS_AGENT_DRIVE_MAPPING_STOPPED);
        setRegistered(false);        
    }

    public boolean isRunning() {
        return delegate != null && delegate.isDriveMappingActive();
    }

    public boolean isStartAsync() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.valrivik.agent.client.AgentExtension#isSupported()
     */
    public boolean isSupported() {
        // The extension is offered only where Utils reports a Windows platform.
        return Utils.isSupportedPlatform("Windows");
    }

    private DrivesAgent getDrivesDelegate(String config) throws AgentExtensionException {
        DrivesAgent delegate;
        // The first keyword found wins, and each check is a case-sensitive substring search
        // anywhere in the text. For example, text containing both "directmounts" and "dokan" gives
        // a DirectDrivesAgent.
        if (isDirect(config)) {
            delegate = new DirectDrivesAgent(config, getAgent());
        }
        else if (isWebDAV(config)) {
            delegate = new WebDAVDrivesAgent(config, getAgent());
        }
        else if (isDokan(config)) {
            delegate = new DokanDrivesAgent(config, getAgent());
        }
        else if (isJLAN(config)) {
            delegate = new JlanDrivesAgent(config, getAgent());
        } else {
            // Text with none of the four keywords fails here, and the failure propagates out of
            // initiateDrivesDelegate and register.
            throw new AgentExtensionException("Unknown Drives configuration");
        }
        return delegate;
    }

    private boolean isJLAN(String config) {
        return config.contains("jlanserver");
    }

    private boolean isDokan(String config) {
        return config.contains("dokan");
    }

    private boolean isWebDAV(String config) {
        return config.contains("webdavdrives");
    }

    private boolean isDirect(String config) {
        return config.contains("directmounts");
    }

    public boolean processRequest(Request request, MultiplexedConnection multiplexedConnection) {
        String requestName = request.getRequestName();
        if (LAUNCH_AGENT_DRIVE_MAPPING.equals(requestName)) {
            // Mapping runs on a new thread so the handler can return at once. Errors therefore
            // never reach the requester; they are logged and shown in a popup.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        delegate.startDriveMapping();
                    }
                    catch (Exception e) {
                        LOG.error("An error occurred whilst starting drive mapping", e);
                        String message = Messages.getString("drive.agent.error.critical", new Object[] { e.getMessage() } );
                        getAgent().getGUI().popup(null, message, DrivesAgent.LABEL_TITLE, "popup-error", -1);
                    }
                }
            }).start();
            return true;            
        }

        else if (IS_AGENT_DRIVE_MAPPING_ACTIVE.equals(requestName)) {
            // With no delegate, for example after stop, the reply says not active.
            boolean driveMappingActive = false;
            if (delegate != null) {
                driveMappingActive = delegate.isDriveMappingActive();
            }
            if (LOG.isDebugEnabled()) LOG.debug("driveMappingActive: " + driveMappingActive);
            // The reply payload is just this one boolean, written into the same Request object
            // that the requester reads.
            ByteArrayWriter writer = new ByteArrayWriter();
            writer.writeBoolean(driveMappingActive);
            request.setRequestData(writer.toByteArray());
            return true;
        }
        
        else if (IS_AGENT_DRIVE_MAPPING_STOPPED.equals(requestName)) {
            // Stays false both when there is no delegate and when the delegate reports it has not
            // stopped.
            boolean driveMappingStopped = false;
            if (delegate != null && delegate.isDriveMappingStopped()) {
            	driveMappingStopped = true;
            }
            if (LOG.isDebugEnabled()) LOG.debug("driveMappingStopped: " + driveMappingStopped);
            ByteArrayWriter writer = new ByteArrayWriter();
            writer.writeBoolean(driveMappingStopped);
            request.setRequestData(writer.toByteArray());
            return true;
        }
        // False tells the connection that this handler did not recognise the request name.
        return false;
    }
    
    public void postReply(MultiplexedConnection connection) {
    	
    }

    private String getConfiguration() throws IOException {
        
        // Find out what OS we're running on, who we're running as and so on.
        ByteArrayWriter writer = new ByteArrayWriter();
        writer.writeString(System.getProperty("user.name"));
        writer.writeString(System.getProperty("os.name"));
        writer.writeString(System.getProperty("os.version"));
        writer.writeBoolean(DokanUtils.is64bitWindows());
        
        // This request should return a piece of Xml with all the mappings
        Request request = new Request(REQUEST_ID, writer.toByteArray());
        // Success is judged by whether reply data is present, not by the value sendRequest
        // returns.
        getAgent().getConnection().sendRequest(request, true);
        if (request.getRequestData() == null) {
            throw new IOException("Request response does not contain any data");
        }
        byte[] requestData = request.getRequestData();
        // The bytes are decoded with the platform's default charset.
        return new String(requestData);
    }
    
    public void rebuildPopupMenu(){
    	delegate.rebuildPopupMenu();
    }

}
